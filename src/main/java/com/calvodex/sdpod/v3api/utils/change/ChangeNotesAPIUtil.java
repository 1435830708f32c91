package com.calvodex.sdpod.v3api.utils.change;

import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

/**
 * Notes of changes: the mention mail template, and the type and module of the technicians' notices.
 */
public class ChangeNotesAPIUtil extends NotesAPIUtil {
	private static ChangeNotesAPIUtil util = null;

	public static ChangeNotesAPIUtil getInstance() {
		if (util == null) {
			util = new ChangeNotesAPIUtil();
		}
		return util;
	}

	public String getEmailNotificationTemplate() {
		return "ChangeNotesMention";
	}

	public String getNotifyTypeForDynamicNotification(String parentEntity) {
		return "CHANGE_NOTE_MENTION";
	}

	public String getModuleNameForDynamicNotification(String parentEntity) {
		return "Change";
	}
}
