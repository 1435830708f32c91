package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * What a site administrator may do on a site.
 */
public class SiteUtil {
    private static SiteUtil util = null;

    public static SiteUtil getInstance()
    {
    	if( util == null)
    	{
    		util = new SiteUtil();
    	}
    	return util;
    }

    /**
     * True when the acting site administrator may manage the configuration (4: support groups) of the site:
     * the configuration is one site administrators are permitted and the site is one of theirs.
     */
    public boolean isTechRestrictedWithSite(Long siteId, int configId)
    {
    	ServiceDeskUtil util = ServiceDeskUtil.getInstance();
    	return siteId != null && util.getSiteAdminPermittedSettings().contains(configId) && util.getUserSiteMappingCache(util.getUserId()).contains(siteId);
    }
}
