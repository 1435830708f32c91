/*
 * Seeds a portal with sample records described by JSON files and later removes them. addSampleData
 * reads the portal's sample-entries.json manifest, creates admin records and then module records
 * through SDPAPIUtil add calls, and saves each file's created ids as a sample_entry record. A
 * shared mapper object collects ids, dates and localized strings, and replaceDollarVariables
 * writes them into later files through ${{key}} placeholders, so a file can only use keys bound by
 * files processed before it. Association, sub-entity, update and dependency files run only after
 * at least one add succeeded, and deleteSampleEntriesData walks the SAMPLE_ENTRIES rows to delete
 * the recorded ids. Both passes raise the static scheduler flag and mutate the counters and
 * scratch fields of one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves every caller, so the counters and scratch fields below are shared by every
 * run; addSampleData clears successCount and failedEntities in its finally block.
 */
public class SampleEntriesUtil {

    /**
     * Built eagerly when the class loads; with the private constructor below, getInstance is the
     * only way to reach it.
     */
    private final static SampleEntriesUtil SAMPLE_UTIL = new SampleEntriesUtil();

    /**
     * Returns the same eagerly built instance on every call.
     */
    public static SampleEntriesUtil getInstance() throws Exception {
        return SAMPLE_UTIL;
    }
    
    private SampleEntriesUtil(){}
        
    /**
     * Static, so there is one flag for the whole JVM; addSampleData and deleteSampleEntriesData
     * set it true for their pass and false again in their finally blocks.
     */
    private static boolean isSampleJobSchedulerRunning = false;

    /**
     * @return the isSampleJobSchedulerRunning
     */
    public boolean getSampleSchedulerStatus() {
        return isSampleJobSchedulerRunning;
    }
    /**
     * @param value the isSampleJobSchedulerRunning to set
     */
    public void setSampleSchedulerStatus(boolean value) {
        isSampleJobSchedulerRunning = value;
    }
    
    private static final Logger LOGGER = Logger.getLogger(SampleEntriesUtil.class.getName());
    /**
     * entityName, apiResponse, responseObj and response are fields rather than locals because the
     * forEach lambdas below assign them, and a lambda cannot assign an enclosing local; each holds
     * only the value from the most recent API call.
     */
    String entityName = null;
    String apiResponse = null;
    JSONObject responseObj = null;
    String response = null;
    /**
     * Counts successful admin and module adds in the current run; duplicates mapped to existing
     * records do not count. A value above zero is what lets the association, sub-entity, update
     * and dependency phases run.
     */
    int successCount = 0;
    /**
     * Reassigned for every manifest entry and every SAMPLE_ENTRIES row; in the delete pass it
     * decides whether a row that still has ids left is rewritten.
     */
    boolean isModuleEnabled = true;
    /**
     * Written inside the lambdas with each record's entity name; after a file is processed it
     * holds the last record's entity, which is what the admin sample_entry record stores. The
     * delete pass sets it to "request" for request rows.
     */
    private String entity = null;
    /**
     * Maps an admin entity name to its list path, such as "priority" to "/priorities";
     * checkIfAdminEntityExists uses the path for the list call and, without its leading slash, as
     * the key of the result array.
     */
    private static final Map<String, String> ENTITY_PATH_MAP;
    /**
     * Maps an entity or manifest file name to the module name passed to isModuleEnabled; names
     * with no entry get null from getModuleName.
     */
    private static final Map<String, String> IS_ENTITY_ENABLED;
    /**
     * Key-to-id pairs for the admin file being processed, stored in that file's sample_entry
     * record as entity_mapper and replaced with a new object after each file.
     */
    JSONObject admin_mapper = new JSONObject();
    /**
     * Counts failed adds that were written into the error text; any value above zero makes the
     * result status FAILED.
     */
    int failedEntities = 0;

    static {
        ENTITY_PATH_MAP = new HashMap<>();
        ENTITY_PATH_MAP.put("priority", "/priorities");
        ENTITY_PATH_MAP.put("category", "/categories");
        ENTITY_PATH_MAP.put("subcategory", "/subcategories");
        ENTITY_PATH_MAP.put("item", "/items");
        ENTITY_PATH_MAP.put("impact", "/impacts");
        ENTITY_PATH_MAP.put("project_status", "/project_statuses");
        ENTITY_PATH_MAP.put("task_type", "/task_types");
        ENTITY_PATH_MAP.put("worklog_type", "/worklog_types");
        ENTITY_PATH_MAP.put("reason_for_change", "/reasons_for_change");
        ENTITY_PATH_MAP.put("project_type", "/project_types");
        ENTITY_PATH_MAP.put("request_type", "/request_types");
        ENTITY_PATH_MAP.put("vendor", "/vendors");
        ENTITY_PATH_MAP.put("product_type", "/product_types");
        ENTITY_PATH_MAP.put("product", "/products");
        ENTITY_PATH_MAP.put("product_vendor_association", "/product_vendor_associations");
        ENTITY_PATH_MAP.put("asset", "/assets");
        ENTITY_PATH_MAP.put("urgency", "/urgencies");
        
        IS_ENTITY_ENABLED = new HashMap<>();
        IS_ENTITY_ENABLED.put("service_request", "ServiceCatalog");
        IS_ENTITY_ENABLED.put("incident_request", "Requests");
        IS_ENTITY_ENABLED.put("project", "Projects");
        IS_ENTITY_ENABLED.put("solution", "Solutions");
        IS_ENTITY_ENABLED.put("problem", "ProblemModule");
        IS_ENTITY_ENABLED.put("change", "ChangeModule");
        IS_ENTITY_ENABLED.put("contract", "Contracts");
        IS_ENTITY_ENABLED.put("purchase_order", "Purchase");
        IS_ENTITY_ENABLED.put("release", ServiceDeskUtil.RELEASE_MODULE);
        IS_ENTITY_ENABLED.put("vendor", "Assets");
        IS_ENTITY_ENABLED.put("project_status", "Projects");
        IS_ENTITY_ENABLED.put("reason_for_change", "ChangeModule");
        IS_ENTITY_ENABLED.put("project_type", "Projects");
        IS_ENTITY_ENABLED.put("asset", "Assets");
        IS_ENTITY_ENABLED.put("product_type", "Assets");
        IS_ENTITY_ENABLED.put("product", "Assets");
        IS_ENTITY_ENABLED.put("product_vendor_association", "Assets");
    }

    /**
     * Runs the whole add pass for loggedInUserId and returns a JSON object whose status is
     * SUCCESS, or FAILED when any admin or module add was counted as failed. An exception that
     * escapes the per-record catches ends the pass: the finally block still resets the counters
     * and the flag, but the exception reaches the caller and no notification is sent.
     */
    public JSONObject addSampleData(Long loggedInUserId) throws Exception {
        JSONObject mapperObj = new JSONObject();
        SecurityUtil secUtil = SecurityUtil.getInstance();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
        String file_name = "sample-entries.json";
        // Manifest and entity files live in user.dir/../conf/sample-entries/<portal short name>;
        // each name read from the manifest becomes <name>.json in this folder after
        // removeDirectoryTraversalChars is applied to it.
        String defaultPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "sample-entries" + File.separator + portalShortName;
        String file_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(file_name);
        StringBuilder errorMsgLog = new StringBuilder();
        // Every section starts as an empty array, so a manifest that lacks a section, or has it
        // empty, runs zero iterations of that section's loop.
        JSONArray adminEntityArray = new JSONArray(), entityArray = new JSONArray(), associationArray = new JSONArray(), dependencyArray = new JSONArray(), updateArray = new JSONArray(), subEntityArray = new JSONArray();
        // Read before the try and before the flag is raised, so a failure here leaves the flag and
        // the counters untouched.
        JSONObject samplesObj = CommonUtil.getInstance().readJSONFile(file_path);
        JSONObject result = new JSONObject();
        
        if((samplesObj.has("admin_entities")) && (samplesObj.getJSONArray("admin_entities").length() > 0)){
            adminEntityArray = samplesObj.getJSONArray("admin_entities");
        }
        
        // The scheduler flag is raised for the whole add pass and lowered after the result status
        // is set, or when the pass fails.
        setSampleSchedulerStatus(true);
        try {
        
        // Date Processing
        Locale locale = ResourcesUtil.getInstance().getLocale(loggedInUserId);
        Date date = new Date();
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        cal.setTime(date);
        SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");

        // populate_data
        mapperObj.put("logged_in_user",loggedInUserId);
        // current_date and current_time both carry the same epoch-millisecond value.
        Long currentTime = System.currentTimeMillis();
        mapperObj.put("current_date",currentTime);
        mapperObj.put("current_time",currentTime);
        // Due times are fixed offsets from now: with currentTime 1,000,000,000,
        // first_response_due_by_time is 1,028,800,000 and due_by_time is 1,036,000,000 (8 and 10
        // hours in milliseconds).
        long nowPlus10Hours = currentTime + TimeUnit.HOURS.toMillis(10L);
        long nowPlus8Hours = currentTime + TimeUnit.HOURS.toMillis(8L);
        mapperObj.put("first_response_due_by_time", nowPlus8Hours);
        mapperObj.put("due_by_time", nowPlus10Hours);
        
        /* All possible options for Date Review Period Type */
        includeDateOptions(mapperObj);

        /* for properties file */
        populatePropertiesData(locale, mapperObj);
                
        CommonUtil commonUtil = CommonUtil.getInstance();
        // Holds ids created from the current file only; it is cleared after each file so every
        // sample_entry record lists just its own file's ids.
        ArrayList<Long> success_keys = new ArrayList<>();

        // Adding the Admin Entities first
        int adminEntityArrayLength = adminEntityArray.length();
        
        // Admin files run first so their ids are bound before any module file is read.
        for (int i = 0; i < adminEntityArrayLength; i ++) {
            String adminEntityName = adminEntityArray.getString(i);
            String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(adminEntityName) + ".json";
            JSONObject entityObj = commonUtil.readJSONFile(entity_path);
            // Only add the entities whose module is enabled and whose role requirement is met
            String moduleName = getModuleName(adminEntityName);
            isModuleEnabled = sdUtil.isModuleEnabled(moduleName);
            boolean isRoleExist = isRoleExist(adminEntityName, loggedInUserId);
            if (isModuleEnabled && isRoleExist) {
                // Each top-level key names one record; on success that key is bound to the new id
                // in mapperObj, so later records and files can refer to it as ${{key}}.
                entityObj.keySet().forEach((String keyStr) -> {
                    JSONObject entityJSONDetails = entityObj.getJSONObject(keyStr);
                    JSONObject input_data_json = entityJSONDetails.getJSONObject("input_data");
                    entity = entityJSONDetails.getString("entity");
                    Long existingEntityId = null;
                    String input_data_string = input_data_json.toString();
                    // Substitution runs on the serialized input, so a placeholder can sit inside
                    // any string value; it uses the mapper as it stands at this moment.
                    String returnJSONStr = replaceDollarVariables(input_data_string, mapperObj);
                    try {
                        input_data_json = new JSONObject(returnJSONStr);
                        LOGGER.log(Level.INFO, "Adding the entity: " + entity);
                        // True only for task_type, worklog_type, project_type and project_status;
                        // passed as the fifth argument of the add call.
                        boolean isAuthorized = isAuthorizationNeeded(entity);
                        APIRequest apiReq1 = SDPAPIUtil.invokeAddAPI(entity, null, input_data_json, loggedInUserId, isAuthorized, false, true, false, null, false, Boolean.FALSE);
                        apiResponse = apiReq1.er.getFinalStatus().toString();
                        entityName = apiReq1.entity.getName();
                        Long entityId = null;
                        responseObj = apiReq1.er.getResultJSON(EntityOperation.ADD);
                        // On success the new id is read from the result under the entity's name,
                        // for example {"priority":{"id":5}} gives 5, and the key is bound in
                        // admin_mapper, success_keys and mapperObj, the last as a string.
                        if ("SUCCESS".equals(apiResponse)) {
                            JSONObject JSONResponseResult = responseObj.getJSONObject(entityName);
                            entityId = JSONResponseResult.getLong("id");
                            admin_mapper.put(keyStr, entityId);
                            successCount ++;
                            success_keys.add(entityId);
                            mapperObj.put(keyStr, entityId.toString());
                        }
                        else {
                            // The first of name, title or subject in the input identifies the
                            // record for the duplicate lookup; it is null when none is present.
                            String failedEntityName = getFailedEntityName(input_data_json);
                            // Only the first message of the first entity message is inspected; an
                            // empty message list throws here and falls into the catch below.
                            int errorCode = ((Message) ((EntityMessages) apiReq1.er.getMessages().get(0)).getMessages().get(0)).getErrorCode();
                            // A duplicate is not counted as a failure: the existing record's id is
                            // bound to the key so dependent placeholders still resolve, but it is
                            // not added to success_keys, so the delete pass never removes that
                            // record.
                            if (errorCode == 4008 && failedEntityName != null) { // Duplicate error
                                existingEntityId = checkIfAdminEntityExists(entity, failedEntityName, loggedInUserId);
                                // checkIfAdminEntityExists returns -1 when nothing is found or the
                                // lookup fails, and the key is then left unbound.
                                if (existingEntityId > -1) {
                                    mapperObj.put(keyStr, existingEntityId);
                                }
                            } else if(!"product_vendor_association".equals(entityName)) {
                                errorMsgLog.append(keyStr).append(" ---> ").append(responseObj).append("\n\n");
                                failedEntities++;
                            }
                        }
                        LOGGER.log(Level.INFO, "Key: " + keyStr + ", Entity ID: " + entityId);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
                // One sample_entry record per admin file, made only when something was created;
                // entity_list is the list's toString, for example "[12, 15]", which the delete
                // pass parses back as a JSON array.
                if (!success_keys.isEmpty()){
                    JSONObject inputData = new JSONObject();
                    inputData.put("entity", entity);
                    inputData.put("entity_list", success_keys.toString());
                    inputData.put("entity_type", "Admin");
                    inputData.put("entity_mapper", admin_mapper.toString());
                    APIResult apiResult = SDPAPIUtil.invokeAddAPI("sample_entry", null, inputData, loggedInUserId, false, false, false, false, null, false, Boolean.FALSE).result;
                    response = apiResult.er.getFinalStatus().toString();
                    if ("SUCCESS".equals(response)) {
                        LOGGER.log(Level.INFO, "Data added to database successfully ");
                    }
                }
                // Reset inside the enabled branch, so the next admin file starts with an empty
                // mapper and an empty id list.
                admin_mapper = new JSONObject();
                success_keys.clear();
            }
        }
        
        if ((samplesObj.has("entities")) && (samplesObj.getJSONArray("entities").length() > 0)) {
            entityArray = samplesObj.getJSONArray("entities");
        }
        
        int entityArrayLen = entityArray.length();
        // Module files run after every admin file, so their placeholders can use admin ids as well
        // as ids from earlier module files.
        for (int i = 0; i < entityArrayLen; i++) {
            String moduleEntityName = entityArray.getString(i);
            String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(moduleEntityName) + ".json";
            JSONObject entityObj = commonUtil.readJSONFile(entity_path);
            // Only add the entities whose module is enabled and whose role requirement is met
            String moduleName = getModuleName(moduleEntityName);
            isModuleEnabled = sdUtil.isModuleEnabled(moduleName);
            boolean isRoleExist = isRoleExist(moduleEntityName, loggedInUserId);
            if(isModuleEnabled && isRoleExist){
                entityObj.keySet().forEach((String keyStr) -> {
                    JSONObject entityJSONDetails = entityObj.getJSONObject(keyStr);
                    JSONObject input_data_json = entityJSONDetails.getJSONObject("input_data");
                    entity = entityJSONDetails.getString("entity");
                    String input_data_string = input_data_json.toString();
                    String returnJSONStr = replaceDollarVariables(input_data_string, mapperObj);
                    try {
                        input_data_json = new JSONObject(returnJSONStr);
                        // The fifth argument of the add call is false for release and change
                        // records and true for every other module record.
                        boolean skipAuthorization = true;
                        if ("release".equals(entity) || "change".equals(entity)) {
                            skipAuthorization = false;
                        }
                        LOGGER.log(Level.INFO, "Adding the module entity: {0}", entity);
                        APIRequest apiReq1 = SDPAPIUtil.invokeAddAPI(entity, null, input_data_json, loggedInUserId, skipAuthorization, false, true, false, null, false, Boolean.FALSE);
                        apiResponse = apiReq1.er.getFinalStatus().toString();
                        entityName = apiReq1.entity.getName();
                        responseObj = apiReq1.er.getResultJSON(EntityOperation.ADD);
                        Long entityId = null;
                        if ("SUCCESS".equals(apiResponse)) {
                            JSONObject JSONResponseResult = responseObj.getJSONObject(entityName);
                            entityId = JSONResponseResult.getLong("id");
                            successCount++;
                            // When the input carries due_by_time or first_response_due_by_time,
                            // the same input is sent again as an update of the new record; a
                            // failed update is only logged and does not count as a failure.
                            if(input_data_json.has("due_by_time") || input_data_json.has("first_response_due_by_time")){
                                APIResult apiResult1 = SDPAPIUtil.invokeUpdateAPI(entity, entityId, null, input_data_json, loggedInUserId, false, false, false, false, null, false, Boolean.FALSE).result;
                                response = apiResult1.er.getFinalStatus().toString();
                                if (!"SUCCESS".equals(response)) {
                                    LOGGER.log(Level.INFO, "Error while updating {0}, Error: {1}", new Object[]{keyStr, responseObj});
                                }
                            }
                            // For a change, the ids of its five plan sections are bound as
                            // <key>_<section>_id, for example change1_roll_out_plan_id, so later
                            // files can address those sections. A missing section throws into the
                            // catch, which skips binding the change's own key and recording its
                            // id, although successCount has already been raised.
                            if ("change".equals(entityName)) {
                                JSONObject changeObj = responseObj.getJSONObject("change");
                                List<String> change_details_list_attributes = new ArrayList<>();
                                Collections.addAll(change_details_list_attributes, "impact_details", "roll_out_plan", "back_out_plan", "checklist", "review_details");
                                for (String ele: change_details_list_attributes) {
                                    JSONObject change_details = changeObj.getJSONObject(ele);
                                    String plan_id = change_details.getString("id");
                                    mapperObj.put(keyStr+"_"+ele+"_id", plan_id);
                                }
                            }
                            success_keys.add(entityId);
                            mapperObj.put(keyStr, entityId.toString());
                        }
                        else {
                            // Module failures are logged and counted only when the input has a
                            // name, title or subject; other failures pass silently.
                            String failedEntityName = getFailedEntityName(input_data_json);
                            if (failedEntityName != null) {
                                errorMsgLog.append(keyStr).append(" ---> ").append(responseObj).append("\n\n");
                                failedEntities++;
                            }
                        }
                        LOGGER.log(Level.INFO, "Key: " + keyStr + ", Entity ID: " + entityId);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
                // Unlike the admin pass, a record is written for every enabled module file even
                // when nothing succeeded, listing "[]"; entity is the manifest name rather than a
                // record's entity, and no mapper is stored. The delete pass removes such empty
                // rows on its first visit.
                JSONObject inputData = new JSONObject();
                inputData.put("entity",moduleEntityName);
                inputData.put("entity_list",success_keys.toString());
                inputData.put("entity_type", "Module");
                APIResult apiResult = SDPAPIUtil.invokeAddAPI("sample_entry", null, inputData, loggedInUserId, false, false, false, false, null, false, Boolean.FALSE).result;
                response = apiResult.er.getFinalStatus().toString();
                if ("SUCCESS".equals(response)) {
                    LOGGER.log(Level.INFO, "Data added to database successfully ");
                }
                success_keys.clear();
            }    
        }
        if((samplesObj.has("associations")) && (samplesObj.getJSONArray("associations").length() > 0)){
            associationArray = samplesObj.getJSONArray("associations");
        }
        if((samplesObj.has("dependency")) && (samplesObj.getJSONArray("dependency").length() > 0)){
            dependencyArray = samplesObj.getJSONArray("dependency");
        }
        if((samplesObj.has("update")) && (samplesObj.getJSONArray("update").length() > 0)){
            updateArray = samplesObj.getJSONArray("update");
        }
        if((samplesObj.has("sub_entity")) && (samplesObj.getJSONArray("sub_entity").length() > 0)){
            subEntityArray = samplesObj.getJSONArray("sub_entity");
        }
        // Adding Associations
        if (successCount > 0) {
            int associationsArrayLen = associationArray.length();
            for (int i = 0; i < associationsArrayLen; i++) {
                String association = associationArray.getString(i);
                String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(association) + ".json";
                // These files are JSON arrays; each item carries url, entity and input_data, and
                // the whole item, url included, goes through placeholder substitution.
                JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
                
                int entityObjLen = entityObj.length();
                for (int j = 0; j < entityObjLen; j++) {
                    String currentDataString = entityObj.get(j).toString();
                    String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
                    JSONObject returnedJSON = new JSONObject(returnedJSONStr);
                    String url = returnedJSON.getString("url");
                    // Any '$' left in the url after substitution, such as an unresolved ${{key}},
                    // means a referenced record was not bound, so the item is logged and skipped.
                    if (!url.contains("$")) {
                        try {
                            JSONObject input_data = returnedJSON.getJSONObject("input_data");
                            entityName = returnedJSON.get("entity").toString();
                            boolean skipAuthorization = false;
                            // Only these two association files pass true as the fifth argument of
                            // the add call.
                            if ("release_project_association".equals(association) || "problem_change_association".equals(association)) {
                                skipAuthorization = true;
                            }
                            APIRequest apiReq = SDPAPIUtil.invokeAddAPI(entityName, url, input_data, loggedInUserId, skipAuthorization, false, false, true, null, false, Boolean.FALSE);
                            responseObj = apiReq.er.getResultJSON(EntityOperation.ADD);
                            apiResponse = apiReq.er.getFinalStatus().toString();
                            if("SUCCESS".equals(apiResponse)) {
                                LOGGER.log(Level.INFO, "Entity Association successful");
                                if ("contract_relationship".equals(association)) {
                                    Long contractId = ((EntityBeanObject)apiReq.er.getData()).getId();
                                    // Updating the contract List in the Sample_Entries table under Module for Deleting Contracts
                                    updateContractModuleEntityList(contractId);
                                }
                            } else {
                                LOGGER.log(Level.INFO, "Failed to associate : " + entityName + ", responseObj : " + responseObj);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Failed URL : " + url);
                    }
                }
            }
            
            // Sub-entity files run after every association file and in manifest order, so an item
            // can use ids bound by mapper_id in earlier sub-entity items.
            int subEntityArrayLength = subEntityArray.length();
            for (int i = 0; i < subEntityArrayLength; i++) {
                String sub_entity = subEntityArray.getString(i);
                String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(sub_entity) + ".json";
                JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
                
                int entityObjLen = entityObj.length();
                for (int j = 0; j < entityObjLen; j++) {
                    String currentDataString = entityObj.get(j).toString();
                    String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
                    JSONObject returnedJSON = new JSONObject(returnedJSONStr);
                    String url = returnedJSON.getString("url");
                    
                    if (!url.contains("$")) {
                        try {
                            JSONObject input_data = returnedJSON.getJSONObject("input_data");
                            entityName = returnedJSON.get("entity").toString();
                            boolean skipAuthorization = false;
                            
                            // These six sub-entity files pass true as the fifth argument of the
                            // add call; all others pass false.
                            if ("invoice".equals(sub_entity) || "release_approval_level".equals(sub_entity) || "release_task".equals(sub_entity) || "release_worklog".equals(sub_entity) || "release_stage_data".equals(sub_entity) || "change_worklog".equals(sub_entity)) {
                                skipAuthorization = true;
                            }
                            
                            APIRequest apiReq = SDPAPIUtil.invokeAddAPI(entityName, url, input_data, loggedInUserId, skipAuthorization, false, false, true, null, false, Boolean.FALSE);
                            apiResponse = apiReq.er.getFinalStatus().toString();
                            responseObj = apiReq.er.getResultJSON(EntityOperation.ADD);
                            if("SUCCESS".equals(apiResponse)) {
                                // An item with mapper_id binds the new record's id under that
                                // name, for example "mapper_id":"invoice1" makes ${{invoice1}}
                                // usable by later items, updates and dependencies.
                                if (returnedJSON.has("mapper_id")) {
                                    String mapper_id = returnedJSON.getString("mapper_id");
                                    Long id = ((EntityBeanObject)apiReq.er.getData()).getId();
                                    mapperObj.put(mapper_id, id);
                                }
                                
                                if ("contract_renewal".equals(sub_entity) || "contract_asset".equals(sub_entity)) {
                                    // Updating the contract List in the Sample_Entries table under Module for Deleting Contracts
                                    Long contractId = ((EntityBeanObject)apiReq.er.getData()).getId();
                                    updateContractModuleEntityList(contractId);
                                }
                            } else {
                                LOGGER.log(Level.INFO, "Failed to associate sub-entity: " + entityName + ", Response object : " + responseObj); 
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Failed URL: " + url);
                    }
                }
            }
            
            // Items name the target record by entity_id, a string parsed with Long.valueOf, so
            // after substitution it must hold a decimal number or the item ends in the catch.
            int updateArrayLength = updateArray.length();
            for(int i = 0; i < updateArrayLength; i++) {
                String update = updateArray.getString(i);
                String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(update) + ".json";
                JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
                
                int entityObjLen = entityObj.length();
                for (int j = 0; j < entityObjLen; j++) {
                    String currentDataString = entityObj.get(j).toString();
                    String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
                    JSONObject returnedJSON = new JSONObject(returnedJSONStr);
                    String url = returnedJSON.getString("url");
                    if (!url.contains("$")) {
                        try {
                            Long entity_id = Long.valueOf(returnedJSON.getString("entity_id"));
                            entityName = returnedJSON.get("entity").toString();
                            String associatedEntity = returnedJSON.getString("associated_entity");
                            JSONObject input_data = returnedJSON.getJSONObject("input_data");
                            // Only change_descriptive_field items whose associated_entity is
                            // change are sent; items of any other kind are read and then ignored.
                            if("change_descriptive_field".equals(entityName) && "change".equals(associatedEntity)){
                                APIRequest changeApiReq = SDPAPIUtil.invokeUpdateAPI(entityName, entity_id, url, input_data, loggedInUserId, false, false, false, true, null, false, Boolean.FALSE);
                                apiResponse = changeApiReq.er.getFinalStatus().toString();
                                responseObj = changeApiReq.er.getResultJSON(EntityOperation.ADD);
                                if (apiResponse.equals("SUCCESS")) {
                                    LOGGER.log(Level.INFO, "Successfully updated " + entityName + ", Response object: " + responseObj);
                                } else {
                                    LOGGER.log(Level.INFO, "Failed to update " + entityName + ", Response object: " + responseObj);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Failed URL : " + url);
                    }

                }
            }
                
            int dependencyArrayLen = dependencyArray.length();
            // Dependencies run last, after every update file, so they can use any id bound earlier
            // in the pass.
            for (int i = 0; i < dependencyArrayLen; i++) {
                String dependency = dependencyArray.getString(i);
                String entity_path = defaultPath + File.separator + secUtil.removeDirectoryTraversalChars(dependency) + ".json";
                JSONArray entityObj = commonUtil.readJSONArrayFile(entity_path);
                int entityObjLen = entityObj.length();
                // Only a request_dependency file is acted on; other dependency names are read and
                // ignored.
                if ("request_dependency".equals(dependency)) {
                    for (int j = 0; j < entityObjLen; j++) {
                        String currentDataString = entityObj.get(j).toString();
                        String returnedJSONStr = replaceDollarVariables(currentDataString, mapperObj);
                        JSONObject returnedJSON = new JSONObject(returnedJSONStr);
                        try {
                            // child_tickets items are cast to String before parsing, so they must
                            // be quoted in the file, for example ["${{req2}}","${{req3}}"]; a bare
                            // number causes a ClassCastException that the catch prints.
                            long parentId = returnedJSON.getLong("parent_ticket");
                            JSONArray childIds = (JSONArray) returnedJSON.get("child_tickets");
                            int n = childIds.length();
                            ArrayList<String> list = new ArrayList<>();
                            Long[] childRequests = new Long[n];
                            for (int k = 0; k < n; k++) {
                                list.add((String) childIds.get(k));
                                childRequests[k] = Long.valueOf(list.get(k));
                            }
                            // The bridge is created by reflection for each item and links the
                            // parent request to every child id in one call.
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            sdpBridge.assoDependentRequests(parentId, childRequests, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The config flag and the "added successfully" log are written even when some records
        // failed; failures add a second log entry holding the collected error text.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "true");
        sdUtil.populateSystemLog("Admin", "Sample Data", "Sample Data added successfully", null, 2, 1);
        if(failedEntities > 0) {
            result.put("status", "FAILED");
            sdUtil.populateSystemLog("Admin", "Sample Data", "Failed Records \n\n" + errorMsgLog.toString(), null, 2, 1);
        }
        else {
            result.put("status", "SUCCESS");
        }
        } finally {
            // The instance is shared, so the success and failure counts are cleared for the next run.
            successCount = 0;
            failedEntities = 0;
            setSampleSchedulerStatus(false);
        }
        // Reached only when the pass finished without an exception; logged-in admins receive the
        // operation and the status.
        JSONObject notifObj = new JSONObject();
        notifObj.put("Operation", "ADD");
        String status = result.optString("status", "SUCCESS");
        notifObj.put("RESULT", status);
        ArrayList sdAdminList = NotificationUtil.getInstance().getLoggedInSDAdmins();
        com.calvodex.servicedesk.notification.realtimenotification.websocket.Message notifCountMessage = new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(notifObj.toString(), 0L, "", "GeneralNotifications", "sample_data", loggedInUserId.toString());
        NotificationServlet.sendUserMessage(sdAdminList, notifCountMessage);
        return result;
    }

    /**
     * Deletes every id recorded in SAMPLE_ENTRIES, reading rows highest ID first and each row's
     * ids from last to first. A row whose list empties is deleted through the sample_entry API; a
     * row with ids left is rewritten only if its module is enabled, and allEntriesDeleted is then
     * false.
     */
    public void deleteSampleEntriesData(Long loggedInUserId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SAMPLE_ENTRIES"));
        formSelectCriteria(sql);
        SortColumn sortCol = new SortColumn("SAMPLE_ENTRIES","ID",false); // Descending order
        sql.addSortColumn(sortCol);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        DataObject cloneObj = (DataObject) dObj.clone();
        boolean allEntriesDeleted = true;
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        LOGGER.log(Level.INFO,"dObj before deleting the entries : " + dObj);
        // The user type is read once up front and sent as License in the closing notification.
        String licenseType = Wield.getInstance().getUserType();
                
        try {
            // Set inside the try so that the finally block always pairs it with the reset.
            setSampleSchedulerStatus(true);
            // The thread-local marker and the scheduler flag are held for the whole delete pass and
            // removed in finally.
            MDHThreadLocal.setAdditionalInfo("SAMPLE_ENTRIES", "true");
            // With no SAMPLE_ENTRIES rows nothing is deleted, but the notification, config update
            // and system log below still happen.
            if (dObj.containsTable("SAMPLE_ENTRIES")) {
                Iterator iterator = dObj.getRows("SAMPLE_ENTRIES");
                while(iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long sampleEntryId = row.getLong("ID");
                    LOGGER.log(Level.INFO, "sampleEntryId: " + sampleEntryId);
                    // ENTITY_LIST holds the text written by the add pass, for example "[12, 15]".
                    JSONArray entity_list = new JSONArray(row.getString("ENTITY_LIST"));
                    String entityName = row.getString("ENTITY");
                    String entityType = row.getString("ENTITY_TYPE");
                    LOGGER.log(Level.INFO, "entityName: " + entityName);
                    String moduleName = getModuleName(entityName);
                    isModuleEnabled = sdUtil.isModuleEnabled(moduleName);
                    int size = entity_list.length();
                    
                    try {
                        if (size > 0) {
                            // Walking from the last index lets remove(i) drop an id without
                            // shifting any index still to be visited: with [12, 15, 18], removing
                            // index 2 leaves indices 0 and 1 unchanged.
                            for (int i = size - 1; i >= 0; i --) {
                                Long entityId = entity_list.getLong(i);
                                LOGGER.log(Level.INFO,"deleting the entity : " + entityName + " , entityId : " + entityId);
                                // Request rows delete through the entity "request" held in the
                                // entity field; every other row deletes under its own entity name.
                                if ("service_request".equals(entityName) || "incident_request".equals(entityName)) entity = "request";
                                if (!("service_request".equals(entityName) || "incident_request".equals(entityName))) {
                                    // The transient map flags this delete call with SAMPLE_ENTRIES
                                    // set to true.
                                    HashMap<String,Boolean> transientObj = new HashMap<>();
                                    transientObj.put("SAMPLE_ENTRIES",true);
                                    APIResult apiResult = SDPAPIUtil.invokeDeleteAPI(entityName, entityId, null, loggedInUserId, true, true, false, transientObj).result;
                                    LOGGER.log(Level.INFO,"deleting the entity " + entityName + " , entityId " + entityId + " responseJSON : "+apiResult.er.getResultJSON(EntityOperation.DELETE));
                                    String response = apiResult.er.getFinalStatus().toString();
                                    LOGGER.log(Level.INFO,"deleting the entity " + entityName + " , response " + response);
                                    // A successful delete drops the id and, for Admin rows, also
                                    // removes the matching AdminAuditHistory rows.
                                    if ("SUCCESS".equals(response)) {
                                        entity_list.remove(i);
                                        if ("Admin".equals(entityType)) {
                                            deleteAdminAuditHistory(entityName, entityId);
                                        }
                                    } else {
                                        int errorCode = ((Message) ((EntityMessages) apiResult.er.getMessages().get(0)).getMessages().get(0)).getErrorCode();
                                        LOGGER.log(Level.INFO, "deleting the entity " + entityName + " , entityId " + entityId + " errorCode : "+errorCode);
                                        // Codes 4001, 4002 and 4004 are handled like a success;
                                        // any other code keeps the id so a later run tries it
                                        // again.
                                        if (errorCode == 4001 || errorCode == 4002 || errorCode == 4004) {
                                            entity_list.remove(i);
                                            if ("Admin".equals(entityType)) {
                                                deleteAdminAuditHistory(entityName, entityId);
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Requests are first moved to trash through a convenience
                                    // operation and only then deleted; the id is dropped only if
                                    // that second delete succeeds.
                                    APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation(entity, entityId, null, EntityOperation.DELETE, null, loggedInUserId, "move_to_trash", null, true, true, false, false, null, Boolean.FALSE).result;
                                    LOGGER.log(Level.INFO,"deleting the entity : " + entityName + " , entityId : " + entityId + ", responseJSON "+apiResult.er.getResultJSON(EntityOperation.DELETE));
                                    String response = apiResult.er.getFinalStatus().toString();
                                    LOGGER.log(Level.INFO,"deleting the entity::: " + entityName + " , response:::" + response);
                                    //if response is successful carry on with entity deletion
                                    if ("SUCCESS".equals(response)) {
                                        // Call for entity deletion
                                        APIResult apiResult1 = SDPAPIUtil.invokeDeleteAPI(entity, entityId, null, loggedInUserId, true, true, false, null).result;
                                        LOGGER.log(Level.INFO, "deleting  the entity::: "+ entityName + " , entityId :" + entityId + " responseJSON::; "+apiResult1.er.getResultJSON(EntityOperation.DELETE));
                                        response = apiResult1.er.getFinalStatus().toString();
                                        LOGGER.log(Level.INFO,"deleting the entity::: " + entityName + " , response:::" + response);
                                        if ("SUCCESS".equals(response)) {
                                            entity_list.remove(i);
                                        }
                                    }
                                    else {
                                        int errorCode = ((Message) ((EntityMessages) apiResult.er.getMessages().get(0)).getMessages().get(0)).getErrorCode();
                                        LOGGER.log(Level.INFO, "deleting the entity " + entityName + " , entityId " + entityId + " errorCode::; "+errorCode);
                                        // Code 4004 drops the id; code 4016 leads to a direct
                                        // delete, after which the id is dropped whether or not
                                        // that delete succeeded.
                                        if (errorCode == 4004) {
                                            entity_list.remove(i);
                                        }
                                        if (errorCode == 4016) {
                                            // Delete the entity from trash
                                            APIResult apiDeleteResult = SDPAPIUtil.invokeDeleteAPI(entity, entityId, null, loggedInUserId, true, true, false, null).result;
                                            LOGGER.log(Level.INFO, "Going to delete the entity from trash::: " + entityName + " and the entityId:::" + entityId + " responseJSON::; " + apiDeleteResult.er.getResultJSON(EntityOperation.DELETE));
                                            String deleteResponse = apiDeleteResult.er.getFinalStatus().toString();
                                            LOGGER.log(Level.INFO,"deleting the entity " + entityName + " , response " + deleteResponse);
                                            if ("SUCCESS".equals(deleteResponse)) {
                                                entity_list.remove(i);
                                            }
                                            else {
                                                entity_list.remove(i);
                                            }	
                                        }
                                    }
                                }
                            }
                        }
                        LOGGER.log(Level.INFO, "entityName :  " + entityName);	
                        LOGGER.log(Level.INFO, "entity_list after : " + entity_list);
                        
                        // Fires for lists emptied above and for rows written with an empty list;
                        // the row goes through the sample_entry delete API, and its response is
                        // only logged.
                        if (entity_list.length() == 0) {
                            cloneObj.deleteRow(row);
                            APIResult apiResult1 = SDPAPIUtil.invokeDeleteAPI("sample_entry", sampleEntryId, null, loggedInUserId, false, false, false, null).result;
                            String response = apiResult1.er.getFinalStatus().toString();
                            LOGGER.log(Level.INFO, "Delete entry response : "+ response);
                            
                        } else if (isModuleEnabled) {
                            allEntriesDeleted = false;
                            row.set("ENTITY_LIST", entity_list);
                            cloneObj.updateRow(row);
                            JSONObject inputData = new JSONObject();
                            inputData.put("entity", entityName);
                            inputData.put("entity_list", entity_list.toString());
                            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("sample_entry", sampleEntryId, null, inputData, loggedInUserId, false, false, true, false, null, false, Boolean.FALSE);
                            String response = apiRequest.er.getFinalStatus().toString();
                            LOGGER.log(Level.INFO, "update entry response:::" + response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Sent, and the SAMPLE_ENTRIES config set to false, even when allEntriesDeleted is
            // false; that flag is only logged.
            JSONObject notifObj = new JSONObject();
            notifObj.put("Operation", "DELETE");
            notifObj.put("License", licenseType);
            ArrayList sdAdminList = NotificationUtil.getInstance().getLoggedInSDAdmins();
            com.calvodex.servicedesk.notification.realtimenotification.websocket.Message notifCountMessage = new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(notifObj.toString(), 0L, "", "GeneralNotifications", "sample_data", loggedInUserId.toString());
            NotificationServlet.sendUserMessage(sdAdminList, notifCountMessage);
            LOGGER.log(Level.INFO, "allEntriesDeleted:::"+allEntriesDeleted);	
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "false");
            sdUtil.populateSystemLog("Admin", "Sample Data", "Sample Data deleted successfully", null, 2, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            setSampleSchedulerStatus(false);
            MDHThreadLocal.removeAdditionalInfo("SAMPLE_ENTRIES");
        }   
    }    
    
    /**
     * Appends newEntityId to the ENTITY_LIST of the contract Module row and writes it back, so
     * "[7,9]" with 11 becomes "[7,9,11]". When no such row exists nothing is recorded, and only
     * the first matching row is updated.
     */
    private void updateContractModuleEntityList(Long newEntityId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SAMPLE_ENTRIES"));
        formSelectCriteria(sql);
        
        Criteria cr = new Criteria(new Column("SAMPLE_ENTRIES", "ENTITY"), "contract", QueryConstants.EQUAL);
        cr = cr.and(new Criteria(new Column("SAMPLE_ENTRIES", "ENTITY_TYPE"), "Module", QueryConstants.EQUAL));
        // Narrows the query to the row that the module pass wrote for the contract file.
        sql.setCriteria(cr);
        
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SAMPLE_ENTRIES")) {
            Row row = dObj.getRow("SAMPLE_ENTRIES");
            String entityListStr = row.getString("ENTITY_LIST");
            JSONArray entityArray = new JSONArray(entityListStr);
            entityArray.put(newEntityId);
            row.set("ENTITY_LIST", entityArray.toString());
            dObj.updateRow(row);
            // Changes reach the database only through this update call.
            DataAccessUtil.getInstance().update(dObj);
        }
    }
    
    // Replaces the ${{key}} placeholders with the values stored in mapperObj
    private String replaceDollarVariables(String jsonString, JSONObject mapperObj) {
        // Each key becomes a regex for ${{key}} with the key inserted unquoted, while the value is
        // quoted with Matcher.quoteReplacement so '$' or '\' in it stay literal. With the mapper
        // {"prio1":"42"}, "\"id\":\"${{prio1}}\"" becomes "\"id\":\"42\""; placeholders with no
        // matching key stay as they are.
        Iterator <String> keys = mapperObj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            jsonString = RegExUtils.replaceAll(jsonString, "\\$\\{\\{" + key + "\\}\\}", Matcher.quoteReplacement(mapperObj.get(key).toString()));
        }
        return jsonString;
    }
    
    /**
     * Returns the first of name, title or subject found in the input, or null when none is
     * present.
     */
    private String getFailedEntityName(JSONObject input_data) {
        if (input_data.has("name")) {
            return input_data.getString("name");
        } else if (input_data.has("title")) {
            return input_data.getString("title");
        } else if (input_data.has("subject")) {
            return input_data.getString("subject");
        } else {
            return null;
        }
    }
    
    /**
     * Binds each key to now plus months × 2,629,746 seconds, in milliseconds: three_months_date is
     * now + 7,889,238,000 ms and one_year_date is now + 31,556,952,000 ms.
     */
    private void includeDateOptions(JSONObject mapperObj) {
        Date date = new Date();
        long timeMilli = date.getTime();

        HashMap<String, Integer> dates = new HashMap<>();
        dates.put("one_month_date", 1);
        dates.put("three_months_date", 3);
        dates.put("six_months_date", 6);
        dates.put("nine_months_date", 9);
        dates.put("one_year_date", 12);

        for (Map.Entry<String, Integer> entry : dates.entrySet()) {
            long months = entry.getValue();
            // Integer arithmetic: 9 months gives 9 × 31,556,952 / 12 = 23,667,714 seconds.
            long seconds = months * 31556952L / 12L;
            long milliseconds = seconds * 1000L;
            Long reviewDate = timeMilli + milliseconds;
            mapperObj.put(entry.getKey(), reviewDate);
        }
    }
    
    /**
     * Picks sample_entries_<locale>.properties, for example sample_entries_de_DE.properties, from
     * the resources folder when present, else sample_entries_en_US.properties, and copies every
     * property into mapperObj as a string. The folder is under SDDataManager's root dir, not the
     * user.dir path addSampleData uses for entity files. If the file cannot be opened,
     * readPropertiesFile returns null and the loop throws a NullPointerException.
     */
    public void populatePropertiesData(Locale locale, JSONObject mapperObj) throws Exception {
        // for properties file
        String resourcesPath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "sample-entries" + File.separator + "resources";
        String filePath = resourcesPath + File.separator + "sample_entries_en_US.properties";
        boolean ifFileExist = CommonUtil.getInstance().isFileExist("sample_entries_"+locale+".properties", resourcesPath);
        if (ifFileExist) {
            filePath = resourcesPath + File.separator + "sample_entries_"+locale+".properties";
        }
        Properties properties_file = readPropertiesFile(filePath);
        // Get all the keys from the properties file and add the variable to mapperObj
        for (String key : properties_file.stringPropertyNames()) {
            String value = properties_file.getProperty(key);
            mapperObj.put(key, value);
        }
    }
    
    /**
     * Errors while opening or loading are printed, not thrown: a failed open returns null, and a
     * failed load returns the Properties object as far as it was filled. The stream is closed in
     * finally, and only a failing close can throw.
     */
    public Properties readPropertiesFile(String fileName) throws Exception {
        Properties properties = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            properties = new Properties();
            properties.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return properties;
    }
    
    /**
     * Looks up an existing admin record with an "is" search on the lowercased name and takes the
     * first hit. It reactivates that record when it is marked deleted, inactive or hidden, and
     * returns its id; -1 means no hit or a failed lookup. Entities without a path in
     * ENTITY_PATH_MAP end in the catch and return -1.
     */
    private Long checkIfAdminEntityExists(String entity, String searchEntityName, Long userId) {
        JSONObject listInfo = new JSONObject();
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", "name");
        searchCriteria.put("condition", "is");
        searchCriteria.put("value", searchEntityName.toLowerCase());
        listInfo.put("search_criteria", searchCriteria);
        String reqPath = getPathForEntity(entity);
        try{
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(entity, listInfo, reqPath, null, false, false).result;
            JSONArray resultJSON = (apiResult.er.getResultJSON(EntityOperation.GET)).getJSONArray(reqPath.substring(1));
            LOGGER.log(Level.INFO, "resultJSON ::: "+ resultJSON);
            if (resultJSON.length() > 0) {
                JSONObject resultObj = (JSONObject) resultJSON.get(0);
                String id = (String) resultObj.get("id");
                boolean isDeleted = false;
                // No deleted flag is read for these five entities; reason_for_change uses inactive
                // instead, and product_type is handled just below.
                Set<String> statelessEntities = new HashSet<>(Arrays.asList("vendor", "asset", "product", "product_type", "reason_for_change"));

                if (!statelessEntities.contains(entity)) {
                    isDeleted = resultObj.getBoolean("deleted");
                }
                if ("reason_for_change".equals(entity)) {
                    isDeleted = resultObj.getBoolean("inactive");
                }
                // Non-default product types are returned directly
                if ("product_type".equals(entity)) {
                    boolean isDefault = resultObj.getBoolean("is_default");
                    if (!isDefault) {
                        id = (String) resultObj.get("id");
                        return Long.parseLong(id);
                    }
                    isDeleted = resultObj.getBoolean("is_visible");
                }
                if (isDeleted || "product_type".equals(entity) && !isDeleted) {
                    // The update payload is deleted:false, or is_visible:true for product types,
                    // plus inactive:false for reason_for_change; its result is only logged, and
                    // the id is returned either way.
                    JSONObject jsonObj = new JSONObject();
                    if(!"product_type".equals(entity)){
                        jsonObj.put("deleted", false);
                    } else {
                        jsonObj.put("is_visible", true);
                    }
                    if("reason_for_change".equals(entity)){
                        jsonObj.put("inactive", false);
                    }
                    boolean isAuthorized = isAuthorizationNeeded(entity);
                    APIResult apiResult1 = SDPAPIUtil.invokeUpdateAPI(entity, Long.parseLong(id), null, jsonObj, userId, isAuthorized, false, false, false, null, false, Boolean.FALSE).result;
                    String result = apiResult1.er.getFinalStatus().toString();
                    if ("SUCCESS".equals(result)) {
                        LOGGER.log(Level.INFO, entity + " moved to active state from inactive");
                    }
                }
                return Long.parseLong(id);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return -1L;
    }
    
    /**
     * Returns null for entities not in ENTITY_PATH_MAP.
     */
    private String getPathForEntity(String entity) {
        return ENTITY_PATH_MAP.get(entity);
    }
    
    /**
     * Returns null for names not in IS_ENTITY_ENABLED.
     */
    private String getModuleName(String entity) {
        return IS_ENTITY_ENABLED.get(entity);
    }
    
    /**
     * Removes every AdminAuditHistory row whose ENTITY and ENTITYID match the deleted record.
     */
    private void deleteAdminAuditHistory(String entity, Long entityId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entity, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), entityId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(crit);
    }
    
    /**
     * Selects these six SAMPLE_ENTRIES columns; both queries in this class rely on it.
     */
    private void formSelectCriteria(SelectQueryImpl sql) {
        String[] columnNames = { "ID", "ENTITY", "ENTITY_LIST", "HELPDESKID", "ENTITY_TYPE", "ENTITY_MAPPER" };
        for (String col: columnNames) {
            sql.addSelectColumn(new Column("SAMPLE_ENTRIES", col));
        }
    }
    
    /**
     * Decides the fifth argument of admin add calls and of the reactivating update; it is true
     * only for these four types.
     */
    public boolean isAuthorizationNeeded(String entityName) {
        switch (entityName) {
            case "task_type",
            "worklog_type",
            "project_type",
            "project_status" -> {
                return true;
            }
            default -> {
            }
        }
        return false;
    }
    
    /**
     * Project-related names pass only when the user's default project role string is exactly
     * "Project Admin"; every other name passes. The bridge is loaded by reflection on each call.
     */
    public boolean isRoleExist(String entityName, Long userId) throws Exception {
        switch (entityName) {
            case "project_type",
             "project_status",
             "project" -> {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                String projectRole = sdpBridge.getUserDefaultProjectRoleString(userId);
                return "Project Admin".equals(projectRole);
            }
        }
        return true;
    }
}
