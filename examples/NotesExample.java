/*
 * Builds a note-add request whose HTML description mentions users 2, 1, 5 and 4 and also holds a
 * Requester placeholder that refers to user 2. NotesAPIUtil for the request module parses those
 * mentions into the transient object taken from the same APIRequest. The note is then stored as
 * user 1 and its new id written into the bean. Next the mention notifications are sent and the
 * stored REQTECH notifications and technician 1's unread notices are read. Finally the stored text
 * is reloaded and rendered with current names. Parsing has to happen before the add, and the id
 * before the notifications.
 */
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Technician 1 adds a note on request 1 that mentions users and the Requester placeholder: the mentions are
 * parsed, the note stored, the mention mail sent (to the SMTP server of the Mail settings) and the note
 * rendered with current names.
 */
public class NotesExample {
    public static void main(String[] args) throws Exception {
        // Some ids appear twice in different roles. Id 1 is the user mention @Tom and also the
        // placeholder's mention value. Id 2 is the user mention @Rita and also the placeholder's
        // ref-user. The printed mention list therefore shows how such repeats are counted. Tom,
        // user 1, is also the note's author.
        String html = "<p>Hi <span mention=\"2\" mention-type=\"user\">@Rita</span>, <span mention=\"1\" mention-type=\"user\">@Tom</span>"
                + " and <span mention=\"5\" mention-type=\"user\">@Nora</span>: <span mention=\"4\" mention-type=\"user\">@Ivan</span> ordered toner for"
                + " <span mention=\"1\" mention-type=\"placeholder\" ref-user=\"2\">@$Requester</span>.</p>";
        Entity noteEntity = Entity.getByName("note");
        JSONObject input = new JSONObject().put("description", html).put("request", new JSONObject().put("id", "1"))
                .put("added_by", new JSONObject().put("id", "1")).put("added_time", System.currentTimeMillis());
        APIRequest apiRequest = new APIRequest(noteEntity, EntityOperation.ADD, null, new InputData(noteEntity, input, null));
        NotesBean bean = (NotesBean) apiRequest.inputData.getCurrentBeanObject();
        NotesTransientObject mentions = NotesAPIUtil.getNotesTransientObjFromAPIRequest(apiRequest);

        NotesAPIUtil notesUtil = NotesAPIUtil.getInstance("request");
        notesUtil.parseAndSetMentionsInTransientObject(bean, mentions, new HashMap<>(), "request");
        System.out.println("Mentioned users: " + mentions.getMentions() + ", mail to: " + mentions.getMentionsMailAddresses());

        APIRequest added = SDPAPIUtil.invokeAddAPI("note", null, bean.getJSON(), 1L, false, false, true, false, null, false, Boolean.FALSE);
        // Reads note.id from the add result. org.json throws if either key is missing, so a failed
        // add stops the run here.
        String noteId = added.er.getResultJSON(EntityOperation.ADD).getJSONObject("note").getString("id");
        // Written back so that the mention notifications sent next get a bean carrying the stored
        // note's id.
        bean.getJSON().put("id", noteId);
        System.out.println("Stored note: " + bean.getDescription());

        notesUtil.sendMentionNotifications(bean, mentions, "request", 1L, noteEntity);
        // This matches every REQTECH notification, not only this note's, and only the first one
        // found is printed.
        DataObject sent = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQTECH", QueryConstants.EQUAL));
        System.out.println("Mention notification stored: " + sent.getFirstRow("Notification"));
        System.out.println("Unread notices of technician 1: " + NotificationOperationHandler.getInstance().getUnreadNotifications(1L));

        // Renders the text as read back from Notes rather than the HTML that was sent in.
        String stored = (String) NotesAPIUtil.getNotesDO(new Long[] {Long.valueOf(noteId)}, noteEntity).getFirstValue("Notes", "NOTESTEXT");
        System.out.println("Rendered note: " + notesUtil.parseAndValidateUserMentions(stored));
    }
}
