package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResponse;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the internal API in-process, as the given user (with the roles of their AaaUser row): builds the
 * request, has the entity's handler answer it, and returns it with its result and response (a failure
 * answers status FAILED with its message; a duplicate 4008). A url such as "/notifications/5" names one
 * record; "/changes/5/worklogs" names the parent record of what is added.
 */
public class SDPAPIUtil {
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    public static APIRequest invokeAddAPI(String entity, String url, JSONObject inputData, Long userId, boolean b5, boolean b6, boolean b7, boolean b8, Object p9, boolean b10, Boolean b11) throws Exception {
        return invoke(entity, EntityOperation.ADD, recordId(url), withParent(entity, url, inputData), null, userId, null, null, null, null);
    }

    public static APIRequest invokeUpdateAPI(String entity, Long entityId, String url, JSONObject inputData, Long userId, boolean b6, boolean b7, boolean b8, boolean b9, Object p10, boolean b11, Boolean b12) throws Exception {
        return invoke(entity, EntityOperation.UPDATE, entityId, inputData, null, userId, null, null, null, null);
    }

    public static APIRequest invokeDeleteAPI(String entity, Long entityId, String url, Long userId, boolean b5, boolean b6, boolean b7, Map<String, ?> transientValues) throws Exception {
        return invoke(entity, EntityOperation.DELETE, entityId, null, null, userId, null, null, null, transientValues);
    }

    /** Lists the entity's records (listInfo may hold search_criteria), or gets the one record the path names; a null userId keeps the acting user. */
    public static APIRequest invokeListAPICall(String entity, JSONObject listInfo, String path, Long userId, boolean b5, boolean b6) throws Exception {
        return invoke(entity, EntityOperation.GET, recordId(path), null, null, userId, null, null, listInfo, null);
    }

    /** The entity's records that the list options find, as the acting user; null when there are none. */
    public static JSONArray getJSONArrayForEntity(String entity, JSONObject listInfo, Long userId, boolean b4, boolean b5) throws Exception {
        APIRequest listed = invokeListAPICall(entity, listInfo, null, userId, b4, b5);
        JSONArray records = listed.er.getResultJSON(EntityOperation.GET).optJSONArray(Entity.getByName(entity).getPlural());
        return records == null || records.isEmpty() ? null : records;
    }

    public static APIRequest invokeConvenienceOperation(String entity, Long entityId, JSONObject inputData, EntityOperation operation, String contextParam, Long userId,
            String convenienceOperation, String convenienceOperationParam, boolean b9, boolean b10, boolean b11, boolean b12, Object p13, Boolean b14) throws Exception {
        return invoke(entity, operation, entityId, inputData, contextParam, userId, convenienceOperation, convenienceOperationParam, null, null);
    }

    private static APIRequest invoke(String entityName, EntityOperation operation, Long entityId, JSONObject input, String contextParam, Long userId,
            String convenienceOperation, String convenienceOperationParam, JSONObject listInfo, Map<String, ?> transientValues) throws Exception {
        if (userId != null) {
            ServiceDeskUtil.getInstance().setUserContext(userId, ServiceDeskUtil.getInstance().getUserRoles(userId));
        }
        Entity entity = Entity.getByName(entityName);
        APIRequest apiRequest = new APIRequest(entity, operation, entityId, new InputData(entity, input, contextParam));
        apiRequest.convenienceOperationName = convenienceOperation;
        apiRequest.convenienceOperationParam = convenienceOperationParam;
        apiRequest.listInfo = listInfo;
        if (transientValues != null) {
            transientValues.forEach(apiRequest::setTransientValue);
        }
        try {
            apiRequest.result = ((DefaultEntityHandler) entity.getHandlerInstance()).handleOperation(apiRequest);
            if (apiRequest.result != null) {
                apiRequest.er = apiRequest.result.er;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "API {0} of {1} failed: {2}", new Object[] {operation, entityName, e});
            boolean duplicate = e instanceof DataAccessException && ((DataAccessException) e).getErrorCode() == DataAccessException.DUPLICATE_ENTRY;
            apiRequest.er = new APIResponse(e instanceof SDPAPIException ? (SDPAPIException) e
                    : duplicate ? new SDPAPIException(e.getMessage(), 4008) : new SDPAPIException(4004));
            apiRequest.result = new APIResult(apiRequest.er);
        }
        return apiRequest;
    }

    /** The id that ends a path such as "/notifications/5"; null when it names no record. */
    private static Long recordId(String url) {
        String last = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
        return last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    /** The input with the parent record a url such as "/changes/5/worklogs" names, when the entity has a field for it. */
    private static JSONObject withParent(String entityName, String url, JSONObject input) {
        String[] parts = url == null ? new String[0] : url.split("/");
        Entity parent = parts.length >= 4 ? Entity.getByPlural(parts[1]) : null;
        if (parent != null && EntityFields.getFieldByName(Entity.getByName(entityName), parent.getName()) != null) {
            input.put(parent.getName(), new JSONObject().put("id", parts[2]));
        }
        return input;
    }
}
