/*
 * Maps a JSON configuration document into global, apps and account values and keeps the raw text
 * it came from.
 */
package com.misara.oauth.authz;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class Config implements Serializable {
    Map global;
    private Map apps;
    private Account account;

    private String json = "";

    /**
     * Uses a mapper with default settings, so an unknown top-level key fails with an exception;
     * the raw input is stored afterwards so json() returns it unchanged.
     */
    public static Config getFrom(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Config c = mapper.readValue(String.valueOf(json), Config.class);
        c.setJson(json);
        return c;
    }

    void setJson(String j) {
        json = j;
    }

    public String json() {
        return json;
    }

    public Map getGlobal() {
        return global;
    }

    public void setGlobal(Map m) {
        global = m;
    }

    public Map getApps() {
        return apps;
    }

    public void setApps(Map apps) {
        this.apps = apps;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
