package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Optional;

import org.json.JSONObject;

/**
 * The workflow set-up of an entity (conf/entities.json "workflow"): the entity whose records it runs under,
 * and the workflow types it has.
 */
public class WorkFlowConfig {
    public enum WorkFlowType { BUSINESS_RULES, CUSTOM_TRIGGER }

    private final String parentEntity;

    private WorkFlowConfig(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    public static boolean isWorkFlowConfigured(String entityName, WorkFlowType type) {
        JSONObject workFlow = Entity.getByName(entityName).getWorkFlow();
        return workFlow != null && workFlow.getJSONArray("types").toList().contains(type.name());
    }

    /** Present for every entity; the parent is null for an entity without workflows. */
    public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName) {
        JSONObject workFlow = Entity.getByName(entityName).getWorkFlow();
        return Optional.of(new WorkFlowConfig(workFlow == null ? null : workFlow.getString("parent")));
    }

    public String getParentEntity() {
        return parentEntity;
    }
}
