// Stand-in for the multi-portal settings: the portal short name comes from the system property
// portal.shortname ("itdesk" when unset).
package com.calvodex.mdh;

public class MDHSettings {
    private static MDHSettings settings = null;

    public static MDHSettings getInstance() {
        if (settings == null) {
            settings = new MDHSettings();
        }
        return settings;
    }

    public String getPortalShortNameForHelpdesk() {
        return System.getProperty("portal.shortname", "itdesk");
    }
}
