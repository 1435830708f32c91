package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

/**
 * Notes of requests: the mention mail template, and the type and module of the technicians' notices.
 */
public class RequestNotesAPIUtil extends NotesAPIUtil {
	private static RequestNotesAPIUtil util = null;

	public static RequestNotesAPIUtil getInstance() {
		if (util == null) {
			util = new RequestNotesAPIUtil();
		}
		return util;
	}

	public String getEmailNotificationTemplate() {
		return "RequestNotesMention";
	}

	public String getNotifyTypeForDynamicNotification(String parentEntity) {
		return "REQUEST_NOTE_MENTION";
	}

	public String getModuleNameForDynamicNotification(String parentEntity) {
		return "Request";
	}
}
