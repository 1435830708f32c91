/*
 * Holds one submission of the support-group form as plain Java properties. Struts fills each
 * property through the setter whose name matches a request parameter, and the action reads it back
 * through the getter. Every value except the technician array and the CI data map stays a raw
 * String. Nothing here parses, checks or defaults a value, so an absent parameter reads back as
 * null.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.HashMap;

import org.apache.struts.action.ActionForm;

/**
 * The support-group form: the group's CI (id, name, site, attribute values), its name, description, site,
 * sender, e-mails, technicians, notifications (recipients as "technicians_<id>" tokens), escalation time, role
 * associations (JSON) and the button pressed.
 */
public class QueueDefForm extends ActionForm {
    /**
     * The CI fields are kept apart from the group's own id, name and site.
     */
    private String ciId;
    private String ciName;
    private String ciSite;
    /**
     * The class does nothing to keep queueID and groupId consistent with each other.
     */
    private String queueID;
    private String groupId;
    private String queueName;
    private String description;
    private String queueSITEID;
    private String senderName;
    private String senderEMail;
    private String groupEMail;
    /**
     * Kept as text, not a boolean, so the reader decides which strings count as deleted.
     */
    private String isDeleted;
    /**
     * Holds every value of a repeated parameter in submitted order. It stays null when none was
     * sent.
     */
    private String[] queueTechnicians;
    /**
     * Each notify flag is followed by its recipients field. The class only stores the pair and
     * never checks it, so a flag can arrive without recipients or the reverse.
     */
    private String notifyReqAdd;
    private String notifyAddReqToTechID;
    private String notifyReqEdit;
    private String notifyEditReqToTechID;
    private String notifyUnpickedReq;
    private String notifyUnpickedReqToTechID;
    /**
     * The escalation time comes as three separate strings. No total is computed here, so a caller
     * must parse each part and deal with null or non-numeric text.
     */
    private String escalateAfterDays;
    private String escalateAfterHours;
    private String escalateAfterMinutes;
    /**
     * Stored as raw JSON text; nothing here parses or checks it.
     */
    private String roleDetails;
    /**
     * An HTML form sends only the clicked submit button's name. The other button field is
     * therefore left null, which tells add from save.
     */
    private String addButton;
    private String saveButton;
    /**
     * A raw HashMap, so this class puts no limit on its keys or values.
     */
    private HashMap allCIDataHash;

    public String getCiId() {
        return ciId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiName() {
        return ciName;
    }

    public void setCiName(String ciName) {
        this.ciName = ciName;
    }

    public String getCiSite() {
        return ciSite;
    }

    public void setCiSite(String ciSite) {
        this.ciSite = ciSite;
    }

    public String getQueueID() {
        return queueID;
    }

    public void setQueueID(String queueID) {
        this.queueID = queueID;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQueueSITEID() {
        return queueSITEID;
    }

    public void setQueueSITEID(String queueSITEID) {
        this.queueSITEID = queueSITEID;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderEMail() {
        return senderEMail;
    }

    public void setSenderEMail(String senderEMail) {
        this.senderEMail = senderEMail;
    }

    public String getGroupEMail() {
        return groupEMail;
    }

    public void setGroupEMail(String groupEMail) {
        this.groupEMail = groupEMail;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Returns the stored array itself, so a caller that changes an element also changes the form's
     * state.
     */
    public String[] getQueueTechnicians() {
        return queueTechnicians;
    }

    /**
     * Keeps the caller's array reference rather than a copy.
     */
    public void setQueueTechnicians(String[] queueTechnicians) {
        this.queueTechnicians = queueTechnicians;
    }

    public String getNotifyReqAdd() {
        return notifyReqAdd;
    }

    public void setNotifyReqAdd(String notifyReqAdd) {
        this.notifyReqAdd = notifyReqAdd;
    }

    public String getNotifyAddReqToTechID() {
        return notifyAddReqToTechID;
    }

    public void setNotifyAddReqToTechID(String notifyAddReqToTechID) {
        this.notifyAddReqToTechID = notifyAddReqToTechID;
    }

    public String getNotifyReqEdit() {
        return notifyReqEdit;
    }

    public void setNotifyReqEdit(String notifyReqEdit) {
        this.notifyReqEdit = notifyReqEdit;
    }

    public String getNotifyEditReqToTechID() {
        return notifyEditReqToTechID;
    }

    public void setNotifyEditReqToTechID(String notifyEditReqToTechID) {
        this.notifyEditReqToTechID = notifyEditReqToTechID;
    }

    public String getNotifyUnpickedReq() {
        return notifyUnpickedReq;
    }

    public void setNotifyUnpickedReq(String notifyUnpickedReq) {
        this.notifyUnpickedReq = notifyUnpickedReq;
    }

    public String getNotifyUnpickedReqToTechID() {
        return notifyUnpickedReqToTechID;
    }

    public void setNotifyUnpickedReqToTechID(String notifyUnpickedReqToTechID) {
        this.notifyUnpickedReqToTechID = notifyUnpickedReqToTechID;
    }

    public String getEscalateAfterDays() {
        return escalateAfterDays;
    }

    public void setEscalateAfterDays(String escalateAfterDays) {
        this.escalateAfterDays = escalateAfterDays;
    }

    public String getEscalateAfterHours() {
        return escalateAfterHours;
    }

    public void setEscalateAfterHours(String escalateAfterHours) {
        this.escalateAfterHours = escalateAfterHours;
    }

    public String getEscalateAfterMinutes() {
        return escalateAfterMinutes;
    }

    public void setEscalateAfterMinutes(String escalateAfterMinutes) {
        this.escalateAfterMinutes = escalateAfterMinutes;
    }

    public String getRoleDetails() {
        return roleDetails;
    }

    public void setRoleDetails(String roleDetails) {
        this.roleDetails = roleDetails;
    }

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getSaveButton() {
        return saveButton;
    }

    public void setSaveButton(String saveButton) {
        this.saveButton = saveButton;
    }

    /**
     * Hands out the live map, so any change a caller makes shows in the form.
     */
    public HashMap getAllCIDataHash() {
        return allCIDataHash;
    }

    public void setAllCIDataHash(HashMap allCIDataHash) {
        this.allCIDataHash = allCIDataHash;
    }
}
