package com.calvodex.sdpod.v3api.utils.problem;

import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

/**
 * Notes of problems: the mention mail template, and the type and module of the technicians' notices.
 */
public class ProblemNotesAPIUtil extends NotesAPIUtil {
	private static ProblemNotesAPIUtil util = null;

	public static ProblemNotesAPIUtil getInstance() {
		if (util == null) {
			util = new ProblemNotesAPIUtil();
		}
		return util;
	}

	public String getEmailNotificationTemplate() {
		return "ProblemNotesMention";
	}

	public String getNotifyTypeForDynamicNotification(String parentEntity) {
		return "PROBLEM_NOTE_MENTION";
	}

	public String getModuleNameForDynamicNotification(String parentEntity) {
		return "Problem";
	}
}
