package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

/**
 * Notes of releases: the mention mail template, and the type and module of the technicians' notices.
 */
public class ReleaseNotesAPIUtil extends NotesAPIUtil {
	private static ReleaseNotesAPIUtil util = null;

	public static ReleaseNotesAPIUtil getInstance() {
		if (util == null) {
			util = new ReleaseNotesAPIUtil();
		}
		return util;
	}

	public String getEmailNotificationTemplate() {
		return "ReleaseNotesMention";
	}

	public String getNotifyTypeForDynamicNotification(String parentEntity) {
		return "RELEASE_NOTE_MENTION";
	}

	public String getModuleNameForDynamicNotification(String parentEntity) {
		return "Release";
	}
}
