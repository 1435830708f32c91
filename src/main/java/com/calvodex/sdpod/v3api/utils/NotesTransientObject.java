package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * What one note request gathers about its mentions: the users mentioned, their mail addresses (a
 * comma-separated list, null while there is none) and extra parameters of the mention mail.
 */
public class NotesTransientObject {
    private final ArrayList<Long> mentions = new ArrayList<>();
    private final JSONObject extraParamsForMentions = new JSONObject();
    private String mentionsMailAddresses = null;

    public void addMention(Long userId) {
        mentions.add(userId);
    }

    public void addToMentionsMailAddresses(String address) {
        mentionsMailAddresses = mentionsMailAddresses == null ? address : mentionsMailAddresses + "," + address;
    }

    public String getMentionsMailAddresses() {
        return mentionsMailAddresses;
    }

    public ArrayList<Long> getMentions() {
        return mentions;
    }

    /** E.g. "notificationType". */
    public JSONObject getExtraParamsForMentions() {
        return extraParamsForMentions;
    }
}
