/*
 * Sends access events to Scalyr. The first use of the class initialises the Events uploader with
 * the token and server taken from AuthenticationGateway's settings, and each logAccess call then
 * records one info event with user and action attributes.
 */
package com.misara.io.log.scalyr;

import com.misara.oauth.AuthenticationGateway;

import com.scalyr.api.logs.EventAttributes;
import com.scalyr.api.logs.Events;

/**
 * static helper that sends the application's access events to Scalyr.
 */
public class ScalyrLogDelegator {

    static {
        Events.init(AuthenticationGateway.setting("scalyr.apiToken"), 4 * 1024 * 1024,
                AuthenticationGateway.setting("scalyr.server"));
    }

    public static void logAccess(String user, String action) {
        Events.info(new EventAttributes("user", user, "action", action));
    }

}
