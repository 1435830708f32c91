package com.adventnet.servicedesk.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * What every action does first: the logged-in user (a login name of the AaaUser table) and the roles the
 * container gives them become who is acting in this thread.
 */
public class CommonAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        setActingUser(request);
        return null;
    }

    /** The request's logged-in user, with the roles the container gives them, acts in this thread. */
    public static void setActingUser(HttpServletRequest request) {
        Set<String> roles = new HashSet<>();
        for (String role : new String[] {"SDAdmin", "SDSiteAdmin"}) {
            if (request.isUserInRole(role)) {
                roles.add(role);
            }
        }
        ServiceDeskUtil.getInstance().setUserContext(ServiceDeskUtil.getInstance().getLoggedInUserID(request), roles);
    }
}
