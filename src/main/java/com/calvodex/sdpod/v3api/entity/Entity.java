package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An API entity as defined in conf/entities.json: its name and plural, its table, its fields (the field "id"
 * is the identifier), the handler and bean classes, the roles each operation needs, its trash column and its
 * workflow parent.
 */
public class Entity {
    private static Map<String, Entity> entities = null;

    private final String name;
    private final JSONObject definition;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    private Entity(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
        JSONObject fieldDefinitions = definition.getJSONObject("fields");
        for (String field : fieldDefinitions.keySet()) {
            fields.put(field, new Field(definition.getString("table"), field, fieldDefinitions.getJSONObject(field)));
        }
    }

    /**
     * The entity of that name, or null.
     */
    public static synchronized Entity getByName(String name) {
        if (entities == null) {
            entities = new HashMap<>();
            JSONObject all = new JSONObject(new JSONTokener(Entity.class.getResourceAsStream("/conf/entities.json")));
            for (String entityName : all.keySet()) {
                entities.put(entityName, new Entity(entityName, all.getJSONObject(entityName)));
            }
        }
        return entities.get(name);
    }

    /** The entity whose plural is given, e.g. "changes"; null when none. */
    public static Entity getByPlural(String plural) {
        getByName(plural);
        for (Entity entity : entities.values()) {
            if (entity.getPlural().equals(plural)) {
                return entity;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /** The name used in paths and list results, e.g. "notifications". */
    public String getPlural() {
        return definition.getString("plural");
    }

    public Field getIdentifierField() {
        return fields.get("id");
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public Object getHandlerInstance() throws Exception {
        return Class.forName(definition.optString("handler", DefaultEntityHandler.class.getName())).getConstructor(Entity.class).newInstance(this);
    }

    public EntityBeanObject newBean(JSONObject json) throws Exception {
        return (EntityBeanObject) Class.forName(definition.optString("bean", EntityBeanObject.class.getName())).getConstructor(JSONObject.class).newInstance(json);
    }

    /** The roles of which the acting user needs one for the operation; null when anyone may. */
    public JSONArray getRoles(EntityOperation operation) {
        JSONObject roles = definition.optJSONObject("roles");
        return roles == null ? null : roles.optJSONArray(operation.name());
    }

    /** The column that marks a record as moved to trash; null for an entity without trash. */
    public String getTrashColumn() {
        return definition.optString("trashColumn", null);
    }

    /** The workflow definition: its parent entity and the workflow types configured. */
    public JSONObject getWorkFlow() {
        return definition.optJSONObject("workflow");
    }
}
