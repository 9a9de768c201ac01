package com.misara;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.StandInServer;

/*
 Test helper: starts the stand-in program of stubs/ once, on a free port, and points the settings at it.
*/
public final class StandIn {

    /**
     * Created on first access to this class, so tests call server() before any code reads
     * auth0.domain, authorization.host or scalyr.server.
     */
    private static final StandInServer SERVER = start();

    public static StandInServer server() {
        return SERVER;
    }

    private static StandInServer start() {
        try {
            // Port 0 takes a free port; the system properties set below then override
            // security.properties.
            StandInServer server = StandInServer.start(0);
            String url = "http://localhost:" + server.port();
            System.setProperty("auth0.domain", url);
            System.setProperty("authorization.host", url);
            System.setProperty("scalyr.server", url);
            return server;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

}
