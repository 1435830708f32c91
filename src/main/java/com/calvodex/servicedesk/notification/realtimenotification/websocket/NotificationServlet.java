package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * The realtime channel: a logged-in user's browser keeps a websocket open at /realtime, and notices are
 * pushed to each open connection of the users they are for.
 */
@ServerEndpoint("/realtime")
public class NotificationServlet {
    private static final Logger LOGGER = Logger.getLogger(NotificationServlet.class.getName());
    private static final Map<Long, Set<Session>> CONNECTIONS = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session) {
        Long userId = session.getUserPrincipal() == null ? null : ServiceDeskUtil.getInstance().getUserIdForLogin(session.getUserPrincipal().getName());
        if (userId != null) {
            CONNECTIONS.computeIfAbsent(userId, user -> ConcurrentHashMap.newKeySet()).add(session);
            session.getUserProperties().put("userId", userId);
        }
    }

    @OnClose
    public void onClose(Session session) {
        Set<Session> sessions = CONNECTIONS.get(session.getUserProperties().get("userId"));
        if (sessions != null) {
            sessions.remove(session);
        }
    }

    /** The users with an open connection. */
    public static ArrayList<Long> getConnectedUsers() {
        ArrayList<Long> users = new ArrayList<>();
        CONNECTIONS.forEach((user, sessions) -> {
            if (!sessions.isEmpty()) {
                users.add(user);
            }
        });
        return users;
    }

    /** Sends the message to every open connection of the users (ids). */
    public static void sendUserMessage(ArrayList users, Message message) {
        for (Object user : users) {
            for (Session session : CONNECTIONS.getOrDefault(user, Set.of())) {
                try {
                    session.getBasicRemote().sendText(message.toString());
                } catch (Exception e) { // a connection closing meanwhile fails with an unchecked exception
                    LOGGER.log(Level.INFO, "Notice not delivered to user {0}: {1}", new Object[] {user, e});
                }
            }
        }
    }
}
