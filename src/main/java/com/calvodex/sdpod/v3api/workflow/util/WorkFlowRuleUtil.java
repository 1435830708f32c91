package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Optional;

import org.json.JSONObject;

/**
 * What the workflows of an entity add through its parent entity: the parent's fields in criteria metainfo
 * and links to the parent record.
 */
public class WorkFlowRuleUtil {
    private final Entity parentEntity;

    private WorkFlowRuleUtil(Entity parentEntity) {
        this.parentEntity = parentEntity;
    }

    /** Empty for an entity without a workflow parent. */
    public static Optional<WorkFlowRuleUtil> getInstance(String entityName) {
        String parent = WorkFlowConfig.getEntityDefaultConf(entityName).get().getParentEntity();
        return parent == null ? Optional.empty() : Optional.of(new WorkFlowRuleUtil(Entity.getByName(parent)));
    }

    /** Adds the parent entity, with its fields, to the metainfo's fields. */
    public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) throws Exception {
        DefaultEntityHandler handler = (DefaultEntityHandler) parentEntity.getHandlerInstance();
        metaInfo.getJSONObject("fields").put(parentEntity.getName(), new JSONObject().put("entity", parentEntity.getName())
                .put("fields", handler.getFieldsMetaInfo(apiRequest.inputData)));
    }

    /** A link to the parent record for the field that names the parent; null for any other field. */
    public String getLinkToReplace(String fieldName, EntityBeanObject entityObj) {
        JSONObject parent = entityObj.getJSON().optJSONObject(parentEntity.getName());
        return parentEntity.getName().equals(fieldName) && parent != null ? "/" + parentEntity.getPlural() + "/" + parent.get("id") : null;
    }
}
