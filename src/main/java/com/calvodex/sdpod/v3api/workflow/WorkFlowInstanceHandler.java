package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A handler of an entity that workflows act on: it names the API path of a record and its base entity.
 */
public interface WorkFlowInstanceHandler {
    enum ENTITY_OPERATION_TYPE { METAINFO }

    String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);

    String getBaseEntityName();
}
