/*
 * Fetches an application's configuration from the authorization host as a JavaFX background
 * service, producing a Config on success. getConfig performs a bearer-authorized GET, reads the
 * whole body, and parses it only on status 200. The service's task just runs getConfig with the
 * stored appName.
 */
package com.misara.oauth.authz.services;

import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.authz.AuthorizedClient;
import com.misara.oauth.authz.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ConfigService extends Service<Config> {

    String appName;

    /**
     * Returns this so the name can be set and the service started in one chain; it must be set
     * before the task runs, or the request path ends in "null".
     */
    public ConfigService setAppName(String app) {
        appName = app;
        return this;
    }

    @Override
    protected Task<Config> createTask() {
        return new Task<Config>() {
            @Override
            protected Config call() throws Exception {
                return getConfig(appName);
            }
        };
    }

    public static Config getConfig(String appName) throws Exception {
        Config config = null;
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "application/json"));

        CloseableHttpResponse response = null;
        try {
            response = AuthorizedClient.get(AuthenticationGateway.authorizationHost() + "/api/v1/config/" + appName, headers);
            HttpEntity entity = response.getEntity();
            String json = EntityUtils.toString(entity);
            // The body is read before the status check so a failure message can include it; every
            // non-200 status becomes an IOException.
            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    System.out.println("getConfig('" + appName + "') =" + json);
                    config = Config.getFrom(json);
                    break;
                default:
                    throw new IOException("failed to receive config " + json);
            }
        } catch (Exception ex) {
            throw ex;

        } finally {
            // Closing here releases the connection back to the client's pool on success and on
            // failure alike.
            if (response != null) {
                response.close();
            }
        }
        return config;
    }
}
