/*
 * Serves notification entities through the v3 API. On create, convertToDO reads the request's
 * transient object and bean, may rewrite notification types, and clones the bean. It replaces
 * approval links in the clone, sends mail or SMS from the clone and copies any message ID back.
 * Then it builds the DataObject, adds recipient rows and blanks a null description.
 * handleOperation routes template and scope-update convenience operations ahead of default
 * handling. The workflow overrides add user sub-fields to rule-criteria metadata and resolve
 * placeholder values through the workflow's parent entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.notification.NotificationConvenienceOperations;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {
    private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());

     public NotificationHandler(Entity entity) {
        super(entity);
    }
    /**
     * No-op in this class; convertToDO and updateDOForEdit call it unless the transient object's
     * skip flag is set.
     */
    protected  void replaceNotificationTypes(NotificationBean notifyBean) {
        //To be implemented in subclasses - to convert notification types
    }

    /**
     * Acts only when the request carries an "approval_link" transient value. convertToDO passes
     * the cloned bean and calls this only for non-draft notifications, so the original notifyBean
     * keeps the link text as received. notifyTrans is not read here.
     */
    protected void modifySubjectAndContentDetails(APIRequest apiRequest, NotificationBean notifyBean, NotificationTransientObject notifyTrans){
        if (apiRequest.getTransientValue("approval_link") != null) {
            try {
                NotificationV3APIUtil.getInstance().replaceApprovalLink(apiRequest, notifyBean);
            }
            catch (Exception e) {
                // The failure is logged and processing continues, so the notification goes out
                // with the approval link as it was.
                logger.log(Level.SEVERE, "Error while replacing approval_link.", e);
            }
        }
    }

    /**
     * "to" and "cc" are checked independently, each adding rows to Notification_Recipients tagged
     * TO or CC. A bean with neither key adds no rows.
     */
    protected void addRecipientDetails(DataObject notifyDO, NotificationBean notifyBean) throws Exception {
        if (notifyBean.has("to")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("Notification", "Notification_Recipients", notifyBean, notifyDO, "TO");
        }
        if (notifyBean.has("cc")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("Notification", "Notification_Recipients", notifyBean, notifyDO, "CC");
        }
    }

    /**
     * Service-desk error 18013 maps to the mail-failure note and 18012 to the
     * wrongly-formatted-address key, both with the mail-failure code. Any other code is rethrown
     * with its own message and code. An SDPAPIException thrown inside the first catch is not
     * caught by the second, so only non-service-desk exceptions reach the generic mail-failure
     * error.
     */
    protected void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
        try{
            NotificationV3APIUtil.getInstance().sendMailNotification(notifyBean, notifyTrans);
        }
        catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, sde.getMessage(), sde);
            if(sde.getErrorCode() == 18013) {
                throw new SDPAPIException("sdp.common.mail.failNote",APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
            }
            else if(sde.getErrorCode() == 18012) {
                throw new SDPAPIException("sdp.error.code.wronglyformattedaddress",APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
            }
            throw new SDPAPIException(sde.getMessage(),sde.getErrorCode());
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException("sdp.common.mail.failNote",APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
        }
    }

    /**
     * Every failure, of any type, becomes the same message key and code that the mail path uses.
     */
    protected void sendSMSNotification(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {
        try
        {
            NotificationV3APIUtil.getInstance().sendSMSNotification(notificationBean, notifyTrans);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException("sdp.common.mail.failNote",APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
        // Scoping uses only the table of the entity's identifier field; apiRequest plays no part.
        NotificationV3APIUtil.getInstance().applyScopingRulesForSelectQuery(query, entity.getIdentifierField().getTableName());
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The transient object holds the skip flags that gate type replacement, sending and
        // recipient rows below.
        NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        NotificationBean notifyBean = (NotificationBean)apiRequest.inputData.getCurrentBeanObject();
        // Mode is read before replaceNotificationTypes runs, so the channel choice below uses this
        // earlier value.
        String mode = notifyBean.getMode();
        if (!notifytrans.getSkipReplaceNotificationTypes()){
            replaceNotificationTypes(notifyBean);
        }
        // Send-time changes go to this copy; only the message ID is carried back to notifyBean.
        NotificationBean clonedBean = (NotificationBean)notifyBean.clone();
        if(!notifyBean.getIsDraft()){
            modifySubjectAndContentDetails(apiRequest, clonedBean, notifytrans); //replace approval links
        }
        if(!notifytrans.getSkipSendNotification()){
            setInReplyTo(apiRequest, notifytrans);
            // Any mode other than exactly "E-Mail", including null, takes the SMS path.
            if("E-Mail".equals(mode))
            {
                sendMailNotification(clonedBean, notifytrans);
            }
            else
            {
                sendSMSNotification(clonedBean, notifytrans);
            }
            // Only a non-null ID is copied, so an ID already on notifyBean survives a send that
            // yields none.
            if(clonedBean.getMessageID() != null )
            {
                notifyBean.setMessageID(clonedBean.getMessageID());
            }
        }

        // Runs even when sending was skipped.
        handleDataAfterNotify(notifyBean, notifytrans);

        // Sending happens before the DataObject is built, so a send failure throws before any
        // DataObject exists.
        DataObject notifyDO = super.convertToDO(apiRequest);

        if(!notifytrans.getSkipAddRecipientDetails()){
            addRecipientDetails(notifyDO, notifyBean);
        }
        // Runs after recipients are added, on the finished DataObject.
        handleNullValues(notifyDO);
        return notifyDO;
    }

    public void setInReplyTo(APIRequest apiRequest, NotificationTransientObject notifyTrans) throws Exception {
        //To be implemented in subclasses - to set the in-reply-to header
    }



    /**
     * If the entity has no "description" field, or the DataObject lacks its table, nothing
     * changes. Otherwise a null DESCRIPTION in the first row becomes "".
     */
    public void handleNullValues(DataObject notifyDO) throws Exception {
        //Replace a null description with an empty string
            Field descriptionField = EntityFields.getFieldByName(entity, "description");
            String descTable = null;
            if (descriptionField != null) {
                descTable = descriptionField.getTableName();
            }
            if (descTable != null && notifyDO.containsTable(descTable)) {
                String description = (String)notifyDO.getFirstValue(descTable, "DESCRIPTION");
                if (description == null) {
                    notifyDO.set(descTable, "DESCRIPTION", "");
                }
            }
    }
    //Subclasses can implement this to process data after the notification is sent.
    public void handleDataAfterNotify(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {

    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The parent operation to check is set to GET for every operation, before any other test.
        info.parentOpertionToCheck=EntityOperation.GET;
        NotificationBean notifyBean = (NotificationBean)eob;
        // For GET only, an explicit is_public of false denies non-technicians outright. A missing
        // or true value falls through to the role-based check.
        if (EntityOperation.GET.equals(apiRequest.operation) && notifyBean != null) {
            Boolean isPublic = notifyBean.optBoolean("is_public");
            if (isPublic != null && !isPublic && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
                return false;
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    //subclass must implement this method
    protected NotificationBean getNotificationBean() throws Exception{
        return null;
    }

    //subclass must implement this method
    protected APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception{
        return null;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        try {
            // The lookup uses the convenience name, its parameter and the entity operation; null
            // means the request is a plain entity operation.
            NotificationConvenienceOperations notifyConvenienceOperation = NotificationConvenienceOperations.getOperation(convenienceOperationName,apiRequest.convenienceOperationParam,apiRequest.operation);
            if (notifyConvenienceOperation != null) {
                result = handleNotificationConvenienceOperation(notifyConvenienceOperation, apiRequest);
            } else {
                result = super.handleOperation(apiRequest);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // SDPAPIException passes through unchanged after logging, and any other exception
            // becomes error 4004.
            if (e instanceof SDPAPIException) {
                throw e;
            }
            throw new SDPAPIException(4004);
        }
        if (result != null) {
            // The result's er value is copied onto the request only when a result exists.
            apiRequest.er = result.er;
        }
        return result;
    }

    /**
     * Only two pairings are special-cased: GET with REPLY_TEMPLATES or NOTIFICATION_TEMPLATES, and
     * UPDATE with UPDATE_SCOPE. Any other pairing breaks out of the switch.
     */
    protected APIResult handleNotificationConvenienceOperation(NotificationConvenienceOperations notifyConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
        try {
            EntityOperation entityOperation = apiRequest.operation;
            switch (entityOperation) {
                case GET:
                    switch (notifyConvenienceOperation) {
                        case REPLY_TEMPLATES:
                        case NOTIFICATION_TEMPLATES:
                            // In this class getReplyOrNotificationContent returns null, so
                            // handleOperation then returns null and leaves apiRequest.er
                            // untouched.
                            return getReplyOrNotificationContent(apiRequest);
                    }
                    break;
                case UPDATE:
                    switch (notifyConvenienceOperation) {
                        case UPDATE_SCOPE:
                            return NotificationV3APIUtil.getInstance().updateNotificationScope(apiRequest, this.entity);
                    }
                    break;
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // Exceptions are logged here and then logged again by handleOperation's catch.
            throw e;
        }
        // Convenience operations that matched no case get default entity handling.
        return super.handleOperation(apiRequest);
    }


    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception {
        // Edits share the create path's type replacement but never send anything.
        NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        NotificationBean notifyBean = (NotificationBean)apiRequest.inputData.getCurrentBeanObject();
        if (!notifytrans.getSkipReplaceNotificationTypes()){
            replaceNotificationTypes(notifyBean);
        }
        super.updateDOForEdit(apiRequest, woDO);
    }

    /**
     * Reads CONVNOTIFDESCSIZE from the Conversation config and caps it at 7168. For example,
     * "9000" becomes 7168 and "5000" stays 5000. A missing or unparseable value throws
     * NumberFormatException and falls back to 7168. A negative number passes through as is.
     */
    protected long getDescriptionSize() throws Exception{
        long maxNotificationLength;
        try {
            maxNotificationLength = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVNOTIFDESCSIZE", "Conversation"));
            maxNotificationLength = maxNotificationLength > 7168L ? 7168L : maxNotificationLength ; //Cap the configured value at the maximum length
        }
        catch (Exception e) {
            maxNotificationLength = 7168L;
        }
        return maxNotificationLength;
    }

    @Override
    public String getBaseEntityName() {
        return "notification";
    }

    //Add fields to Notification Criteria (workflows)
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        String forStr = apiRequest.inputData.getContextParam();
        // Only the business-rule and custom-trigger criteria contexts get workflow fields; any
        // other context returns the default metadata.
        if (forStr != null && (forStr.equals("notification_business_rule.criteria") || forStr.equals("notification_custom_trigger.criteria"))) { //notification rule.
            WorkFlowConfig.WorkFlowType workFlowType = forStr.equals("notification_business_rule.criteria") ? WorkFlowConfig.WorkFlowType.BUSINESS_RULES : WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER;
            // Extra fields are added only when that workflow type is configured for this entity
            // and a workflow utility exists for it.
            if(WorkFlowConfig.isWorkFlowConfigured(entity.getName(),workFlowType)) {
                WorkFlowRuleUtil.getInstance(entity.getName()).ifPresent((workFlowUtil) -> {
                    try {
                        // The utility writes into the same metaInfo object that is returned below.
                        workFlowUtil.getMetaInfoForParentEntity(apiRequest, entity, metaInfo);
                    } catch (Exception ex) {
                        // Errors are printed and swallowed, so metaInfo still returns with
                        // whatever was added before the failure.
                        ex.printStackTrace();
                    }
                });
            }
        }
        return metaInfo;
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // The allowed user sub-field names are rebuilt on every call.
        ArrayList<String> userSubFieldsList = new ArrayList<>();
        userSubFieldsList.add("employee_id");
        userSubFieldsList.add("email_id");
        userSubFieldsList.add("is_vipuser");
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        userSubFieldsList.add("is_technician");
        userSubFieldsList.add("secondary_emailids");
        userSubFieldsList.add("name");
        if(inputData != null){
            String forStr = inputData.getContextParam();
            if (forStr != null && (forStr.equals("notification_business_rule.criteria") || forStr.equals("notification_custom_trigger.criteria"))) {  //notification rule
                // A child field is forced in only when it belongs to a non-collection reference to
                // "user" and its name is in the list. Every other case takes the default decision.
                if ((f.getRefEntityName().equals("user")) && userSubFieldsList.contains(childfield.getName()) && !f.isCollection()) {
                    return true;
                }
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }
    @Override
    public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean)
    {
        // For example, a bean with id 42 under METAINFO yields "/notifications/42/_metainfo", and
        // a null bean yields "/notifications".
        String url = "/notifications";
        if(bean != null && bean.getId() != null)
        {
            url +="/"+bean.getId();
        }
        if(ENTITY_OPERATION_TYPE.METAINFO.equals(operationType))
        {
            url +="/_metainfo";
        }
        return url;
    }

    @Override
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        // A link from the workflow utility takes precedence; a null value or absent utility falls
        // back to the default link.
        Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(entity.getName());
        if(util.isPresent()) {
            String value = util.get().getLinkToReplace(fieldName, entityObj);
            if(value != null) {
                return value;
            }
        }
        return super.generateLink(id,fieldName,entityObj);
    }

    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        // The split limit of 2 keeps later dots in the sub-path. For example,
        // "request.subject.name" becomes "request" and "subject.name".
        String[] fields = colName.split("\\.", 2); //split part 1 is field, part 2 is subfield
        Field field = APIFrameworkUtil.getFieldForXPath(entity,fields[0]);
        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(entity.getName()).get();
        // When the first part references the workflow's parent entity, resolution moves to the
        // parent's handler. That handler receives the referenced bean and the remaining sub-path.
        if(entityConfig != null && entityConfig.getParentEntity() != null && field != null && field.getRefEntity() != null && field.getRefEntity().getName().equals(entityConfig.getParentEntity())) {
            Entity parentEntity = Entity.getByName(entityConfig.getParentEntity());
            if(parentEntity != null) {
                DefaultEntityHandler handler = (DefaultEntityHandler) parentEntity.getHandlerInstance();
                EntityBeanObject parentBean = entityObj.getEntityBeanObject(field);
                return handler.getValueToReplace(fields[1],parentBean,encode);
            }
        }
        // Only the exact names "to", "cc" and "bcc" are handled here.
        for (String type : Arrays.asList("to", "cc", "bcc")) {
            if(colName.equals(type)){
                String emailIds = "";
                if(!entityObj.isNull(type)) {
                    JSONArray userArr = entityObj.getJSONArray(type);
                    for (Object o : userArr) {
                        // Email ids are joined with ", " and no leading separator. For example,
                        // two users a@x and b@y give "a@x, b@y".
                        emailIds = emailIds.equals("") ? ((JSONObject) o).getString("email_id") : emailIds + ", "+((JSONObject)o).getString("email_id");
                    }
                }
                // A null list yields an empty string rather than falling through to the default
                // lookup.
                return emailIds;
            }
        }
        // All other names resolve through the default replacement.
        return super.getValueToReplace(colName, entityObj, encode);
    }

}
