/*
 * Turns string ids into numbers and replaces a record's role associations: the record's stored
 * rows go first, then each input entry is re-added through the add API as the acting user.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Roles users hold in a group (e.g. Group Lead of a support group).
 */
public class RoleUtils {
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static RoleUtils util = null;

    public static RoleUtils getInstance()
    {
    	if( util == null)
    	{
    		util = new RoleUtils();
    	}
    	return util;
    }

    /** The ids as numbers; none for null. */
    public Long[] getLongArray(String[] values)
    {
    	// A null array gives a zero-length result. Each element goes through Long.valueOf, so
    	// {"5","7"} becomes {5, 7}, and a non-numeric entry throws NumberFormatException.
    	Long[] numbers = new Long[values == null ? 0 : values.length];
    	for (int i = 0; i < numbers.length; i++) {
    		numbers[i] = Long.valueOf(values[i]);
    	}
    	return numbers;
    }

    /**
     * Replaces the role associations of the record (entity "<entityName>_role_association") with those of
     * input.role_associations, each {"user": {"id"}, "group_role": {"id"}}.
     */
    public void updateAdminEntity(String entityName, long entityId, JSONObject input) throws Exception
    {
    	Entity association = Entity.getByName(entityName + "_role_association");
    	Field owner = EntityFields.getFieldByName(association, entityName);
    	// Deleting before adding makes the input a full replacement, so an empty role_associations
    	// array leaves the record with none.
    	ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(owner.getTableName(), owner.getColumnName()), entityId, QueryConstants.EQUAL));
    	JSONArray associations = input.getJSONArray("role_associations");
    	for (int i = 0; i < associations.length(); i++) {
    		// Rebuilding the entry from its string form keeps the put off the input. For
    		// entityName "x" and id 12, the entry gains "x": {"id": 12}.
    		JSONObject added = new JSONObject(associations.getJSONObject(i).toString()).put(entityName, new JSONObject().put("id", entityId));
    		SDPAPIUtil.invokeAddAPI(association.getName(), null, added, ServiceDeskUtil.getInstance().getUserId(), false, false, true, false, null, false, Boolean.FALSE);
    	}
    }
}
