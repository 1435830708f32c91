// Stand-in for the SMS gateway, a service that cannot be had here: it records each message (number, text)
// and logs it instead of sending it.
package com.calvodex.smsgateway;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMSGateway {
    private static final Logger LOGGER = Logger.getLogger(SMSGateway.class.getName());
    private static final List<String[]> SENT = new ArrayList<>();

    public static synchronized void send(String number, String text) {
        SENT.add(new String[] {number, text});
        LOGGER.log(Level.INFO, "SMS to {0}: {1}", new Object[] {number, text});
    }

    /** Each message recorded so far, as {number, text}. */
    public static synchronized List<String[]> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
