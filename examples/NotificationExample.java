/*
 * Adds two notifications on request 1 as technician 1: a public E-Mail one and a private SMS one.
 * It then prints the messages the SMS gateway recorded and lists and reads notifications as
 * technician 1 and as requester 2. print both shows each call's status and result and returns the
 * notification id the later single-record reads need, so the adds must come first.
 */
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.smsgateway.SMSGateway;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds an e-mail notification (sent to the SMTP server of the Mail settings) and a private SMS notification
 * on request 1, then lists and reads them as technician 1 and as requester 2.
 */
public class NotificationExample {
    /**
     * These ids are passed as the acting user to every add and list call.
     */
    private static final Long TECHNICIAN = 1L;
    private static final Long REQUESTER = 2L;

    public static void main(String[] args) throws Exception {
        JSONObject mail = new JSONObject().put("subject", "Printer fixed").put("description", "<p>The rollers were replaced.</p>")
                .put("mode", "E-Mail").put("is_public", true).put("request", new JSONObject().put("id", "1"))
                .put("sender", new JSONObject().put("id", "1"))
                .put("to", new JSONArray().put(new JSONObject().put("email_id", "rita@example.com")))
                .put("cc", new JSONArray().put(new JSONObject().put("email_id", "tom.tech@example.com")));
        String mailId = print("Add e-mail notification", SDPAPIUtil.invokeAddAPI("notification", null, mail, TECHNICIAN, false, false, true, false, null, false, Boolean.FALSE));

        JSONObject sms = new JSONObject().put("subject", "Technician on the way").put("mode", "SMS").put("is_public", false)
                .put("request", new JSONObject().put("id", "1")).put("to", new JSONArray().put(new JSONObject().put("email_id", "tom.tech@example.com")));
        String smsId = print("Add SMS notification", SDPAPIUtil.invokeAddAPI("notification", null, sms, TECHNICIAN, false, false, true, false, null, false, Boolean.FALSE));
        // Each recorded message is printed as its first two elements.
        for (String[] message : SMSGateway.getSentMessages()) {
            System.out.println("SMS recorded: " + message[0] + " " + message[1]);
        }

        print("List as technician", SDPAPIUtil.invokeListAPICall("notification", null, "/notifications", TECHNICIAN, false, false));
        print("List as requester", SDPAPIUtil.invokeListAPICall("notification", null, "/notifications", REQUESTER, false, false));
        // The requester reads the public e-mail, then the private SMS, and the technician reads
        // the SMS too. The three printouts side by side show what each user is allowed to see.
        print("Get public one as requester", SDPAPIUtil.invokeListAPICall("notification", null, "/notifications/" + mailId, REQUESTER, false, false));
        print("Get private one as requester", SDPAPIUtil.invokeListAPICall("notification", null, "/notifications/" + smsId, REQUESTER, false, false));
        print("Get private one as technician", SDPAPIUtil.invokeListAPICall("notification", null, "/notifications/" + smsId, TECHNICIAN, false, false));
    }

    /**
     * Prints the final status and the result JSON, then returns the notification's id. It returns
     * null when the result holds no notification object, as for a list. A null id from a failed
     * add would make the later reads ask for /notifications/null.
     */
    private static String print(String title, APIRequest apiRequest) {
        JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
        System.out.println(title + ": " + apiRequest.er.getFinalStatus() + " " + result);
        JSONObject record = result.optJSONObject("notification");
        return record == null ? null : record.getString("id");
    }
}
