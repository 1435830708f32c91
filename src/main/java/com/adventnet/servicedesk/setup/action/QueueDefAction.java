/*
 * Serves the admin screens for support groups, which are stored as QueueDefinition rows tied to
 * configuration items (CIs). A request first passes a role and per-site permission gate in
 * execute. execute then prepares the CI attribute layout and the technician lists as request
 * attributes and runs a form add or save when the matching button is present. It finally
 * dispatches on the mode parameter to handlers that write XML or JSON straight to the response and
 * return null. addQInfo and saveQInfo build or rewrite a group's definition, technician,
 * escalation, recipient and email rows in one DataObject inside a user transaction, while the
 * caller's catch blocks own the rollback; the form save snapshots the group before and after the
 * update to write audit history.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state in fields: every value lives in locals, the shared form bean or
 * request attributes. The static userTabMap written in execute belongs to another class and is
 * shared across requests and users.
 */
public class QueueDefAction extends CommonAction {

    private static Logger logger = Logger.getLogger(QueueDefAction.class.getName());

    /**
     * Returns null whenever a mode handler has written the response itself. Otherwise it returns
     * an ActionForward: AuthError when the gate or the POST check fails, a CI page or the CMDB
     * group list after a form add or save, or the success forward. Order matters here:
     * authorization runs before super.execute and before any data is read, and the button handling
     * runs before the mode dispatch, so a failed button action still falls through to the final
     * forward.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Site admins are only let in when this set contains 4. The same 4 is passed as the
        // setting key to isTechRestrictedWithSite and getSiteConfigSetting throughout this class,
        // so every site check here uses that one key.
        HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
        // Users with SDAdmin pass this gate; users with only SDSiteAdmin pass it only when the set
        // contains 4; anyone else gets AuthError. A user holding both roles still enters the
        // site-admin branch below, because that branch tests SDSiteAdmin on its own.
        if (!(request.isUserInRole("SDAdmin") || ((request.isUserInRole("SDSiteAdmin")) && permittedConfigs.contains(4)))) {
            return mapping.findForward("AuthError");
        } else if (request.isUserInRole("SDSiteAdmin")) {
            // -1 means no single target site is known yet. When it stays -1 the shared site check
            // at the end of this block is skipped, which is why the delete branch checks every
            // group inside its own loop.
            Long siteID = -1L;
            // The mode parameter decides which request parameter names the target: a site id for
            // GetTechniciansForSite and showForm, a queue id for edit and update, CI ids for
            // delete and markAsActiveGroup. A non-numeric value makes the parse throw here, and
            // that exception leaves execute uncaught.
            if (request.getParameter("mode") != null) {
                String modeForVerifyingAuth = request.getParameter("mode");
                if (modeForVerifyingAuth.equals("GetTechniciansForSite")) {
                    siteID = Long.parseLong(request.getParameter("id"));
                } else if (modeForVerifyingAuth.equals("showForm")) {
                    siteID = Long.valueOf(request.getParameter("siteId"));
                } else if (modeForVerifyingAuth.equals("edit")) {
                    // For edit the id parameter is a queue id, so it is mapped to the group's CI
                    // and the CI to the site that owns the group.
                    Long queueciId = CMDBUtil.getInstance().getCIIDForSupportGroup(Long.valueOf(request.getParameter("id")));
                    siteID = ServiceDeskUtil.getInstance().getSiteOfSupportGroupUsingCi(queueciId);
                } else if (modeForVerifyingAuth.equals("delete") || modeForVerifyingAuth.equals("markAsActiveGroup")) {
                    // Here the queueID values are CI ids, not queue ids, and each must belong to a
                    // site this admin may manage. A single refused group rejects the whole request
                    // before anything is changed; siteID stays -1, so the shared check below does
                    // not run.
                    String[] queueCis = request.getParameterValues("queueID");
                    for (String queueCiId : queueCis) {
                        Long siteId = ServiceDeskUtil.getInstance().getSiteOfSupportGroupUsingCi(Long.parseLong(queueCiId));
                        if (!SiteUtil.getInstance().isTechRestrictedWithSite(siteId, 4)) {
                            return mapping.findForward("AuthError");
                        }
                    }
                } else if (modeForVerifyingAuth.equals("add") || modeForVerifyingAuth.equals("update")) {
                    String siteParam = request.getParameter("SITEID");
                    // A site admin must name a concrete site: a missing SITEID, the text null or
                    // -1 all lead to AuthError. On update the site that currently owns the group
                    // named by itemID must also be permitted, and the new site is checked at the
                    // end of this block, so a group can only move between two sites the admin
                    // manages.
                    if (siteParam == null || siteParam.equals("null") || siteParam.equals("-1") || (modeForVerifyingAuth.equals("update")
                            && !SiteUtil.getInstance().isTechRestrictedWithSite(ServiceDeskUtil.getInstance().getSiteOfSupportGroupUsingCi(CMDBUtil.getInstance().getCIIDForSupportGroup(Long.valueOf(request.getParameter("itemID")))), 4))) {
                        return mapping.findForward("AuthError");
                    }
                    // Reached only when the checks above pass; a non-numeric SITEID throws here,
                    // and a numeric one is verified by the final check below.
                    siteID = Long.valueOf(siteParam);
                }
            } else if (((QueueDefForm) form).getAddButton() != null || ((QueueDefForm) form).getSaveButton() != null) {
                // Without a mode the request is a form submission; the site comes from the form's
                // queueSITEID, and the same null and -1 values are refused as in the mode
                // branches.
                if (((QueueDefForm) form).getQueueSITEID().equals("null") || ((QueueDefForm) form).getQueueSITEID().equals("-1")) {
                    return mapping.findForward("AuthError");
                }
                if (((QueueDefForm) form).getSaveButton() != null) {
                    // For a save, both the CI id posted in the form and the CI found from the
                    // posted queue id are checked, so a form pairing a permitted CI with a group
                    // of another site is refused. Example: the CI of a group in site 3 posted with
                    // the queue id of a group in site 8 fails unless both 3 and 8 are permitted.
                    for (Long ciId : new Long[] {Long.valueOf(((QueueDefForm) form).getCiId()), CMDBUtil.getInstance().getCIIDForSupportGroup(Long.valueOf(((QueueDefForm) form).getQueueID()))}) {
                        if (!SiteUtil.getInstance().isTechRestrictedWithSite(ServiceDeskUtil.getInstance().getSiteOfSupportGroupUsingCi(ciId), 4)) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
                siteID = Long.valueOf(((QueueDefForm) form).getQueueSITEID());
            }

            // Final check for every branch that resolved one target site, including the new site
            // of an add or update.
            if (siteID != -1L) {
                if (!SiteUtil.getInstance().isTechRestrictedWithSite(siteID, 4)) {
                    return mapping.findForward("AuthError");
                }
            }
        }
        // The parent action's failures are printed and ignored, so processing continues even when
        // super.execute throws.
        try {
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Inside QueueDefAction ......... ");

        // Decides at the end of execute whether to redirect to the CMDB group list instead of
        // returning the success forward.
        Boolean isCMDBTab = false;
        String tab = request.getParameter("fromTab");
        // Without an explicit fromTab the tab last recorded for this user is used.
        if (tab == null) {
            tab = ServiceDeskUtil.getInstance().getUserTabMapValue();
        }
        // The CMDB tab is chosen when the tab is not Admin and either the build is an asset build
        // or the license type is anything other than Standard. Otherwise the user's tab is
        // recorded as Admin in the shared per-user map and the page is labelled Admin.
        if (!"Admin".equals(tab) && (ServiceDeskUtil.getInstance().isAssetBuild() || !("Standard".equalsIgnoreCase(ServiceDeskUtil.getInstance().getLicenseType())))) {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
            isCMDBTab = true;
        } else {
            ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
            request.setAttribute("tabName", "Admin");
        }
        QueueDefForm userForm = (QueueDefForm) form;
        logger.log(Level.FINE, "userForm.getAddButton()++" + userForm.getAddButton());
        // status carries the text 200, 300 or 400 into the XML replies; message holds either a
        // resource key or raw text. Both stay null unless a branch below sets them.
        String divToShow = "listView";
        String message = null;
        String status = null;
        String id = request.getParameter("id");
        // modename, when present, takes precedence over mode for the dispatch below.
        String mode = request.getParameter("modename");
        if (mode == null) {
            mode = request.getParameter("mode");
        }
        String ciTypeId = request.getParameter("ciTypeId");
        if (ciTypeId == null) {
            ciTypeId = (String) request.getAttribute("ciTypeId");
        }
        // In edit mode the group's own CI type replaces whatever ciTypeId was supplied; when
        // nothing has been found by the next step, the type of the Support Group CI entry is used.
        if ((id != null) && (!id.equals("null")) && ("edit".equals(mode))) {
            Long ciId = CMDBUtil.getInstance().getCIIDForSupportGroup(new Long(id));
            Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciId);
            ciTypeId = ciTypeIdL.toString();
        }
        if ((ciTypeId == null) || (ciTypeId.equals("null"))) {
            Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Support Group"));
            ciTypeId = ciTypeIdL.toString();
        }
        logger.log(Level.FINE, "ciTypeIdL" + ciTypeId);
        // After the fallback above ciTypeId is the decimal text of a Long, so this block runs for
        // every request that reaches it.
        if (!(ciTypeId == null) && !(ciTypeId.equals("null"))) {
            request.setAttribute("ciTypeId", ciTypeId);
            Vector ciInfo = new Vector();
            // qID replaces id for the rest of execute, so the editCI load, the edit branch and the
            // rollback messages all use it.
            String qID = request.getParameter("qID");
            if (qID != null) {
                id = qID;
            }
            // For editCI the InstanceAttributes rows of the group's CI are exposed as
            // CIInstanceAttrDO, so the form can show the stored attribute values.
            if (mode != null && mode.equals("editCI") && qID != null) {
                Long ciId = CMDBUtil.getInstance().getCIIDForSupportGroup(new Long(qID));
                SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
                sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
                Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL);
                sqImpl.setCriteria(c);
                DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
                request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
            }
            // edit and editCI load the CI type's attributes together with this CI's values; any
            // other mode loads the bare attribute layout used by an empty add form.
            if (!(id == null) && !(mode == null) && ((mode.equals("edit")) || (mode.equals("editCI")))) {
                Long ciId = CMDBUtil.getInstance().getCIIDForSupportGroup(new Long(id));
                ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId);
                SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
                sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
                Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL);
                sqImpl.setCriteria(c);
                DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
                request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
            } else {
                ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
            }

            SDResourceBundle bnd = new SDResourceBundle(request);
            // ciInfo.get(0) is a list of parallel vectors indexed by attribute position: 0 names,
            // 1 data types, 2 field types, 3 source ids, 4 operators, 5 default values, 12 titles,
            // with 6 holding the pick-list map. Every insert below is made at the same index in
            // each vector so the columns stay aligned. Example: attributes [A, B] become [Name, A,
            // B, Description] after the first inserts, and [Name, Site, A, B, Description] after
            // the site inserts further down.
            Vector ciInfoProp = (Vector) ciInfo.get(0);
            Vector nameVec = (Vector) ciInfoProp.get(0);
            nameVec.add(0, bnd.getString("sdp.common.name"));
            nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));
            Vector typeVec = (Vector) ciInfoProp.get(1);
            typeVec.add(0, "String");
            typeVec.add(typeVec.size(), "String");
            Vector fieldTypeVec = (Vector) ciInfoProp.get(2);
            fieldTypeVec.add(0, "single-line");
            fieldTypeVec.add(fieldTypeVec.size(), "multi-line");
            Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
            srcMapIdVec.add(0, "ciName");
            srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");
            Vector operatorVec = (Vector) ciInfoProp.get(4);
            operatorVec.add(0, "");
            operatorVec.add(operatorVec.size(), "");
            Vector defValueVec = (Vector) ciInfoProp.get(5);
            // Default values come from the ciName and ciDescription request attributes, or the
            // empty string when they are absent.
            defValueVec.add(0, (request.getAttribute("ciName") == null ? "" : request.getAttribute("ciName")));
            defValueVec.add(defValueVec.size(), (request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription")));
            Vector titleVec = (Vector) ciInfoProp.get(12);
            titleVec.add(0, "");
            titleVec.add(titleVec.size(), "");
            // The pick-list map is keyed by the displayed field name, so the localized site label
            // used here must equal the name inserted at index 1 just after; its value is the list
            // of sites of the logged-in user.
            Map pickListValues = (Map) ciInfoProp.get(6);
            pickListValues.put(bnd.getString("sdp.requests.common.site"), ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)));
            nameVec.add(1, bnd.getString("sdp.requests.common.site"));
            typeVec.add(1, "String");
            fieldTypeVec.add(1, "pick-list");
            srcMapIdVec.add(1, "ciSite");
            operatorVec.add(1, "");
            defValueVec.add(1, (request.getAttribute("ciSite") == null ? "" : request.getAttribute("ciSite").toString()));
            titleVec.add(1, "");
            if (ciInfo.size() > 0) {
                logger.log(Level.FINE, "ciTypeIdL" + ciInfo);
                request.setAttribute("CIInfoProp", ciInfo);
            }
            // A missing siteId or the text null asks getAllTechnician for a null site.
            String siteId = request.getParameter("siteId");
            Long siteValue = null;
            if (siteId != null && !(siteId.equals("null"))) {
                siteValue = new Long(siteId);
            }
            Hashtable techList;
            techList = ServiceDeskUtil.getInstance().getAllTechnician(siteValue);
            Set techSet = techList.keySet();
            Iterator avaiTechItr = techSet.iterator();

            Long avaiTechId;
            // Copying into a TreeMap orders technicians by id before getAsArrayList stores them
            // under avaiTechList; an empty result sets no attribute.
            TreeMap avaitechList = new TreeMap();
            while (avaiTechItr.hasNext()) {
                avaiTechId = (Long) (avaiTechItr.next());
                avaitechList.put(avaiTechId, techList.get(avaiTechId));
            }
            if (avaitechList.size() > 0) {
                ServiceDeskUtil.getAsArrayList(avaitechList, request, "avaiTechList");
            }
            // Without a site the page shows the localized default-setting label as the site name.
            String siteName = bnd.getString("sdp.common.defaultsetting");
            if (siteValue != null) {
                siteName = ServiceDeskUtil.getInstance().getSiteName(siteValue);
            }
            request.setAttribute("siteName", siteName);
        }
        // Add-button path: adds the group through handleAddCI, once for the chosen site or, for
        // default settings, once for the default group and once more per site that copies default
        // settings.
        if (userForm.getAddButton() != null) {
            try {
                // Only POST may add; any other method gets AuthError before anything is written.
                if (!("POST".equals(request.getMethod()))) {
                    return mapping.findForward("AuthError");
                }

                logger.log(Level.FINE, "Addition Of QueueDefinition ++");
                // When isMSPLicense holds, the form's technicians and notification recipients are
                // first pruned to those of the chosen site.
                if (ServiceDeskUtil.isMSPLicense()) {
                    validateSelectedTechnicians(userForm, request);
                }
                // Collects CI attribute values from the request into the form before handleAddCI
                // reads the form.
                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                userForm.setAllCIDataHash(dataMap);
                // queueFormForCI, and queueForm further down, are the same object as userForm, so
                // every setter called through them changes the one form that all later calls read.
                QueueDefForm queueFormForCI = userForm;
                String siteid = queueFormForCI.getQueueSITEID();
                Long siteValue = null;
                if (siteid != null && !(siteid.equals("null"))) {
                    siteValue = new Long(siteid);
                }
                // When a concrete site is set to refer for this setting, the add is refused with a
                // not-supported message and the user is sent back to the CMDB group list for the
                // current CI type.
                String siteSettingDetail = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteValue, 4);
                if (siteValue != null && ("refer").equals(siteSettingDetail)) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.errormessage.operation.notsupported");
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                    ActionForward af = mapping.findForward("addQueueUnderCMDB");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId + "&task=queues&forwardTo=queues";
                    af = new ActionForward(path);
                    return af;
                }
                DataObject dataDo = null;
                DataObject fullDo = null;
                // A concrete site adds a single group; a null, -1, text null, blank or undefined
                // site id takes the default-settings branch.
                if (!(queueFormForCI.getQueueSITEID() == null) && !(queueFormForCI.getQueueSITEID().equals("-1")) && !(queueFormForCI.getQueueSITEID().equals("null")) && !(queueFormForCI.getQueueSITEID().trim().equals("")) && !(queueFormForCI.getQueueSITEID().trim().equals("undefined"))) {

                    // ciSite must be set from queueSITEID before handleAddCI so the CI is created
                    // for that site.
                    userForm.setCiSite(queueFormForCI.getQueueSITEID());
                    dataDo = CMDBUtil.getInstance().handleAddCI(userForm);
                    // addQueueDetails returns dataDo unchanged, so dataDo is handleAddCI's result.
                    // When it carries a QueueDefinition row, the new queue id is used to keep only
                    // the role associations whose users are technicians of the group.
                    dataDo = addQueueDetails(dataDo,userForm);
                        if(dataDo.containsTable("QueueDefinition")){
                            Row row = dataDo.getFirstRow("QueueDefinition");
                            Long queueID = row.getLong("QUEUEID");
                            associateUsersToGroupRoles(userForm,queueID);
                        }
                    if (dataDo != null) {
                        // fullDo collects the results of all additions and is what the redirect
                        // check below inspects.
                        fullDo = (DataObject) dataDo.clone();
                    }
                } else {

                    dataDo = CMDBUtil.getInstance().handleAddCI(userForm);
                    dataDo = addQueueDetails(dataDo,userForm);
                        if(dataDo.containsTable("QueueDefinition")){
                            Row row = dataDo.getFirstRow("QueueDefinition");
                            Long queueID = row.getLong("QUEUEID");
                            associateUsersToGroupRoles(userForm,queueID);
                        }
                    if (dataDo != null) {
                        fullDo = (DataObject) dataDo.clone();
                    }

                    // Each site returned by getCopyDefaultSettingsSites gets its own copy of the
                    // group. The loop overwrites ciSite and queueSITEID on the shared form each
                    // time, so after it the form holds the last site's id, and role associations
                    // are updated for each copied queue id.
                    ArrayList refSites = AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(new Integer(4));
                    for (int i = 0; i < refSites.size(); i++) {
                        queueFormForCI.setCiSite(String.valueOf(refSites.get(i)));
                        dataDo = CMDBUtil.getInstance().handleAddCI(queueFormForCI, true, false);
                        QueueDefForm queueForm = userForm;
                        queueForm.setQueueSITEID(String.valueOf(refSites.get(i)));
                        dataDo = addQueueDetails(dataDo,queueForm,false);
                        if(dataDo.containsTable("QueueDefinition")){
                            Row row = dataDo.getFirstRow("QueueDefinition");
                            Long queueID = row.getLong("QUEUEID");
                            associateUsersToGroupRoles(userForm,queueID);
                        }

                        // The first non-null result is cloned into fullDo and each later one is
                        // merged into it, so fullDo ends up with the rows of the default group and
                        // of every site copy.
                        if (fullDo == null || dataDo == null) {
                            if (dataDo != null) {
                                fullDo = (DataObject) dataDo.clone();
                            }
                        } else {
                            fullDo.merge(dataDo);
                        }

                    }
                }
                // Logged only after every addition above returned without an exception.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + queueFormForCI.getQueueName() + " is added by technician " + ServiceDeskUtil.getInstance().getLoggedInUserName(request), "", 2, 1);

                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                // With CMDB enabled and a CI row present, the browser is redirected to the CI page
                // with the add-relationship form opened for the first CI row; otherwise the
                // success forward is returned.
                if (fullDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    Row ciRow = fullDo.getFirstRow("CI");
                    Long ciId = (Long) ciRow.get("CIID");
                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
                    path = path + "?showAddRelationshipForm=true&ciId=" + ciId;
                    af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
                }
                return mapping.findForward("success");
            } catch (DataAccessException dae) {
                // Duplicate, missing-reference and null-value messages are built per error-code
                // name and handed with the exception's code to handleException. The field named in
                // them switches to the group email when the exception text mentions Queue_Email,
                // so a repeated address is reported as a duplicate email rather than a duplicate
                // group.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                Hashtable ht = new Hashtable();
                String errFld = "sdp.requests.common.queue";
                String da = dae.toString();
                if ((da.contains("Queue_Email"))) {
                    errFld = "sdp.requests.common.queuemail";
                }
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the queue details ", dae);
                message = "Exception while adding the department details " + dae.getMessage();
                // DEFAULT_ERROR additionally queues the group-name-exists failure message.
                if (dae.getErrorCode() == DataAccessException.DEFAULT_ERROR) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                }
                status = "400";
                logger.log(Level.FINE, "fail");
                // With CMDB disabled the failed add ends at the success forward; with CMDB enabled
                // execute continues to the mode dispatch and the final forward.
                if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    return mapping.findForward("success");
                }
            } catch (Exception e) {
                // Any other failure rolls back, queues the generic add-failure message and lets
                // execute continue.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                logger.log(Level.SEVERE, " Exception while adding the queue details : ", e);
                message = "Exception while adding the department details " + e.getMessage();
                status = "400";
                logger.log(Level.FINE, "fail1");
            }
        }
        // Save-button path: updates the group and its CI from the form, then records audit history
        // of recipient and timing changes.
        if (userForm.getSaveButton() != null) {
            try {
                logger.log(Level.FINE, "updation Of QueueDefinition ++");
                if (ServiceDeskUtil.isMSPLicense()) {
                    validateSelectedTechnicians(userForm, request);
                }
                // The bridge implementation is loaded by class name on each save. Its technician
                // table is read before the update so group chat membership can be adjusted at the
                // end from the old and new tables.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Hashtable oldUsersTable = null;
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    oldUsersTable = sdpBridge.getQueueTechnicians(userForm.getQueueID());
                }
                QueueDefForm queueFormForCI = userForm;
                String siteid = queueFormForCI.getQueueSITEID();
                Long siteValue = null;
                if (siteid != null && !(siteid.equals("null"))) {
                    siteValue = new Long(siteid);
                }
                // Same refer check as the add path: such a site refuses the edit and returns to
                // the group list.
                String siteSettingDetail = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteValue, 4);
                if (siteValue != null && ("refer").equals(siteSettingDetail)) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.errormessage.operation.notsupported");
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                    ActionForward af = mapping.findForward("addQueueUnderCMDB");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId + "&task=queues&forwardTo=queues";
                    af = new ActionForward(path);
                    return af;
                }
                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                userForm.setAllCIDataHash(dataMap);
                // The before-image must be taken before updateCIDetails below. oldQDo merges the
                // group's queue rows with its CI rows so the entity handler can compare whole
                // records later.
                DataObject oldCIDo = CMDBUtil.getInstance().getCIDetailsDo(Long.valueOf(userForm.getCiId()));
                DataObject oldQDo = AdminOperationalUtil.getInstance().getQDetails(Long.valueOf(userForm.getQueueID()));
                oldQDo.merge(oldCIDo);
				// Each of the three notification categories is read from its QueueEscalation row;
				// the row's ESCALATETOID selects the EscalateToN rows listing that category's
				// recipients.
				Long escalatetoid_notify_unpick_req_old = oldQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL)).getLong("ESCALATETOID");
				Long escalatetoid_notify_req_add_old = oldQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE", QueryConstants.EQUAL)).getLong("ESCALATETOID");
				Long escalatetoid_notify_req_edit_old = oldQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_EDIT_IN_QUEUE", QueryConstants.EQUAL)).getLong("ESCALATETOID");
				DataObject useridDO_notify_unpick_req_old = oldQDo.getDataObject("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"), escalatetoid_notify_unpick_req_old, QueryConstants.EQUAL));
				DataObject useridDO_notify_req_add_old = oldQDo.getDataObject("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"), escalatetoid_notify_req_add_old, QueryConstants.EQUAL));
				DataObject useridDO_notify_req_edit_old = oldQDo.getDataObject("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"), escalatetoid_notify_req_edit_old, QueryConstants.EQUAL));
				ArrayList<Long> userid_notify_unpick_req_old = new ArrayList<Long>();
				ArrayList<Long> userid_notify_req_add_old = new ArrayList<Long>();
				ArrayList<Long> userid_notify_req_edit_old = new ArrayList<Long>();
				// Recipient user ids are gathered per category, skipping rows without a USERID.
				Iterator it = useridDO_notify_unpick_req_old.getRows("EscalateToN");
				while(it.hasNext()){
					Long userID = ((Row)(it.next())).getLong("USERID");
					if(userID != null)
						userid_notify_unpick_req_old.add(userID);
				}
				Iterator it1 = useridDO_notify_req_add_old.getRows("EscalateToN");
				while(it1.hasNext()){
					Long userID = ((Row)(it1.next())).getLong("USERID");
					if(userID != null)
						userid_notify_req_add_old.add(userID);
				}
				Iterator it2 = useridDO_notify_req_edit_old.getRows("EscalateToN");
				while(it2.hasNext()){
					Long userID = ((Row)(it2.next())).getLong("USERID");
					if(userID != null)
						userid_notify_req_edit_old.add(userID);
				}
                // Performs the update from the form; everything before this line reads the stored
                // state and everything after it rereads the result.
                DataObject dataDo = CMDBUtil.getInstance().updateCIDetails(userForm, true);

                // After-image built the same way as oldQDo so the two can be compared table for
                // table.
                DataObject newCIDo = CMDBUtil.getInstance().getCIDetailsDo(Long.valueOf(userForm.getCiId()));
                DataObject newQDo = AdminOperationalUtil.getInstance().getQDetails(Long.valueOf(userForm.getQueueID()));
                newQDo.merge(newCIDo);
				Long escalatetoid_notify_unpick_req_new = newQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL)).getLong("ESCALATETOID");
				Long escalatetoid_notify_req_add_new = newQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE", QueryConstants.EQUAL)).getLong("ESCALATETOID");
				Long escalatetoid_notify_req_edit_new = newQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_EDIT_IN_QUEUE", QueryConstants.EQUAL)).getLong("ESCALATETOID");
				DataObject useridDO_notify_unpick_req_new = newQDo.getDataObject("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"), escalatetoid_notify_unpick_req_new, QueryConstants.EQUAL));
				DataObject useridDO_notify_req_add_new = newQDo.getDataObject("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"), escalatetoid_notify_req_add_new, QueryConstants.EQUAL));
				DataObject useridDO_notify_req_edit_new = newQDo.getDataObject("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"), escalatetoid_notify_req_edit_new, QueryConstants.EQUAL));
				ArrayList<Long> userid_notify_unpick_req_new = new ArrayList<Long>();
				ArrayList<Long> userid_notify_req_add_new = new ArrayList<Long>();
				ArrayList<Long> userid_notify_req_edit_new = new ArrayList<Long>();
				Iterator it3 = useridDO_notify_unpick_req_new.getRows("EscalateToN");
				while(it3.hasNext()){
					Long userID = ((Row)(it3.next())).getLong("USERID");
					if(userID != null)
						userid_notify_unpick_req_new.add(userID);
				}
				Iterator it4 = useridDO_notify_req_add_new.getRows("EscalateToN");
				while(it4.hasNext()){
					Long userID = ((Row)(it4.next())).getLong("USERID");
					if(userID != null)
						userid_notify_req_add_new.add(userID);
				}
				Iterator it5 = useridDO_notify_req_edit_new.getRows("EscalateToN");
				while(it5.hasNext()){
					Long userID = ((Row)(it5.next())).getLong("USERID");
					if(userID != null)
						userid_notify_req_edit_new.add(userID);
				}
                //Audit History Changes for notification
                ArrayList<FieldDiff> fieldDiffArrayList =  new ArrayList<FieldDiff>();
                HashMap<String,Object> paramMap = new HashMap<String,Object>();

                // entityId is the queue id rather than the CI id, and module support_group names
                // the audited entity.
                paramMap.put("entityId", new Long(userForm.getQueueID()));
                paramMap.put("module","support_group");
                paramMap.put("operation","edit");
                //clone before removeAll() so the new lists are compared with the original old lists
                ArrayList<Long> userid_notify_req_add_old_clone = (ArrayList)userid_notify_req_add_old.clone();
                ArrayList<Long> userid_notify_unpick_req_old_clone = (ArrayList)userid_notify_unpick_req_old.clone();
                ArrayList<Long> userid_notify_req_edit_old_clone = (ArrayList)userid_notify_req_edit_old.clone();
                // After these six calls the old lists hold recipients that were removed and the
                // new lists hold recipients that were added. Example: old [5, 7] and new [7, 9]
                // leave old [5] and new [9], which produce one FieldDiff with old value [5] and
                // one with new value [9].
                userid_notify_req_add_old.removeAll(userid_notify_req_add_new);
                userid_notify_unpick_req_old.removeAll(userid_notify_unpick_req_new);
                userid_notify_req_edit_old.removeAll(userid_notify_req_edit_new);
                userid_notify_req_add_new.removeAll(userid_notify_req_add_old_clone);
                userid_notify_unpick_req_new.removeAll(userid_notify_unpick_req_old_clone);
                userid_notify_req_edit_new.removeAll(userid_notify_req_edit_old_clone);
                // Removed recipients are recorded as an old value with a null new value and added
                // ones the other way round, so one field can receive two diffs in a single save.
                if(userid_notify_req_add_old.size()>0)
                	 fieldDiffArrayList.add(new FieldDiff("notifyAddReqTechList",userid_notify_req_add_old.toString(),null));
                if(userid_notify_unpick_req_old.size()>0)
                		fieldDiffArrayList.add(new FieldDiff("notifyUnpickedReqTechList",userid_notify_unpick_req_old.toString(),null));
                if(userid_notify_req_edit_old.size()>0)
                		fieldDiffArrayList.add(new FieldDiff("notifyEditReqTechList",userid_notify_req_edit_old.toString(),null));
                if(userid_notify_req_add_new.size()>0)
	           			 fieldDiffArrayList.add(new FieldDiff("notifyAddReqTechList",null,userid_notify_req_add_new.toString()));
                if(userid_notify_unpick_req_new.size()>0)
	   					fieldDiffArrayList.add(new FieldDiff("notifyUnpickedReqTechList",null,userid_notify_unpick_req_new.toString()));
                if(userid_notify_req_edit_new.size()>0)
	   					fieldDiffArrayList.add(new FieldDiff("notifyEditReqTechList",null,userid_notify_req_edit_new.toString()));
                // Escalation timing is compared only for the unpicked-request category, the only
                // category whose timing saveQInfo, addQInfo and getGroupDetails set or read.
                Row queueEscOld = oldQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL));
                Row queueEscNew = newQDo.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL));
                if(!queueEscOld.getLong("ESCAFTERDAYS").equals(queueEscNew.getLong("ESCAFTERDAYS")))
                	fieldDiffArrayList.add(new FieldDiff("days",queueEscOld.getLong("ESCAFTERDAYS"),queueEscNew.getLong("ESCAFTERDAYS")));
                if(!queueEscOld.getLong("ESCAFTERHOURS").equals(queueEscNew.getLong("ESCAFTERHOURS")))
                	fieldDiffArrayList.add(new FieldDiff("hours",queueEscOld.getLong("ESCAFTERHOURS"),queueEscNew.getLong("ESCAFTERHOURS")));
                if(!queueEscOld.getLong("ESCAFTERMINUTES").equals(queueEscNew.getLong("ESCAFTERMINUTES")))
                	fieldDiffArrayList.add(new FieldDiff("minutes",queueEscOld.getLong("ESCAFTERMINUTES"),queueEscNew.getLong("ESCAFTERMINUTES")));
                // The parameter map is rebuilt with the same three entries before it goes to the
                // audit writer.
                paramMap = new HashMap();
                paramMap.put("entityId", new Long(userForm.getQueueID()));
                paramMap.put("module", "support_group");
                paramMap.put("operation","edit");
                // The entity handler registered for support_group computes diffs for the remaining
                // fields from the merged before and after images; they are appended after the
                // recipient and timing diffs.
                Entity entity  = Entity.getByName((String) paramMap.get("module"));
                DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
                List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(oldQDo, newQDo);
                fieldDiffArrayList.addAll(historyDiffValues);
                // Audit history is written only when at least one diff was found.
                if(fieldDiffArrayList != null && fieldDiffArrayList.size() > 0){
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                }
                // Role associations are pruned to the group's current technicians on every save.
                associateUsersToGroupRoles(userForm,Long.valueOf(userForm.getQueueID()));

                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + userForm.getQueueName() + " is updated by technician " + ServiceDeskUtil.getInstance().getLoggedInUserName(request), "", 2, 2);
                // When isServiceDeskBuild holds, group chat membership is updated from the
                // technician tables read before and after the save.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    Hashtable newUsersTable = sdpBridge.getQueueTechnicians(userForm.getQueueID());
                    sdpBridge.updateUsersForGroupChat(new Long(userForm.getQueueID()), ServiceDeskUtil.getInstance().getLoggedInUserID(request), oldUsersTable, newUsersTable);
                }
                // With CMDB enabled the user is forwarded to the CI page of the saved group;
                // otherwise execute continues to the mode dispatch and the final forward.
                if (dataDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    Row ciRow = dataDo.getFirstRow("CI");
                    Long ciId = (Long) ciRow.get("CIID");
                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
                    path = path + "?ciId=" + ciId;
                    af = new ActionForward(path);
                    return af;
                }
            } catch (ServiceDeskException sde) {
                // Each failure rolls back, queues a localized message, sets status 400 and lets
                // execute continue; the DataAccessException and generic cases also set the ID
                // request attribute.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : " + id);
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the queue.", sde);
                message = "sdp.admin.queue.updatefailuremessage";
                status = "400";
                logger.log(Level.FINE, "fail");
            } catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : " + id);
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the queue details ", dae);
                request.setAttribute("ID", id);
                message = "sdp.admin.queue.updatefailuremessage";
                if (dae.getErrorCode() == DataAccessException.DEFAULT_ERROR) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                }
                status = "400";
                logger.log(Level.FINE, "fail");
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : " + id);
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                logger.log(Level.SEVERE, " Exception while saving the queue details : ", e);
                request.setAttribute("ID", id);
                message = "sdp.admin.queue.updatefailuremessage";
                status = "400";
                logger.log(Level.FINE, "fail");
            }
        }
        // editCI fills the form from the stored group: first the definition, technicians and role
        // associations, then the notification recipients, timing and emails. id here already holds
        // qID when one was sent.
        if (mode != null && mode.equals("editCI")) {
            logger.log(Level.FINE, "edit Of QueueDefinition ++");
            setQInfoInForm(new Long(id), userForm, request);
            getGroupDetails(new Long(id), userForm);
        }
        if (mode != null) {
            if (mode.equals("GetTechniciansForSite")) {
                try {
                    Hashtable siteTechs = null;
                    // An absent id or the text null lists technicians of a null site; any other
                    // value must be a numeric site id.
                    if (id == null || id.equals("null")) {
                        siteTechs = ServiceDeskUtil.getInstance().getAllTechnician(null);
                    } else {
                        siteTechs = ServiceDeskUtil.getInstance().getAllTechnician(new Long(id));
                    }
                    response.setHeader("Content-Type", "text/html;charset=UTF-8");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter pout = response.getWriter();
                    JSONObject techJSON = new JSONObject();
                    // Writes an object whose TechniciansForSite entry is a one-element array
                    // holding the sorted id-to-name map, then returns null because the response is
                    // complete. On failure a message is queued and execution falls through to the
                    // final forward.
                    String finalStr = techJSON.put("TechniciansForSite", new JSONArray().put(new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(siteTechs)))).toString();
                    pout.print(finalStr);
                    pout.close();
                    return null;
                } catch (Exception dae) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, Exception while trying to get the Technicians List .");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listtechnicians.failure"), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the Technicians List.", dae);
                }
            } else if (mode.equals("add")) {
                logger.log(Level.FINE, "inside add operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                DataObject addedQDO = null;
                try {
                    addedQDO = addQInfo(request);
                    message = "sdp.admin.group.add.success";
                    status = "200";
                    logger.log(Level.FINE, "sucess");
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                    Hashtable ht = new Hashtable();
                    String errFld = "sdp.requests.common.queue";
                    String da = dae.toString();
                    if ((da.contains("Queue_Email"))) {
                        errFld = "sdp.requests.common.queuemail";
                    }
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld)));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while adding the queue details ", dae);
                    message = "Exception while adding the department details " + dae.getMessage();
                    if (dae.getErrorCode() == DataAccessException.DEFAULT_ERROR) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                        ServiceDeskUtil.addFailureMessage(request, message, false);
                    }
                    status = "400";
                    logger.log(Level.FINE, "fail");
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                    logger.log(Level.SEVERE, " Exception while adding the queue details : ", e);
                    message = "Exception while adding the department details " + e.getMessage();
                    status = "400";
                    logger.log(Level.FINE, "fail1");
                }
                // The success message is queued only when addQInfo returned a DataObject.
                if (addedQDO != null) {
                    ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out add operation1 ");
                pout.close();
                return null;
            } else if ("edit".equals(mode)) {
                logger.log(Level.FINE, "inside edit operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                HashMap queueHM = new HashMap();
                try {
                    queueHM = setQInfoInForm(new Long(id), request);
                    request.setAttribute("queueID", id);
                    divToShow = "detView";
                    message = "sdp.inventory.asset.autoassign.successmsg";
                    status = "200";
                    logger.log(Level.FINE, "sucess");
                } catch (ServiceDeskException sde) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the queue details ", sde);
                    message = "sdp.admin.queue.failureonretrivation";
                    status = "400";
                    logger.log(Level.FINE, "fail");
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the queue details ", dae);
                    message = "sdp.admin.queue.failureonretrivation";
                    status = "400";
                    logger.log(Level.FINE, "fail1");
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new queue .");
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the queue details : ", e);
                    message = "sdp.admin.queue.failureonretrivation";
                    status = "400";
                    logger.log(Level.FINE, "fail2");
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("<itemID>" + (queueHM.get("itemID")) + "</itemID>");
                pout.print("<QName>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("QName")) + "</QName>");
                pout.print("<QDescription>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("QDescription")) + "</QDescription>");
                pout.print("<SITEID>" + (queueHM.get("SITEID")) + "</SITEID>");
                pout.print("<notifyReqAdd>" + (queueHM.get("notifyReqAdd")) + "</notifyReqAdd>");
                pout.print("<escalateAfterMinutes>" + (queueHM.get("escalateAfterMinutes")) + "</escalateAfterMinutes>");
                pout.print("<escalateAfterHours>" + (queueHM.get("escalateAfterHours")) + "</escalateAfterHours>");
                pout.print("<escalateAfterDays>" + (queueHM.get("escalateAfterDays")) + "</escalateAfterDays>");
                pout.print("<notifyUnpickedReqToTechID>" + (queueHM.get("notifyUnpickedReqToTechID")) + "</notifyUnpickedReqToTechID>");
                pout.print("<notifyUnpickedReqTechList>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("notifyUnpickedReqTechList")) + "</notifyUnpickedReqTechList>");
                pout.print("<notifyAddReqToTechID>" + (queueHM.get("notifyAddReqToTechID")) + "</notifyAddReqToTechID>");
                pout.print("<notifyAddReqTechList>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("notifyAddReqTechList")) + "</notifyAddReqTechList>");
                pout.print("<techIDs>" + (queueHM.get("techIDs")) + "</techIDs>");
                pout.print("<groupEMail>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("groupEMail")) + "</groupEMail>");
                pout.print("<groupEMailId>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("groupEMailId")) + "</groupEMailId>");
                pout.print("<senderName>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("senderName")) + "</senderName>");
                pout.print("<replyAddress>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("replyAddress")) + "</replyAddress>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;
            } else if ("update".equals(mode)) {
                logger.log(Level.FINE, "inside update operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                try {
                    saveQInfo(request);
                    ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    message = "sdp.admin.queue.updatesuccessmessage";
                    status = "200";
                    logger.log(Level.FINE, "sucess");
                } catch (ServiceDeskException sde) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : " + id);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the queue.", sde);
                    message = "sdp.admin.queue.updatefailuremessage";
                    status = "400";
                    logger.log(Level.FINE, "fail");
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : " + id);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the queue details ", dae);
                    request.setAttribute("ID", id);
                    message = "sdp.admin.queue.updatefailuremessage";
                    if (dae.getErrorCode() == DataAccessException.DEFAULT_ERROR) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                        ServiceDeskUtil.addFailureMessage(request, message, false);
                    }
                    status = "400";
                    logger.log(Level.FINE, "fail");
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of queue : " + id);
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                    logger.log(Level.SEVERE, " Exception while saving the queue details : ", e);
                    request.setAttribute("ID", id);
                    message = "sdp.admin.queue.updatefailuremessage";
                    status = "400";
                    logger.log(Level.FINE, "fail");
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;
            } else if ("delete".equals(mode)) {
                logger.log(Level.FINE, "inside update operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                String[] queues = request.getParameterValues("queueID");
                // deleteGroupCIs returns the message and reports problems through request
                // attributes: operation_failed wins over operation_warning, and STATUS is 200
                // whatever the outcome.
                message = CMDBUtil.getInstance().deleteGroupCIs(queues, request);
                String opertionStatus = "success";
                if (request.getAttribute("operation_failed") != null) {
                    opertionStatus = "failure";
                } else if (request.getAttribute("operation_warning") != null) {
                    opertionStatus = "warning";
                }
                pout.print("<OPERATION_STATUS>" + opertionStatus + "</OPERATION_STATUS>");
                pout.print("<STATUS>" + "200" + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("</result>");

                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;

            } else if ("markAsActiveGroup".equals(mode)) {
                logger.log(Level.FINE, "inside marking Group as Active ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                String[] queues = request.getParameterValues("queueID");
                // Each posted CI id is reactivated in turn, but status and message are overwritten
                // per id, so the reply reflects only the last one. Example: ids a and b where a is
                // refused and b succeeds reply 200 with the success key; status 300 marks a last
                // id that did not succeed.
                for (int i = 0; i < queues.length; i++) {
                    message = markAsActiveGroup(request, queues[i]);
                    if ("sdp.admin.queue.active.successmessage".equals(message)) {
                        status = "200";
                    } else {
                        logger.log(Level.WARNING, "Support Group not marked as active {0}", queues[i]);
                        status = "300";
                    }
                }
                String operationStatus = "success";
                // Both failure keys returned by markAsActiveGroup contain failuremessage, which is
                // what this test matches.
                if (message != null && message.contains("failuremessage")) {
                    operationStatus = "failure";
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("<OPERATION_STATUS>" + operationStatus + "</OPERATION_STATUS>");
                pout.print("</result>");

                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;

            }
        }

        // Requests not answered above end here: on the CMDB tab with CMDB enabled they go to the
        // CMDB group list for the current CI type, otherwise to the success forward.
        if (isCMDBTab == true && CMDBUtil.getInstance().isCMDBEnabled(request)) {
            ActionForward af = mapping.findForward("addQueueUnderCMDB");
            String path = af.getPath();
            path = path + "?ciTypeId=" + ciTypeId + "&task=queues&forwardTo=queues";
            af = new ActionForward(path);
            return af;
        }
        return mapping.findForward("success");
    }

    /**
     * Reactivates one support group found by its CI id and returns a resource key: the success
     * key, or the delete-failure key when access is refused or any step throws. The steps run in
     * order: clear ISDELETED and persist, write admin audit and CI history, log, and for a group
     * without a site pass a name criterion to activateReferingSiteGroups.
     */
    public String markAsActiveGroup(HttpServletRequest request, String itemID) {
        String mess = null;

        try {
            // itemID must be numeric; a bad value throws and is reported through the failure key.
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "CIID"), new Long(itemID), QueryConstants.EQUAL);
            SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("QueueDefinition"));
            sqlimpl.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
            sqlimpl.setCriteria(crit);
            DataObject queueDO = DataAccessUtil.getInstance().get(sqlimpl);
            Row queueRow = queueDO.getRow("QueueDefinition");
            Long siteId = (Long) queueRow.get("SITEID");
            Long queueId = (Long) queueRow.get("QUEUEID");
            String queueName = queueRow.getString("QUEUENAME");
            // Only SDAdmin may reactivate a group with no site; a site admin needs the group's
            // site among their mapped sites.
            if (!checkAccessForSupportGroup(siteId)) {
                return "sdp.admin.queue.deletefailuremessage";
            }
            queueRow.set("ISDELETED", false);
            queueDO.updateRow(queueRow);
            // The row is persisted before the audit, history and log steps; a failure among those
            // later steps still returns the failure key.
            ResourcesUtil.getInstance().update(queueDO);

            //Audit history for restoring the support group
            ArrayList<FieldDiff> fieldDiffArrayList =  new ArrayList<FieldDiff>();
            HashMap<String,Object> paramMap = new HashMap<String,Object>();
            paramMap.put("entityId", queueId);
            paramMap.put("module", "support_group");
            paramMap.put("operation","edit");
            // The audit entry names the group as previous value with an empty current value and
            // carries one isdeleted diff from true to false.
            paramMap.put("previousValue",queueName);
            paramMap.put("currentValue","");
            fieldDiffArrayList.add(new FieldDiff("isdeleted",true,false));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);

            CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, (Long) queueRow.get("CIID"), "QueueDefinition", 2, null, null, null);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + queueRow.get("QUEUENAME") + " is marked as Active by technician " + ServiceDeskUtil.getInstance().getUserName(), "", 2, 1);
            // A null SITEID marks a default-settings group; the criterion handed on matches groups
            // by QUEUENAME alone.
            if (siteId == null) {
                crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueDO.getFirstValue("QueueDefinition", "QUEUENAME"), QueryConstants.EQUAL);
                CMDBUtil.getInstance().activateReferingSiteGroups(crit);

            }

            mess = "sdp.admin.queue.active.successmessage";

        } catch (Exception ex) {
            ex.printStackTrace();
            mess = "sdp.admin.queue.deletefailuremessage";
        }
        return mess;

    }

    /*
     * Add a Group
     *
     * @params request, The HTTPRequest
     *
     * @returns DataObject The dataObject of Queue being added
     */
    private DataObject addQInfo(HttpServletRequest request) throws Exception {
        // Builds a new group from the Ajax add parameters into one DataObject and persists it in a
        // user transaction, returning the added DataObject. Commit happens here, but rollback is
        // left to the catch blocks in execute. Checkbox parameters count as on whenever present,
        // whatever their value.
        logger.entering("request", "addQInfo", new Object[]{request});
        String name = request.getParameter("NAME");
        logger.log(Level.FINE, "name : {0}", name);
        String description = request.getParameter("DESCRIPTION");
        logger.log(Level.FINE, "description : {0}", description);
        String[] defaultTech = request.getParameterValues("TECHS");
        logger.log(Level.FINE, "defaultTech : {0}", defaultTech);
        String notifyUnpickedReq = request.getParameter("notifyUnpickedReq");
        logger.log(Level.FINE, "notifyUnpickedReq : {0}", notifyUnpickedReq);
        String notifyUnpickedReqToTechID = request.getParameter("notifyUnpickedReqToTechID");
        logger.log(Level.FINE, "notifyUnpickedReqToTechID: {0}", notifyUnpickedReqToTechID);
        String notifyReqAdd = request.getParameter("notifyReqAdd");
        logger.log(Level.FINE, "notifyReqAdd : {0}", notifyReqAdd);
        String notifyAddReqToTechID = request.getParameter("notifyAddReqToTechID");
        logger.log(Level.FINE, "notifyAddReqToTechID : {0}", notifyAddReqToTechID);
        String escalateAfterMinutes = request.getParameter("escalateAfterMinutes");
        logger.log(Level.FINE, "escalateAfterMinutes : {0}", escalateAfterMinutes);
        String escalateAfterHours = request.getParameter("escalateAfterHours");
        logger.log(Level.FINE, "escalateAfterHours : {0}", escalateAfterHours);
        String escalateAfterDays = request.getParameter("escalateAfterDays");
        logger.log(Level.FINE, "escalateAfterDays : {0}", escalateAfterDays);
        String siteId = request.getParameter("SITEID");
        logger.log(Level.FINE, "siteId=" + siteId);
        String groupEmail = request.getParameter("groupEMail");
        logger.log(Level.FINE, "groupEmail : {0}", groupEmail);
        String senderName = request.getParameter("senderName");
        logger.log(Level.FINE, "senderName : {0}", senderName);
        String senderMail = request.getParameter("senderEMail");
        logger.log(Level.FINE, "senderMail : {0}", senderMail);
        // The group email list is split on commas and each part trimmed. Example: two addresses
        // separated by a comma and a space give two trimmed entries and two Queue_Email rows; an
        // absent or empty value gives none.
        String mail[] = {};
        if ((groupEmail != null) && !(groupEmail.equals(""))) {
            mail = groupEmail.split(",");
        }
        for (int i = 0; i < mail.length; i++) {
            mail[i] = mail[i].trim();
        }
        DataObject addQDO = null;
        DataObject queueDO;
        Row escMediatorRow, escalateToNRow, queueDefRow;
        // All rows are collected in queueDO first; child rows copy QUEUEID and ESCALATETOID from
        // their unsaved parent rows so the relations hold when the whole object is added at once.
        queueDO = ResourcesUtil.getInstance().constructDataObject();
        queueDefRow = new Row("QueueDefinition");
        queueDefRow.set("QUEUENAME", name);
        queueDefRow.set("QUEUEDESCRIPTION", description);
        // Site rule: a numeric SITEID is stored, -1 leaves SITEID unset for a default-settings
        // group, and an absent value or the text null stores the default site id. Example:
        // SITEID=-1 gives a null SITEID; no SITEID gives getDefaultSiteId().
        if (!(siteId == null) && !("null".equals(siteId))) {
            if (!("-1".equals(siteId))) {
                queueDefRow.set("SITEID", new Long(siteId));
            }
        } else {
            queueDefRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
        }
        // Sender name and reply address are stored only when a non-blank sender address is sent; a
        // sender name alone is dropped.
        if (!(senderMail == null) && !(senderMail.trim().equals(""))) {
            queueDefRow.set("SENDERNAME", senderName);
            queueDefRow.set("REPLYADDRESS", senderMail);
        }
        queueDO.addRow(queueDefRow);
        // Asset builds store neither technicians nor escalation rows. Other builds always add both
        // QueueEscalation rows, the unpicked one and the added one, even when their notification
        // is off, in which case the row has no ESCALATETOID.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            queueDO = AdminOperationalUtil.getInstance().addTechsToQDO(queueDO, queueDefRow.get("QUEUEID"), defaultTech);
            Row qEscRow = new Row("QueueEscalation");
            qEscRow.set("QUEUEID", queueDefRow.get("QUEUEID"));
            qEscRow.set("CATEGORY", "NOTIFY_UNPICK_REQ_IN_QUEUE");
            // A new EscalateToMediator row supplies the ESCALATETOID shared by the escalation row
            // and its recipient rows. Timing fields are set only when non-empty, and a non-numeric
            // value throws NumberFormatException.
            if (!(notifyUnpickedReq == null)) {
                escMediatorRow = new Row("EscalateToMediator");
                queueDO.addRow(escMediatorRow);
                qEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                if (!(escalateAfterDays == null) && !(escalateAfterDays.equals(""))) {
                    qEscRow.set("ESCAFTERDAYS", Long.valueOf(escalateAfterDays));
                }
                if (!(escalateAfterHours == null) && !(escalateAfterHours.equals(""))) {
                    qEscRow.set("ESCAFTERHOURS", Long.valueOf(escalateAfterHours));
                }
                if (!(escalateAfterMinutes == null) && !(escalateAfterMinutes.equals(""))) {
                    qEscRow.set("ESCAFTERMINUTES", Long.valueOf(escalateAfterMinutes));
                }
                logger.log(Level.FINE, " notifyUnpickedReq " + notifyUnpickedReq);

                // The comma-separated recipient ids become one EscalateToN row each; every entry
                // must parse as a Long.
                Vector notifyList = new Vector();
                if ((notifyUnpickedReqToTechID != null) && !(notifyUnpickedReqToTechID.trim().equals(""))) {

                    notifyList = StringUtil.getInstance().makeVector(notifyUnpickedReqToTechID, ",");

                }
                if (notifyList.size() > 0) {
                    for (int j = 0; j < notifyList.size(); j++) {
                        logger.log(Level.FINE, " USER_ID " + notifyList.get(j));
                        escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                        escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                        queueDO.addRow(escalateToNRow);
                    }
                    logger.log(Level.FINE, " escalateToNRow ---> queueDO" + queueDO);
                }
            }
            queueDO.addRow(qEscRow);
            Row qAddEscRow = new Row("QueueEscalation");
            qAddEscRow.set("QUEUEID", queueDefRow.get("QUEUEID"));
            qAddEscRow.set("CATEGORY", "NOTIFY_REQ_ADD_IN_QUEUE");
            // Same construction for the added-request notification, which has no timing fields.
            if (!(notifyReqAdd == null)) {
                escMediatorRow = new Row("EscalateToMediator");
                queueDO.addRow(escMediatorRow);
                qAddEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                logger.log(Level.FINE, " notifyUnpickedReq " + notifyUnpickedReq);

                Vector notifyList = new Vector();
                if ((notifyAddReqToTechID != null) && !(notifyAddReqToTechID.trim().equals(""))) {

                    notifyList = StringUtil.getInstance().makeVector(notifyAddReqToTechID, ",");

                }
                if (notifyList.size() > 0) {
                    for (int j = 0; j < notifyList.size(); j++) {
                        logger.log(Level.FINE, " USER_ID " + notifyList.get(j));
                        escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                        escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                        queueDO.addRow(escalateToNRow);
                    }
                    logger.log(Level.FINE, " escalateToNRow ---> queueDO" + queueDO);
                }
            }
            queueDO.addRow(qAddEscRow);
        }
        Row queueMailRow;

        // For a group without a site, an existing group with the same name and no site makes the
        // add fail with a DataAccessException before anything is written and before the CI is
        // created.
        if (queueDO.getValue("QueueDefinition", "SITEID", null) == null) {
            Criteria nullDup = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);

            nullDup = nullDup.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueDO.getValue("QueueDefinition", "QUEUENAME", null), QueryConstants.EQUAL));
            if ((DataAccessUtil.getInstance().get("QueueDefinition", nullDup)).containsTable("QueueDefinition")) {
                throw (new DataAccessException("Duplicate entry for key"));
            }
        }

        // One Queue_Email row per trimmed address, linked through the unsaved QUEUEID.
        if (mail.length > 0) {
            for (int k = 0; k < mail.length; k++) {

                queueMailRow = new Row("Queue_Email");
                queueMailRow.set("QUEUEID", queueDefRow.get("QUEUEID"));
                queueMailRow.set("EMAIL", mail[k]);
                queueDO.addRow(queueMailRow);

            }
        }
        HashMap otherDetails = new HashMap();
        Long ciId = null;
        // The CI is created before the transaction below begins, and its CIID, or null when the
        // result has no CI row, is stored on the definition row.
        DataObject ciDo = CMDBUtil.getInstance().addCIInfo(request, null, otherDetails);
        if (ciDo.containsTable("CI")) {
            Row ciRow = ciDo.getFirstRow("CI");
            ciId = (Long) ciRow.get("CIID");
        }
        if (queueDO.containsTable("QueueDefinition")) {
            Row queueRow = queueDO.getFirstRow("QueueDefinition");
            queueRow.set("CIID", ciId);
            queueDO.updateRow(queueRow);
        }
        // begin, add and commit run in that order; an exception from add leaves the transaction
        // open for the caller, whose catch blocks call rollback.
        ResourcesUtil.getInstance().getUserTransaction().begin();
        addQDO = ResourcesUtil.getInstance().add(queueDO);
        ResourcesUtil.getInstance().getUserTransaction().commit();

        // After commit, a group with no concrete site is looked up again by name and copied to the
        // sites that refer to default settings.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            if ((siteId == null) || ("null".equals(siteId)) || ("-1".equals(siteId))) {
                Criteria crit1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), addQDO.getFirstValue("QueueDefinition", "QUEUENAME"), QueryConstants.EQUAL);
                DataObject dob = AdminOperationalUtil.getInstance().getQueueDefintionDO(null, crit1);
                AdminOperationalUtil.getInstance().addConfigToReferedSites(dob, "Queue", crit1);//add this Support Group to other sites as per refers
            }
        }

        logger.exiting("QueueDefAction", "addQInfo", addQDO);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Group", "Support Group : " + name + " is added by technician " + ServiceDeskUtil.getInstance().getLoggedInUserName(request), "", 2, 1);
        return addQDO;
    }

    /**
     * Reads a group by queue id into the map that the Ajax edit reply prints, and sets queueName,
     * itemID, ISDELETEDGROUP and queueTechs as request attributes. Keys are only added for tables
     * present in the stored record, so a group without escalation rows lacks notifyReqAdd and the
     * timing keys; once the table is present both category rows are read.
     */
    private HashMap setQInfoInForm(Long qID, HttpServletRequest request) throws Exception {
        HashMap queueHM = new HashMap();
        logger.entering("QueueDefAction", "setQInfoInForm", new Object[]{qID, request});
        DataObject queueDO = AdminOperationalUtil.getInstance().getQDetails(qID);
        logger.log(Level.FINE, "The queue details : {0}", queueDO);
        if (queueDO.containsTable("QueueDefinition")) {
            queueHM.put("itemID", qID.toString());
            queueHM.put("QName", (String) queueDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            queueHM.put("QDescription", (String) queueDO.getFirstValue("QueueDefinition", "QUEUEDESCRIPTION"));
            queueHM.put("SITEID", (Long) queueDO.getFirstValue("QueueDefinition", "SITEID"));
            queueHM.put("senderName", (String) queueDO.getFirstValue("QueueDefinition", "SENDERNAME"));
            queueHM.put("replyAddress", (String) queueDO.getFirstValue("QueueDefinition", "REPLYADDRESS"));
            request.setAttribute("queueName", (String) queueDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            request.setAttribute("itemID", qID.toString());
            request.setAttribute("ISDELETEDGROUP", (Boolean) queueDO.getFirstValue("QueueDefinition", "ISDELETED"));
        }
        if (queueDO.containsTable("Queue_Technician")) {
            Row qTech;
            String str = null;
            Iterator it = queueDO.getRows("Queue_Technician");
            while (it.hasNext()) {
                qTech = (Row) it.next();
                // Technician ids are joined in row order. Example: rows for 3 and 8 give 3,8,
                // which is also passed to getTechnicians to fetch their names.
                if (str == null) {
                    str = ((Long) qTech.get("TECHNICIANID")).toString();
                } else {
                    str += "," + ((Long) qTech.get("TECHNICIANID")).toString();
                }

            }
            Hashtable hash = ServiceDeskUtil.getInstance().getTechnicians(str);
            queueHM.put("techIDs", str);
            ServiceDeskUtil.getAsArrayList(hash, request, "queueTechs");
        }
        Row notifyAddReqRow;
        Long notifyAddReqEscID = null;
        Long notifyUnpickedReqEscID = null;
        if (queueDO.containsTable("QueueEscalation")) {

            // notifyReqAdd and notifyUnpickedReq are set to on only when their category row has an
            // ESCALATETOID; the timing always comes from the unpicked row.
            notifyAddReqRow = queueDO.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE", QueryConstants.EQUAL));
            notifyAddReqEscID = (Long) notifyAddReqRow.get("ESCALATETOID");
            if (notifyAddReqEscID != null) {
                queueHM.put("notifyReqAdd", "on");

            }
            Row notifyUnpickedReqRow;
            notifyUnpickedReqRow = queueDO.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL));
            notifyUnpickedReqEscID = (Long) notifyUnpickedReqRow.get("ESCALATETOID");
            if (notifyUnpickedReqEscID != null) {
                queueHM.put("notifyUnpickedReq", "on");
            }

            queueHM.put("escalateAfterMinutes", ((Long) notifyUnpickedReqRow.get("ESCAFTERMINUTES")).toString());
            queueHM.put("escalateAfterHours", ((Long) notifyUnpickedReqRow.get("ESCAFTERHOURS")).toString());
            queueHM.put("escalateAfterDays", ((Long) notifyUnpickedReqRow.get("ESCAFTERDAYS")).toString());
        }

        Hashtable hash;
        String names;
        String ids;
        // Recipient ids and quoted names are added only for categories that have an ESCALATETOID
        // and only when EscalateToN rows are loaded.
        if ((notifyUnpickedReqEscID != null) && queueDO.containsTable("EscalateToN")) {

            hash = getNotifyUserNames(queueDO, notifyUnpickedReqEscID);
            names = getTechNamesAsString(hash);
            ids = getTechIdsAsString(hash);
            queueHM.put("notifyUnpickedReqToTechID", ids);
            queueHM.put("notifyUnpickedReqTechList", names);

        }
        if ((notifyAddReqEscID != null) && queueDO.containsTable("EscalateToN")) {

            hash = getNotifyUserNames(queueDO, notifyAddReqEscID);
            names = getTechNamesAsString(hash);
            ids = getTechIdsAsString(hash);
            queueHM.put("notifyAddReqToTechID", ids);
            queueHM.put("notifyAddReqTechList", names);

        }
        if (queueDO.containsTable("Queue_Email")) {
            Row qMail;
            String email = null;
            String emailId = null;
            Iterator iter = queueDO.getRows("Queue_Email");
            while (iter.hasNext()) {
                qMail = (Row) iter.next();
                // Addresses and their QUEUEEMAILID values are joined in the same row order, so the
                // two comma lists stay parallel. Example: two rows give groupEMail with two
                // addresses and groupEMailId with their two ids in matching positions.
                if (email == null) {
                    email = ( (String) qMail.get("EMAIL")).toString();
                    emailId = ( (Long) qMail.get("QUEUEEMAILID")).toString();
                } else {
                    email += "," + ( (String) qMail.get("EMAIL")).toString();
                    emailId += "," + ( (Long) qMail.get("QUEUEEMAILID")).toString();
                }

            }
            queueHM.put("groupEMail", email);
            queueHM.put("groupEMailId", emailId);
        }
        logger.exiting("QueueDefAction", "setQInfoInForm");
        return queueHM;
    }

    /**
     * Maps each recipient user id of one escalation to the FIRST_NAME found in the AaaUser rows of
     * the same DataObject. If that lookup yields null, Hashtable.put throws a
     * NullPointerException.
     */
    public Hashtable getNotifyUserNames(DataObject queueDO, Long escalateToID) throws Exception {
        Hashtable hash = new Hashtable();

        Iterator it = queueDO.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL));
        Row techList;
        Long userID;
        String username;
        while (it.hasNext()) {
            techList = (Row) it.next();
            userID = (Long) techList.get("USERID");
            username = (String) queueDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL));
            hash.put(userID, username);
        }
        return hash;
    }

    /**
     * Wraps each name in double quotes and joins them with commas, in the table's enumeration
     * order rather than insertion order; returns null for an empty table. Example: names Ann and
     * Bo give "Ann","Bo" in some order.
     */
    private String getTechNamesAsString(Hashtable techHash) {
        String technames = null;
        Object id;
        String username;
        if (!(techHash.isEmpty())) {
            Enumeration keys = techHash.keys();

            while (keys.hasMoreElements()) {
                id = keys.nextElement();
                username = (String) techHash.get(id);
                if (technames == null) {
                    technames = "\"" + username + "\"";
                } else {
                    technames += ",\"" + username + "\"";
                }

            }
        }
        return technames;
    }

    /**
     * Joins the Long keys as decimal text with commas, or returns null for an empty table; a key
     * of another type fails the cast.
     */
    private String getTechIdsAsString(Hashtable techHash) {
        String ids = null;
        Long id;
        String techID;
        if (!(techHash.isEmpty())) {
            Enumeration keys = techHash.keys();

            while (keys.hasMoreElements()) {
                id = (Long) keys.nextElement();
                techID = id.toString();
                if (ids == null) {
                    ids = techID;
                } else {
                    ids += "," + techID;
                }

            }
        }
        return ids;
    }

    /*
     * Updates an existing support group from the request parameters.
     */
    private void saveQInfo(HttpServletRequest request) throws Exception {
        // Rewrites an existing group from the Ajax update parameters inside one user transaction:
        // technicians, recipients and emails are deleted from the database and rebuilt, while the
        // definition and escalation rows are updated in place. As in addQInfo, commit happens here
        // and rollback is left to execute's catch blocks; itemID must be a numeric queue id.
        logger.entering("QueueDefForm", "saveQInfo", new Object[]{request});
        String itemID = request.getParameter("itemID");
        logger.log(Level.FINE, "itemID : {0}", itemID);
        String name = request.getParameter("NAME");
        logger.log(Level.FINE, "name : {0}", name);
        String description = request.getParameter("DESCRIPTION");
        logger.log(Level.FINE, "description : {0}", description);
        String[] defaultTech = request.getParameterValues("TECHS");
        logger.log(Level.FINE, "defaultTech : {0}", defaultTech);
        String notifyUnpickedReq = request.getParameter("notifyUnpickedReq");
        logger.log(Level.FINEST, "notifyUnpickedReq : {0}", notifyUnpickedReq);
        String notifyUnpickedReqToTechID = request.getParameter("notifyUnpickedReqToTechID");
        logger.log(Level.FINEST, "notifyUnpickedReqToTechID: {0}", notifyUnpickedReqToTechID);
        String notifyReqAdd = request.getParameter("notifyReqAdd");
        logger.log(Level.FINEST, "notifyReqAdd : {0}", notifyReqAdd);
        String notifyAddReqToTechID = request.getParameter("notifyAddReqToTechID");
        logger.log(Level.FINEST, "notifyAddReqToTechID : {0}", notifyAddReqToTechID);
        String escalateAfterMinutes = request.getParameter("escalateAfterMinutes");
        logger.log(Level.FINEST, "escalateAfterMinutes : {0}", escalateAfterMinutes);
        String escalateAfterHours = request.getParameter("escalateAfterHours");
        logger.log(Level.FINEST, "escalateAfterHours : {0}", escalateAfterHours);
        String escalateAfterDays = request.getParameter("escalateAfterDays");
        logger.log(Level.FINEST, "escalateAfterDays : {0}", escalateAfterDays);
        String siteId = request.getParameter("SITEID");
        logger.log(Level.FINE, "siteId=" + siteId);
        String groupEmail = request.getParameter("groupEMail");
        logger.log(Level.FINE, "groupEmail : {0}", groupEmail);
        String senderName = request.getParameter("senderName");
        logger.log(Level.FINE, "senderName : {0}", senderName);
        String senderMail = request.getParameter("senderMail");
        logger.log(Level.FINE, "senderMail : {0}", senderMail);
        DataObject updatedQDO = null;
        DataObject queueBefUpdateDO = null;
        Criteria crit1 = null;
        Criteria crit2 = null;
        // For a group saved without a concrete site, the stored definition is read before any
        // change so referred sites can be updated from this before-image after commit.
        if ((siteId == null || ("null".equals(siteId))) || ("-1".equals(siteId))) {
            crit1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), itemID, QueryConstants.EQUAL);
            queueBefUpdateDO = AdminOperationalUtil.getInstance().getQueueDefintionDO(null, crit1);
        }
        ResourcesUtil.getInstance().getUserTransaction().begin();
        // Technician links are deleted first and then re-added from the posted TECHS by
        // addTechsToQDO below.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), itemID, QueryConstants.EQUAL));
        DataObject queueDO = AdminOperationalUtil.getInstance().getQDetails(new Long(itemID));
        if (queueDO.containsTable("QueueDefinition")) {
            queueDO.set("QueueDefinition", "QUEUENAME", name);
            queueDO.set("QueueDefinition", "QUEUEDESCRIPTION", description);
            // Same site rule as addQInfo, except that -1 keeps the stored SITEID instead of
            // clearing it. Sender name and reply address are always overwritten, with null when
            // not sent.
            if (!(siteId == null) && !("null".equals(siteId))) {
                if (!("-1".equals(siteId))) {
                    queueDO.set("QueueDefinition", "SITEID", new Long(siteId));
                }
            } else {
                queueDO.set("QueueDefinition", "SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
            }
            queueDO.set("QueueDefinition", "SENDERNAME", senderName);
            queueDO.set("QueueDefinition", "REPLYADDRESS", senderMail);
        }
        Row escMediatorRow, escalateToNRow;
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            queueDO = AdminOperationalUtil.getInstance().addTechsToQDO(queueDO, new Long(itemID), defaultTech);
            if (queueDO.containsTable("QueueEscalation")) {

                // The old mediator and recipient rows of each category are deleted in the database
                // before new ones are built, so recipients are always replaced as a whole.
                Row unpickNotifyRow = queueDO.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL));
                Long unpickNotifyEscToID = (Long) unpickNotifyRow.get("ESCALATETOID");
                if (unpickNotifyEscToID != null) {
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), unpickNotifyEscToID, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), unpickNotifyEscToID, QueryConstants.EQUAL));
                }

                // When turned on, a new mediator row gives a fresh ESCALATETOID and the posted
                // timing is applied; when turned off, the three timing columns are reset to zero.
                if (notifyUnpickedReq != null) {
                    escMediatorRow = new Row("EscalateToMediator");
                    queueDO.addRow(escMediatorRow);
                    unpickNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    if (!(escalateAfterDays == null) && !(escalateAfterDays.equals(""))) {
                        unpickNotifyRow.set("ESCAFTERDAYS", new Long(escalateAfterDays));
                    }
                    if (!(escalateAfterHours == null) && !(escalateAfterHours.equals(""))) {
                        unpickNotifyRow.set("ESCAFTERHOURS", new Long(escalateAfterHours));
                    }
                    if (!(escalateAfterMinutes == null) && !(escalateAfterMinutes.equals(""))) {
                        unpickNotifyRow.set("ESCAFTERMINUTES", new Long(escalateAfterMinutes));
                    }
                    logger.log(Level.FINE, " notifyUnpickedReq " + notifyUnpickedReq);
                    Vector notifyList = new Vector();
                    if ((notifyUnpickedReqToTechID != null) && !(notifyUnpickedReqToTechID.trim().equals(""))) {
                        notifyList = StringUtil.getInstance().makeVector(notifyUnpickedReqToTechID, ",");
                    }
                    if (notifyList.size() > 0) {
                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.FINE, " USER_ID " + notifyList.get(j));
                            escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                            queueDO.addRow(escalateToNRow);
                        }
                        logger.log(Level.FINE, " escalateToNRow ---> queueDO" + queueDO);
                    }
                } else {
                    unpickNotifyRow.set("ESCAFTERDAYS", new Long(0));
                    unpickNotifyRow.set("ESCAFTERHOURS", new Long(0));
                    unpickNotifyRow.set("ESCAFTERMINUTES", new Long(0));
                }

                // The category rows are updated in queueDO and written by the update call at the
                // end.
                queueDO.updateRow(unpickNotifyRow);
                Row addReqNotifyRow = queueDO.getRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE", QueryConstants.EQUAL));

                Long addReqNotifyEscToID = (Long) addReqNotifyRow.get("ESCALATETOID");
                if (addReqNotifyEscToID != null) {
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), addReqNotifyEscToID, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), addReqNotifyEscToID, QueryConstants.EQUAL));

                }

                if (notifyReqAdd != null) {
                    escMediatorRow = new Row("EscalateToMediator");
                    queueDO.addRow(escMediatorRow);
                    addReqNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    Vector notifyList = new Vector();
                    if ((notifyAddReqToTechID != null) && !(notifyAddReqToTechID.trim().equals(""))) {
                        notifyList = StringUtil.getInstance().makeVector(notifyAddReqToTechID, ",");
                    }
                    if (notifyList.size() > 0) {
                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.FINE, " USER_ID " + notifyList.get(j));
                            escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                            queueDO.addRow(escalateToNRow);
                        }
                        logger.log(Level.FINE, " escalateToNRow ---> queueDO" + queueDO);
                    }
                }
                queueDO.updateRow(addReqNotifyRow);
            }
            Row tempQueueMailRow = null;
            // Existing addresses are deleted by QUEUEID and the posted list is added back whole;
            // an empty groupEMail leaves the group with none.
            if (queueDO.containsTable("Queue_Email")) {
                tempQueueMailRow = queueDO.getRow("Queue_Email", new Criteria(new Column("Queue_Email", "QUEUEID"), itemID, QueryConstants.EQUAL));
                Long grpId = (Long) tempQueueMailRow.get("QUEUEID");
                if (grpId != null) {
                    ResourcesUtil.getInstance().delete(new Criteria(new Column("Queue_Email", "QUEUEID"), grpId, QueryConstants.EQUAL));
                }

            }

            Row queueMailRow;
            Vector groupMail = new Vector();
            if ((groupEmail != null) && !(groupEmail.trim().equals(""))) {
                groupMail = StringUtil.getInstance().makeVector(groupEmail, ",");
            }
            if (groupMail.size() > 0) {

                for (int k = 0; k < groupMail.size(); k++) {
                    queueMailRow = new Row("Queue_Email");
                    queueMailRow.set("EMAIL", (String) groupMail.get(k));
                    queueMailRow.set("QUEUEID", new Long(itemID));
                    queueDO.addRow(queueMailRow);
                    logger.log(Level.FINE, " queueMailRow --->" + queueMailRow);

                }

            }
        }
        // The name clash check for groups without a site excludes the group's own row through the
        // QUEUEID inequality, so saving without renaming passes.
        if (queueDO.getValue("QueueDefinition", "SITEID", null) == null) {
            Criteria nullDup = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
            nullDup = nullDup.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueDO.getValue("QueueDefinition", "QUEUENAME", null), QueryConstants.EQUAL));
            nullDup = nullDup.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueDO.getValue("QueueDefinition", "QUEUEID", null), QueryConstants.NOT_EQUAL));
            if ((DataAccessUtil.getInstance().get("QueueDefinition", nullDup)).containsTable("QueueDefinition")) {
                throw (new DataAccessException("Duplicate entry for key"));
            }
        }
        HashMap otherDetails = new HashMap();
        // CI data is saved before the group update and the commit.
        CMDBUtil.getInstance().saveCIInfo(request, otherDetails);

        updatedQDO = ResourcesUtil.getInstance().update(queueDO);
        ResourcesUtil.getInstance().getUserTransaction().commit();

        // After commit, when the stored group had no site, referred sites are updated with both
        // the id criterion and the old name criterion.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            if (!(queueBefUpdateDO == null) && queueBefUpdateDO.getValue("QueueDefinition", "SITEID", null) == null) {
                crit2 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueBefUpdateDO.getFirstValue("QueueDefinition", "QUEUENAME"), QueryConstants.EQUAL);
                AdminOperationalUtil.getInstance().updateReferredSitesSettings(queueBefUpdateDO, "Queue", crit1, crit2, null);
            }
        }

        logger.exiting("QueueDefAction", "addQInfo", updatedQDO);

    }

    /**
     * Form-bean variant used by editCI: copies the stored definition into the form, splits the
     * site's technicians into selected and available lists, and loads up to 100 role associations
     * of the group sorted by role name. The returned map stays empty; callers read the form and
     * request attributes.
     */
    private HashMap setQInfoInForm(Long qID, QueueDefForm userForm, HttpServletRequest request) throws Exception {
        HashMap queueHM = new HashMap();
        logger.entering("QueueDefAction", "setQInfoInForm", new Object[]{qID});
        DataObject queueDO = AdminOperationalUtil.getInstance().getQDetails(qID);
        logger.log(Level.FINE, "The queue details : {0}", queueDO);
        if (queueDO.containsTable("QueueDefinition")) {
            userForm.setGroupId(qID.toString());
            userForm.setQueueName((String) queueDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            // With CMDB disabled the CI name shown on the form is the group name.
            if(!CMDBUtil.getInstance().isCMDBEnabled(request)){
                userForm.setCiName((String) queueDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            }
            userForm.setDescription((String) queueDO.getFirstValue("QueueDefinition", "QUEUEDESCRIPTION"));
            // Concatenation turns a null SITEID into the text null, which the site checks in
            // execute and validateSelectedTechnicians treat as no site.
            userForm.setQueueSITEID((queueDO.getFirstValue("QueueDefinition", "SITEID")) + "");
            userForm.setSenderName((String) queueDO.getFirstValue("QueueDefinition", "SENDERNAME"));
            userForm.setSenderEMail((String) queueDO.getFirstValue("QueueDefinition", "REPLYADDRESS"));
            userForm.setIsDeleted(String.valueOf(queueDO.getFirstValue("QueueDefinition", "ISDELETED")));
            request.setAttribute("ISDELETEDGROUP", (Boolean) queueDO.getFirstValue("QueueDefinition", "ISDELETED"));

        }

        if (queueDO.containsTable("Queue_Technician")) {

            Iterator qTechItr = queueDO.getRows("Queue_Technician");
            TreeMap seltechList = new TreeMap();
            TreeMap avaitechList = new TreeMap();
            Row techRow;
            Long techValue;
            Hashtable techList = ServiceDeskUtil.getInstance().getAllTechnician((Long) queueDO.getFirstValue("QueueDefinition", "SITEID"));
            Set techSet = techList.keySet();
            Iterator avaiTechItr = techSet.iterator();
            Long avaiTechId;
            while (qTechItr.hasNext()) {
                techRow = (Row) qTechItr.next();
                techValue = (Long) techRow.get("TECHNICIANID");
                // A stored technician that is not in the site's technician list is left out of
                // selTechList, and the available list excludes every selected technician. Example:
                // site technicians 1, 2 and 3 with stored 2 and 5 give selected 2 and available 1
                // and 3.
                if (techList.containsKey(techValue)) {
                    seltechList.put(techValue, techList.get(techValue));
                }
            }
            if (seltechList.size() > 0) {
                ServiceDeskUtil.getAsArrayList(seltechList, request, "selTechList");
            }
            while (avaiTechItr.hasNext()) {
                avaiTechId = (Long) (avaiTechItr.next());
                if (!seltechList.containsKey(avaiTechId)) {
                    avaitechList.put(avaiTechId, techList.get(avaiTechId));
                }
            }
            ServiceDeskUtil.getAsArrayList(avaitechList, request, "avaiTechList");
        }
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            logger.log(Level.FINE, "setting orgRole info in form.");
            JSONObject ipJson = new JSONObject();
            JSONObject jsonSearchParams = new JSONObject();
            JSONObject search_criteria = new JSONObject();
            search_criteria.put("field", "support_group.id");
            search_criteria.put("condition", "is");
            // The search matches associations by the group id just set on the form.
            search_criteria.put("value", userForm.getGroupId());

            JSONObject list_info = new JSONObject();
            list_info.put("row_count", 100);
            list_info.put("start_index", 0);
            list_info.put("search_criteria", search_criteria);
            list_info.put("sort_field", "group_role.name");
            ipJson.put("list_info", list_info);
            JSONArray associationArray = SDPAPIUtil.getJSONArrayForEntity("support_group_role_association", list_info, null, true, false);
            // A null result still leaves an empty JSON array in the form and the request.
            if(associationArray != null){
                userForm.setRoleDetails(associationArray.toString());
                request.setAttribute("roleDetails", associationArray);
            }else{
                userForm.setRoleDetails("[]");
                request.setAttribute("roleDetails", new JSONArray());
            }
        }
        logger.exiting("QueueDefAction", "setQInfoInForm");
        return queueHM;
    }

    /**
     * Returns dataDo unchanged; execute relies on getting back what handleAddCI produced.
     */
    public DataObject addQueueDetails(DataObject dataDo, QueueDefForm userForm) {
        return dataDo;
    }

    /**
     * Overload called for the per-site copies in the default-settings add; it also returns its
     * input unchanged.
     */
    public DataObject addQueueDetails(DataObject dataDo, QueueDefForm userForm,boolean addEmailInDB) {
        return dataDo;
    }
    /**
     * Fills the form's notification and email fields for editCI. Each CATEGORIES entry yields a
     * comma list of technicians_ plus user id, or null when that category has no ESCALATETOID;
     * indexes 0, 1 and 2 are read as unpicked, added and edited request recipients, so CATEGORIES
     * must hold at least three entries in that order. Example: users 4 and 9 give
     * technicians_4,technicians_9 and switch that checkbox on.
     */
    public void getGroupDetails(Long queueId,QueueDefForm userForm){
        DataObject groupDO = AdminOperationalUtil.getInstance().getQDetails(queueId);
        String[] recipients = new String[AdminOperationalUtil.CATEGORIES.length];
        for (int i = 0; i < recipients.length; i++) {
            Object escalateToId = groupDO.getValue("QueueEscalation", "ESCALATETOID", new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), AdminOperationalUtil.CATEGORIES[i], QueryConstants.EQUAL));
            if (escalateToId != null) {
                List<String> ids = new ArrayList<String>();
                Iterator it = groupDO.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL));
                while (it.hasNext()) {
                    ids.add("technicians_" + ((Row) it.next()).get("USERID"));
                }
                recipients[i] = String.join(",", ids);
            }
        }
        userForm.setNotifyUnpickedReq(recipients[0] == null ? null : "on");
        userForm.setNotifyUnpickedReqToTechID(recipients[0]);
        userForm.setNotifyReqAdd(recipients[1] == null ? null : "on");
        userForm.setNotifyAddReqToTechID(recipients[1]);
        userForm.setNotifyReqEdit(recipients[2] == null ? null : "on");
        userForm.setNotifyEditReqToTechID(recipients[2]);
        Criteria unpicked = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL);
        // String.valueOf turns absent timing into the text null.
        userForm.setEscalateAfterDays(String.valueOf(groupDO.getValue("QueueEscalation", "ESCAFTERDAYS", unpicked)));
        userForm.setEscalateAfterHours(String.valueOf(groupDO.getValue("QueueEscalation", "ESCAFTERHOURS", unpicked)));
        userForm.setEscalateAfterMinutes(String.valueOf(groupDO.getValue("QueueEscalation", "ESCAFTERMINUTES", unpicked)));
        List<String> mails = new ArrayList<String>();
        Iterator it = groupDO.getRows("Queue_Email");
        while (it.hasNext()) {
            mails.add((String) ((Row) it.next()).get("EMAIL"));
        }
        // Addresses are joined with commas; no rows give an empty string.
        userForm.setGroupEMail(String.join(",", mails));
    }

    /**
     * SDAdmin may act on any group, including one without a site; SDSiteAdmin only on a non-null
     * site found in their cached site mapping. Anyone else, a null site for a site admin, or any
     * exception gives false.
     */
    public boolean checkAccessForSupportGroup(Long siteId) {

        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                return true;
            } else if (siteId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Vector availableSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId);
                return availableSites.contains(siteId);
            } else if (siteId != null) {
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurs while checking user access permission for support group with siteid : {0} ..##  {1}", new Object[]{siteId, ex});
        }
        return false;
    }

    /**
     * Keeps only selected technicians that belong to the form's site and adds one warning if any
     * were dropped, then filters each enabled notification list against the kept ids, switching a
     * notification off when nothing is left. Example: site technicians 1 and 2 with selection 1
     * and 3 keep 1 and warn once, and technicians_1,technicians_3,grouproles_5 becomes
     * technicians_1,grouproles_5. Every selected id must parse as a Long.
     */
    public void validateSelectedTechnicians(QueueDefForm userForm, HttpServletRequest request) throws Exception {
        String siteIdStr = userForm.getQueueSITEID();
        Long siteId = null;
        // An empty site id or the text null means technicians of a null site.
        if (siteIdStr != null && !siteIdStr.equals("") && !siteIdStr.equals("null")) {
            siteId = new Long(siteIdStr);
        }
        Hashtable siteTechs = ServiceDeskUtil.getInstance().getAllTechnician(siteId); //No I18N
        String[] selectedTechs = userForm.getQueueTechnicians();
        ArrayList<String> valid = new ArrayList<String>();
        // Stays true until the first dropped technician, so the warning is added at most once.
        Boolean isSiteTech = true;
        for (int i = 0; i < selectedTechs.length; i++) {
            Long techId = new Long(selectedTechs[i]);
            if (siteTechs.containsKey(techId)) {
                valid.add(selectedTechs[i]);
            } else if (isSiteTech) {
                isSiteTech = false;
            }
        }
        String validTechs[] = new String[valid.size()];
        valid.toArray(validTechs);
        userForm.setQueueTechnicians(validTechs);
        if (!isSiteTech) {
            ServiceDeskUtil.addWarningMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.removednonsitetechs")); //No I18N
        }

        String NotifyReqAddCheck = userForm.getNotifyReqAdd();
        if (NotifyReqAddCheck != null) {
            String validAddReq = userForm.getNotifyAddReqToTechID();
            validAddReq = validateNotifyTechs(validAddReq, valid);
            if (!validAddReq.equals("")) {
                userForm.setNotifyAddReqToTechID(validAddReq);
            } else {
                userForm.setNotifyReqAdd(null);
            }
        }
        String NotifyReqEditCheck = userForm.getNotifyReqEdit();
        if (NotifyReqEditCheck != null) {
            String validEditReq = userForm.getNotifyEditReqToTechID();
            validEditReq = validateNotifyTechs(validEditReq, valid);
            if (!validEditReq.equals("")) {
                userForm.setNotifyEditReqToTechID(validEditReq);
            } else {
                userForm.setNotifyReqEdit(null);
            }
        }
        String NotifyUnpickedReqCheck = userForm.getNotifyUnpickedReq();
        if (NotifyUnpickedReqCheck != null) {
            String validUnpickReq = userForm.getNotifyUnpickedReqToTechID();
            validUnpickReq = validateNotifyTechs(validUnpickReq, valid);
            if (!validUnpickReq.equals("")) {
                userForm.setNotifyUnpickedReqToTechID(validUnpickReq);
            } else {
                userForm.setNotifyUnpickedReq(null);
            }
        }

    }

    /**
     * Keeps technicians_ entries whose second underscore-separated part is among validTechs, keeps
     * every grouproles_ entry as it stands and drops anything else, returning the empty string
     * when nothing is kept. validReq must not be null.
     */
    public String validateNotifyTechs(String validReq, ArrayList<String> validTechs) throws Exception {
        String reqs[] = validReq.split(",");
        validReq = "";
        for (int i = 0; i < reqs.length; i++) {
            if (reqs[i].startsWith("technicians_")) {
                String tech = reqs[i].split("_")[1];
                if (validTechs.contains(tech)) {
                    if (validReq.equals("")) {
                        validReq = reqs[i];
                    } else {
                        validReq += "," + reqs[i];
                    }
                }
            }else if (reqs[i].startsWith("grouproles_")) {
                if (validReq.equals("")) {
                        validReq = reqs[i];
                    } else {
                        validReq += "," + reqs[i];
                }
            }
        }
        return validReq;
    }

    /**
     * Filters the form's role details, a JSON object with a grouproles array, against the group's
     * technicians and sends the result as role_associations to updateAdminEntity for the given
     * queue. Entries without a user are dropped, and nothing is sent when the form has no role
     * details or the build is an asset build. Example: technicians 4 and 9 with entries for users
     * 4 and 7 keep only the entry for 4.
     */
    public void associateUsersToGroupRoles(QueueDefForm f, Long queueID) throws Exception{
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            logger.log(Level.FINE, "updating orgRoles");
            String roleObj = f.getRoleDetails();
            // Converted once so each association's user id can be compared with Long.equals
            // against every technician.
            Long[] queueTechs = RoleUtils.getInstance().getLongArray(f.getQueueTechnicians());
            if(roleObj != null){
                JSONObject roleJson = new JSONObject(roleObj);
                JSONArray inputArr = roleJson.getJSONArray("grouproles");

                JSONArray updatedRoleDetailsJSON = new JSONArray();
                //Keep only the associations whose user is still a technician of the group.
                for(int i=0; i<inputArr.length(); i++){
                    JSONObject assocObjt = inputArr.getJSONObject(i);
                    if(assocObjt.has("user")){
                        Long userID = assocObjt.getJSONObject("user").getLong("id");
                        for(int j=0; j<queueTechs.length; j++){
                            if(queueTechs[j].equals(userID)){
                                updatedRoleDetailsJSON.put(assocObjt);
                                break;
                            }
                        }
                    }
                }
                JSONObject supportGroupJson = new JSONObject();
                supportGroupJson.put("role_associations", updatedRoleDetailsJSON);
                RoleUtils.getInstance().updateAdminEntity("support_group", queueID.longValue(), supportGroupJson);
            }
        }
    }
}
