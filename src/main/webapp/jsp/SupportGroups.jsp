<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.calvodex.servicedesk.security.XSSEncoder,com.adventnet.servicedesk.setup.form.QueueDefForm,com.adventnet.servicedesk.cmdb.util.CMDBUtil" %>
<%!
    private static String h(Object value) {
        return value == null ? "" : XSSEncoder.getInstance().encodeHTML(value.toString());
    }
%>
<%
    QueueDefForm form = (QueueDefForm) request.getAttribute("QueueDefForm");
    boolean editing = form != null && form.getGroupId() != null;
    String[] messageKinds = {"successMessages", "failureMessages", "warningMessages"};
%>
<!DOCTYPE html>
<html>
<head><title>Support Groups</title></head>
<body>
<p id="tab">Tab: <%= h(request.getAttribute("tabName")) %></p>
<h1>Support Groups &ndash; <span id="siteName"><%= h(request.getAttribute("siteName")) %></span></h1>
<% for (String kind : messageKinds) {
       List messages = (List) request.getAttribute(kind);
       if (messages != null) {
           for (Object message : messages) { %>
<p class="<%= kind %>"><%= h(message) %></p>
<%         }
       }
   } %>

<h2>Technicians</h2>
<% for (String list : new String[] {"avaiTechList", "selTechList", "queueTechs"}) {
       List technicians = (List) request.getAttribute(list);
       if (technicians != null) { %>
<ul id="<%= list %>">
<%         for (Object entry : technicians) {
               Object[] technician = (Object[]) entry; %>
  <li data-id="<%= h(technician[0]) %>"><%= h(technician[1]) %></li>
<%         } %>
</ul>
<%     }
   } %>

<form method="post" action="QueueDef.do">
<%  Vector ciInfo = (Vector) request.getAttribute("CIInfoProp");
    if (ciInfo != null) {
        Vector properties = (Vector) ciInfo.get(0);
        Vector names = (Vector) properties.get(0);
        Vector fields = (Vector) properties.get(3);
        Vector values = (Vector) properties.get(5);
        Map pickLists = (Map) properties.get(6);
        for (int i = 0; i < names.size(); i++) {
            Object pickList = pickLists.get(names.get(i)); %>
  <label><%= h(names.get(i)) %>
<%          if (pickList instanceof Map) { %>
    <select name="<%= h(fields.get(i)) %>"><option value="null"></option>
<%              for (Object site : ((Map) pickList).entrySet()) {
                    Map.Entry option = (Map.Entry) site; %>
      <option value="<%= h(option.getKey()) %>"<%= String.valueOf(option.getKey()).equals(String.valueOf(values.get(i))) ? " selected" : "" %>><%= h(option.getValue()) %></option>
<%              } %>
    </select>
<%          } else { %>
    <input name="<%= h(fields.get(i)) %>" value="<%= h(values.get(i)) %>">
<%          } %>
  </label><br>
<%      }
    } %>
  <label>Site of the group <input name="queueSITEID" value="<%= editing ? h(form.getQueueSITEID()) : h(request.getParameter("siteId")) %>"></label><br>
  <label>Technicians <select multiple name="queueTechnicians">
<% for (String list : new String[] {"selTechList", "avaiTechList"}) {
       List technicians = (List) request.getAttribute(list);
       for (Object entry : technicians == null ? new ArrayList() : technicians) {
           Object[] technician = (Object[]) entry; %>
    <option value="<%= h(technician[0]) %>"<%= "selTechList".equals(list) ? " selected" : "" %>><%= h(technician[1]) %></option>
<%     }
   } %>
  </select></label><br>
  <label><input type="checkbox" name="notifyReqAdd"<%= editing && form.getNotifyReqAdd() != null ? " checked" : "" %>> Notify when a request is added to</label> <input name="notifyAddReqToTechID" value="<%= editing ? h(form.getNotifyAddReqToTechID()) : "" %>"><br>
  <label><input type="checkbox" name="notifyReqEdit"<%= editing && form.getNotifyReqEdit() != null ? " checked" : "" %>> Notify when a request is edited to</label> <input name="notifyEditReqToTechID" value="<%= editing ? h(form.getNotifyEditReqToTechID()) : "" %>"><br>
  <label><input type="checkbox" name="notifyUnpickedReq"<%= editing && form.getNotifyUnpickedReq() != null ? " checked" : "" %>> Notify when a request is not picked up to</label> <input name="notifyUnpickedReqToTechID" value="<%= editing ? h(form.getNotifyUnpickedReqToTechID()) : "" %>">
  after <input name="escalateAfterDays" size="2" value="<%= editing ? h(form.getEscalateAfterDays()) : "" %>"> days <input name="escalateAfterHours" size="2" value="<%= editing ? h(form.getEscalateAfterHours()) : "" %>"> hours <input name="escalateAfterMinutes" size="2" value="<%= editing ? h(form.getEscalateAfterMinutes()) : "" %>"> minutes<br>
  <label>Group e-mails <input name="groupEMail" value="<%= editing ? h(form.getGroupEMail()) : "" %>"></label><br>
  <label>Sender name <input name="senderName" value="<%= editing ? h(form.getSenderName()) : "" %>"></label>
  <label>Sender e-mail <input name="senderEMail" value="<%= editing ? h(form.getSenderEMail()) : "" %>"></label><br>
<% if (editing) { %>
  <input type="hidden" name="roleDetails" value="<%= h("{\"grouproles\":" + form.getRoleDetails() + "}") %>">
  <p id="group">Editing <span id="queueName"><%= h(form.getQueueName()) %></span> (deleted: <%= h(form.getIsDeleted()) %>)</p>
  <input type="hidden" name="queueID" value="<%= h(form.getGroupId()) %>">
  <input type="hidden" name="ciId" value="<%= h(CMDBUtil.getInstance().getCIIDForSupportGroup(Long.valueOf(form.getGroupId()))) %>">
  <input type="submit" name="saveButton" value="Save">
<% } else { %>
  <input type="submit" name="addButton" value="Add">
<% } %>
</form>
</body>
</html>
