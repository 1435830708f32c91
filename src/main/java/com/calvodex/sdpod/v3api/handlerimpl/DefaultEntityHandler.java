/*
 * Serves one entity's API operations over the entity's table, which is the table of its identifier
 * field. handleOperation picks a branch by convenience operation name, then by operation. Rows
 * become beans through toBean, and input beans become column values through setColumns. A field is
 * stored only when it has a column in that table and is not a collection, and the identifier is
 * never written from input. Subclasses change behaviour through the protected and public hooks,
 * and getBean is the read behind every single-record reply and every reference lookup.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResponse;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic add, update, get and list of an entity's records over its table, with the hooks entity handlers
 * override. Fields map to columns of the entity's table; a referenced record is stored by its id. An entity
 * with a trash column has the move_to_trash convenience operation.
 */
public class DefaultEntityHandler {
    protected Entity entity;

    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // _metainfo is checked first. Any other unknown convenience operation, move_to_trash on an
        // entity without a trash column, or an operation outside the four cases ends in 4001.
        if ("_metainfo".equals(apiRequest.convenienceOperationName)) {
            return new APIResult(new APIResponse(new JSONObject().put("metainfo", getMetaInfoFor(apiRequest)), null));
        }
        String trashColumn = entity.getTrashColumn();
        if ("move_to_trash".equals(apiRequest.convenienceOperationName) && trashColumn != null) {
            DataObject stored = read(apiRequest.entityId);
            // An unset trash column counts as not trashed, and moving a record a second time fails
            // with 4016.
            if (Boolean.TRUE.equals(stored.getFirstValue(table(), trashColumn))) {
                throw new SDPAPIException("sdp.api.errormessage.alreadyintrash", 4016);
            }
            stored.set(table(), trashColumn, Boolean.TRUE);
            ResourcesUtil.getInstance().update(stored);
            return result(getBean(apiRequest.entityId));
        }
        if (apiRequest.convenienceOperationName == null) {
            switch (apiRequest.operation) {
                case ADD:
                    // Authorization checks the input bean before anything is converted or stored.
                    authorize(apiRequest, apiRequest.inputData.getCurrentBeanObject());
                    DataObject added = convertToDO(apiRequest);
                    ResourcesUtil.getInstance().add(added);
                    // The reply is the record read back by the id that the added DataObject's row
                    // holds.
                    return result(getBean((Long) added.getFirstValue(table(), idColumn())));
                case UPDATE:
                    DataObject stored = read(apiRequest.entityId);
                    // Authorization sees the record as it is stored, before the edit is applied.
                    authorize(apiRequest, toBean(stored.getFirstRow(table())));
                    updateDOForEdit(apiRequest, stored);
                    ResourcesUtil.getInstance().update(stored);
                    return result(getBean(apiRequest.entityId));
                case GET:
                    if (apiRequest.entityId == null) {
                        // A GET without an id lists the entity's records instead of reading one.
                        return list(apiRequest);
                    }
                    EntityBeanObject bean = getBean(apiRequest.entityId);
                    authorize(apiRequest, bean);
                    return result(bean);
                case DELETE:
                    // Reading first makes an unknown id fail with 4001 before the delete, and lets
                    // the reply carry the record as it was.
                    EntityBeanObject deleted = getBean(apiRequest.entityId);
                    authorize(apiRequest, deleted);
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table(), idColumn()), apiRequest.entityId, QueryConstants.EQUAL));
                    return result(deleted);
                default:
                    break;
            }
        }
        throw new SDPAPIException("sdp.api.errormessage.operation.notsupported", 4001);
    }

    /**
     * The fields of the entity whose stored values differ between the two DataObjects' rows of its table.
     */
    public List<FieldDiff> getFieldDifference(DataObject oldDO, DataObject newDO) {
        List<FieldDiff> diffs = new ArrayList<>();
        for (Field field : entity.getFields().values()) {
            // Only stored, non-identifier fields are compared, using the first row of the entity's
            // table in each DataObject. Objects.equals treats null against null as unchanged,
            // while a column going from 1 to 2 yields FieldDiff(name, 1, 2).
            if (storedField(field) && field != entity.getIdentifierField()) {
                Object previous = oldDO.getFirstValue(table(), field.getColumnName());
                Object current = newDO.getFirstValue(table(), field.getColumnName());
                if (!Objects.equals(previous, current)) {
                    diffs.add(new FieldDiff(field.getName(), previous, current));
                }
            }
        }
        return diffs;
    }

    /** The stored record as a bean; fails with 4001 on "id" when there is none. */
    public EntityBeanObject getBean(Long id) throws Exception {
        return toBean(read(id).getFirstRow(table()));
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // This builds one row of the entity's table from the input bean. An override such as the
        // change handler's can add rows of other tables to the same DataObject.
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row(table());
        setColumns(row, apiRequest.inputData.getCurrentBeanObject());
        dataObject.addRow(row);
        return dataObject;
    }

    protected void updateDOForEdit(APIRequest apiRequest, DataObject dataObject) throws Exception {
        Row row = dataObject.getFirstRow(table());
        // Only keys present in the input are set, so fields the request leaves out keep their
        // stored values.
        setColumns(row, apiRequest.inputData.getCurrentBeanObject());
        dataObject.updateRow(row);
    }

    /** True when the operation needs no role, or the acting user holds one of the roles it names. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (definedRoles == null) {
            return true;
        }
        // The first role the current user holds grants access. An empty array grants nothing,
        // unlike a null one.
        for (Object role : definedRoles) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole((String) role)) {
                return true;
            }
        }
        return false;
    }

    /** Restricts a list to what the acting user may see; every record by default. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // The _metainfo reply has the form {"name": entity name, "fields": getFieldsMetaInfo
        // result}.
        return new JSONObject().put("name", entity.getName()).put("fields", getFieldsMetaInfo(apiRequest.inputData));
    }

    /**
     * Each field with the entity it refers to, whether it holds a list, and the referenced entity's fields
     * that includeChildFields admits.
     */
    public JSONObject getFieldsMetaInfo(InputData inputData) {
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields().values()) {
            JSONObject meta = new JSONObject().put("collection", field.isCollection());
            // For example, a field referring to a user entity that defines id and name gives
            // {"collection": false, "entity": "user", "fields": ["id", "name"]}. A field without a
            // reference gives only its collection flag.
            if (field.getRefEntity() != null) {
                JSONArray children = new JSONArray();
                for (Field child : field.getRefEntity().getFields().values()) {
                    if (includeChildFields(field, child, inputData)) {
                        children.put(child.getName());
                    }
                }
                meta.put("entity", field.getRefEntityName()).put("fields", children);
            }
            fields.put(field.getName(), meta);
        }
        return fields;
    }

    /** A referenced record shows its id and name. */
    protected boolean includeChildFields(Field f, Field childField, InputData inputData) {
        return "id".equals(childField.getName()) || "name".equals(childField.getName());
    }

    /** A link to the record. */
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        // For example, id 42 of an entity whose plural is changes gives "/changes/42".
        return "/" + entity.getPlural() + "/" + id;
    }

    /**
     * The text a workflow placeholder such as "subject" or "requester.name" stands for: a field that refers to
     * another entity is followed to that record, a referenced record gives its name, a missing value "".
     */
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        Object value = entityObj.getJSON();
        Entity current = entity;
        // Tracing "requester.name": the requester part loads the referenced record through its
        // entity's handler, and name is then read from that record's JSON. A plain field such as
        // "subject" is read straight from the bean's JSON. When a reference is missing, the
        // following parts find no JSONObject and the result is "".
        for (String part : colName.split("\\.")) {
            Field field = current == null ? null : current.getFields().get(part);
            // A record is followed only when the current part is a field of the entity reached so
            // far that refers to another entity, and its value names an id.
            EntityBeanObject referenced = field != null && field.getRefEntity() != null && value instanceof JSONObject
                    ? new EntityBeanObject((JSONObject) value).getEntityBeanObject(field) : null;
            value = referenced != null ? referenced.getJSON() : value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            current = field == null ? null : field.getRefEntity();
        }
        if (value instanceof JSONObject) {
            // A placeholder that stops on a referenced field, such as "requester" alone, gives
            // that record's name.
            value = ((JSONObject) value).opt("name");
        }
        String text = value == null || value == JSONObject.NULL ? "" : value.toString();
        return encode ? XSSEncoder.getInstance().encodeHTML(text) : text;
    }

    private void authorize(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        if (!isAuthorized(new AuthInfo(), entity.getRoles(apiRequest.operation), bean, apiRequest)) {
            // Failed authorization raises 4002 with the not-permitted message key.
            throw new SDPAPIException("sdp.api.errormessage.notpermitted", 4002);
        }
    }

    private APIResult list(APIRequest apiRequest) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table()));
        // The scoping hook narrows the query before any row is fetched. The search below then
        // filters the fetched rows in memory.
        applyScopingRulesForSelectQuery(query, apiRequest);
        // Without listInfo or search_criteria, every scoped record is listed.
        JSONObject search = apiRequest.listInfo == null ? null : apiRequest.listInfo.optJSONObject("search_criteria");
        JSONArray records = new JSONArray();
        for (Iterator it = DataAccessUtil.getInstance().get(query).getRows(table()); it.hasNext(); ) {
            // Each row is converted exactly as a single get converts it, so search fields use the
            // same JSON shape.
            JSONObject record = toBean((Row) it.next()).getJSON();
            // The one condition lists are searched with: "is", a field (e.g. "support_group.id") equal to the value, case aside.
            if (search == null || String.valueOf(record.optQuery("/" + search.getString("field").replace('.', '/'))).equalsIgnoreCase(search.getString("value"))) {
                records.put(record);
            }
        }
        // Lists answer under the entity's plural, while single records answer under its name.
        return new APIResult(new APIResponse(new JSONObject().put(entity.getPlural(), records), null));
    }

    private APIResult result(EntityBeanObject bean) {
        // The bean is passed along with the JSON so that callers of the response can use the
        // record as an object.
        return new APIResult(new APIResponse(new JSONObject().put(entity.getName(), bean.getJSON()), bean));
    }

    private DataObject read(Long id) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(table(), new Criteria(Column.getColumn(table(), idColumn()), id, QueryConstants.EQUAL));
        // The DataObject lacks the table when no row has that id, and that failure is reported on
        // the field "id".
        if (!dataObject.containsTable(table())) {
            throw new SDPAPIException(4001, "id");
        }
        return dataObject;
    }

    /** The row's fields; ids as strings, a referenced record as {"id": ...}. */
    private EntityBeanObject toBean(Row row) throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : entity.getFields().values()) {
            // Unstored fields and null columns are left out of the JSON, not set to null.
            Object value = storedField(field) ? row.get(field.getColumnName()) : null;
            if (value != null) {
                boolean reference = field.getRefEntity() != null;
                // For example, an id column of 42 becomes "42", and a reference column of 5
                // becomes {"id": "5"}.
                json.put(field.getName(), reference ? new JSONObject().put("id", value.toString()) : field == entity.getIdentifierField() ? value.toString() : value);
            }
        }
        return entity.newBean(json);
    }

    private void setColumns(Row row, EntityBeanObject bean) {
        for (String key : bean.getJSON().keySet()) {
            Field field = entity.getFields().get(key);
            // Unknown keys, the identifier and unstored fields in the input are skipped without
            // error.
            if (field == null || field == entity.getIdentifierField() || !storedField(field)) {
                continue;
            }
            Object value = bean.getJSON().get(key);
            if (value instanceof JSONObject) {
                // A reference may arrive as {"id": "12"}. The id is taken from it, and because the
                // field refers to an entity it is parsed to 12L.
                value = ((JSONObject) value).opt("id");
            }
            if ((field.getRefEntity() != null || field.isNumber()) && value != null && value != JSONObject.NULL) {
                value = Long.valueOf(value.toString());
            }
            // JSONObject.NULL clears the column, and Integer values, which org.json yields for
            // small numbers, are widened to Long.
            row.set(field.getColumnName(), value == JSONObject.NULL ? null : value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
    }

    private boolean storedField(Field field) {
        // A field counts as stored when it has a column, does not hold a list, and lives in the
        // entity's own table.
        return field.getColumnName() != null && !field.isCollection() && field.getTableName().equals(table());
    }

    private String table() {
        // The identifier field's table is the entity's table for every read and write here.
        return entity.getIdentifierField().getTableName();
    }

    private String idColumn() {
        return entity.getIdentifierField().getColumnName();
    }
}
