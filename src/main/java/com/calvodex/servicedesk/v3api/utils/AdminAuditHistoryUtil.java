/*
 * Turns one record's field differences into AdminAuditHistory rows, one per changed field. All
 * rows share the entity, id and operation taken from params, and are stored with a single
 * ResourcesUtil add.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;
import java.util.Map;

/**
 * The audit history of administrators' changes (AdminAuditHistory): one row per changed field.
 */
public class AdminAuditHistoryUtil {
    private static AdminAuditHistoryUtil util = null;

    public static AdminAuditHistoryUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new AdminAuditHistoryUtil();
    	}
    	return util;
    }

    /**
     * Records the changes of one record: params holds entityId, module (the entity) and operation.
     */
    public void populateAdminAuditHistory(List<FieldDiff> diffs, Object options, Map<String, Object> params) throws Exception
    {
    	DataObject history = ResourcesUtil.getInstance().constructDataObject();
    	// An empty diff list adds no row, yet the empty DataObject is still passed to add.
    	for (FieldDiff diff : diffs) {
    		Row row = new Row("AdminAuditHistory");
    		row.set("ENTITY", params.get("module"));
    		row.set("ENTITYID", params.get("entityId"));
    		row.set("OPERATION", params.get("operation"));
    		row.set("FIELDNAME", diff.getFieldName());
    		// Values are stored as their toString text, and a null value stays null rather than
    		// becoming the text null.
    		row.set("PREVIOUSVALUE", diff.getPreviousValue() == null ? null : diff.getPreviousValue().toString());
    		row.set("CURRENTVALUE", diff.getCurrentValue() == null ? null : diff.getCurrentValue().toString());
    		// The user comes from the current API context, so the call needs one. The time is read
    		// per row, so rows of one call can differ slightly.
    		row.set("USERID", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
    		row.set("AUDITTIME", System.currentTimeMillis());
    		history.addRow(row);
    	}
    	ResourcesUtil.getInstance().add(history);
    }
}
