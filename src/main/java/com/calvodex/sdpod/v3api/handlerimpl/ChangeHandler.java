/*
 * Makes changes carry plan sections. Adding a change also adds one ChangeDescriptiveFields row per
 * section, holding the change id and section name but no description yet. Reading a change merges
 * those rows back into its JSON. Both overrides run the base behaviour first, so the section rows
 * join the change row in one DataObject and are saved by the same add, and an unknown id fails
 * with 4001 before the section table is queried.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Changes: a new change gets a descriptive field (ChangeDescriptiveFields) for each plan section, and a
 * change reads with each section as {"id", "description"}.
 */
public class ChangeHandler extends DefaultEntityHandler {
    /**
     * These are both the FIELDNAME values stored and the keys added to a change's JSON, so each
     * new change gets five section rows.
     */
    private static final String[] PLAN_SECTIONS = {"impact_details", "roll_out_plan", "back_out_plan", "checklist", "review_details"};

    public ChangeHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject changeDO = super.convertToDO(apiRequest);
        // The section rows take their change id from the change row that the base conversion
        // built.
        Object changeId = changeDO.getFirstValue("ChangeDetails", "CHANGEID");
        for (String section : PLAN_SECTIONS) {
            Row row = new Row("ChangeDescriptiveFields");
            row.set("CHANGEID", changeId);
            row.set("FIELDNAME", section);
            changeDO.addRow(row);
        }
        return changeDO;
    }

    @Override
    public EntityBeanObject getBean(Long id) throws Exception {
        EntityBeanObject change = super.getBean(id);
        DataObject sections = DataAccessUtil.getInstance().get("ChangeDescriptiveFields", new Criteria(Column.getColumn("ChangeDescriptiveFields", "CHANGEID"), id, QueryConstants.EQUAL));
        // Each stored section becomes a key of the change JSON named by its FIELDNAME, such as
        // {"roll_out_plan": {"id": "7", "description": ...}}, and it replaces any base field of
        // that name.
        for (Iterator it = sections.getRows("ChangeDescriptiveFields"); it.hasNext(); ) {
            Row row = (Row) it.next();
            change.getJSON().put(row.getString("FIELDNAME"), new JSONObject().put("id", row.getString("ID")).put("description", row.get("DESCRIPTION")));
        }
        return change;
    }
}
