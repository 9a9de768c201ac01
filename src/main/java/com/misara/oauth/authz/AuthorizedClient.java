/*
 * Sends HTTP GET and POST requests that carry a bearer token, reusing one pooled Apache HttpClient
 * per host. The get and post helpers fetch the current user token from AuthenticationGateway and
 * turn it into a JWT. They then hand off to authorizedResponse, which adds the Authorization
 * header, attaches any JSON body, picks or builds the client for the request's authority and
 * executes it. Clients live in a static map shared by every caller, and each is built once with
 * its own pooling connection manager and SSL socket factory. The caller owns the returned response
 * and must close it.
 */
package com.misara.oauth.authz;

import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.JWT;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.simple.JSONObject;

/**
 * static class helper to wrap an authorized HttpRequest/HttpResponse gets the token from Oauth.AuthenticationGateway and adds the header details.
 *
 */
public class AuthorizedClient {

    /**
     * Cache of clients keyed by URI authority (host plus any explicit port); getHttpClient fills
     * it lazily and nothing here removes entries, so each client stays open for the life of the
     * class.
     */
    private static final Map<String, CloseableHttpClient> clients = new HashMap<>();
    private static Logger logger = Logger.getLogger("AuthorizedClient");

    private static CloseableHttpClient getHttpClient(String host) {
        CloseableHttpClient httpClient = null;
        // The assignment inside the condition fetches the cached client; only a miss falls through
        // to building a new one.
        if ((httpClient = clients.get(host)) == null) {

            // Timeouts are in milliseconds: 5 s to connect, 60 s waiting for data and 60 s waiting
            // for a pooled connection.
            httpClient = HttpClientBuilder.create().useSystemProperties()
                    .setConnectionManager(getHttpConnectionManager())
                    .setMaxConnPerRoute(6)
                    .setMaxConnTotal(16)
                    .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setSocketTimeout(60000)
                    .setConnectionRequestTimeout(60000)
                    .build())
                    .setSSLSocketFactory(getSSLConnectionSocketFactory())
                    .build();
            clients.put(host, httpClient);
        }
        return httpClient;
    }

    /**
     * The pool allows 128 connections in total and 64 per route by default; a new manager is
     * created on each call, so each cached client gets its own pool.
     */
    public static HttpClientConnectionManager getHttpConnectionManager() {
        PoolingHttpClientConnectionManager cm
                = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(128);
        cm.setDefaultMaxPerRoute(64);

        // The route built from this host is limited to 50 connections instead of the default 64.
        HttpHost authServiceHost = new HttpHost("https://auth.service.example", 443);
        cm.setMaxPerRoute(new HttpRoute(authServiceHost), 50);
        return cm;
    }

    /**
     * Builds the SSL socket factory, falling back to the library default if the SSL context cannot be built.
     *
     * @return the socket factory to use for https connections
     */
    private static SSLConnectionSocketFactory getSSLConnectionSocketFactory() {
        // Stays null until the custom SSL context is built, which is what each fallback below
        // tests.
        SSLConnectionSocketFactory sscsf = null;
        SSLContextBuilder builder = new SSLContextBuilder();
        try {
            // use the default trust store and verify host names
            builder.loadTrustMaterial((KeyStore) null, null);
            sscsf = new SSLConnectionSocketFactory(builder.build(),
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (NoSuchAlgorithmException e) {
            // A failure of any of the three checked kinds while building the SSL context falls
            // back to the library's default socket factory instead of failing client creation.
            if (sscsf == null) {
                sscsf = SSLConnectionSocketFactory.getSocketFactory();
            }
            return sscsf;

        } catch (KeyStoreException e) {
            if (sscsf == null) {
                sscsf = SSLConnectionSocketFactory.getSocketFactory();
            }
            return sscsf;

        } catch (KeyManagementException e) {
            if (sscsf == null) {
                sscsf = SSLConnectionSocketFactory.getSocketFactory();
            }
            return sscsf;

        } catch (Throwable e) {
            if (sscsf == null) {
                sscsf = SSLConnectionSocketFactory.getSocketFactory();
            }
            throw e;
        }
        if (sscsf == null) {
            sscsf = SSLConnectionSocketFactory.getSocketFactory();
        }
        return sscsf;
    }

    /**
     * Add a JWT to the headers and execute the request with a cached
     * client
     *
     * @param httpRequest - the request to execute
     * @param accessToken - JWT
     * @param headers - the request headers; the Authorization header is added to them
     * @param json - body to post, or null
     * @return the response
     * @throws IOException
     */
    public static CloseableHttpResponse authorizedResponse(HttpRequestBase httpRequest, final JWT accessToken, List<Header> headers, JSONObject json) throws IOException {

        // The header is appended to the caller's list, so passing the same list again adds a
        // second Authorization header.
        headers.add(new BasicHeader("Authorization", "Bearer " + accessToken.getToken()));
        // setHeaders replaces any headers already on the request with the full list.
        httpRequest.setHeaders(headers.toArray(new Header[headers.size()]));
        String url = httpRequest.getURI().toString();
        // The URI authority selects the cached client, so host:8443 and host on the default port
        // use separate clients.
        final CloseableHttpClient httpclient = getHttpClient(httpRequest.getURI().getAuthority());

        // A non-null body requires the request to be an HttpPost; any other request type fails
        // here with ClassCastException.
        if (json != null) {
            StringEntity params = new StringEntity(json.toJSONString());
            ((HttpPost) httpRequest).setEntity(params);
        }

        // Network and protocol errors propagate as IOException; the status line is logged for
        // every response, including error statuses, without being checked.
        CloseableHttpResponse response = httpclient.execute(httpRequest);
        logger.info("[" + response.getStatusLine() + "] " + url);
        return response;
    }

    /**
     * Fetches the current user token on each call; the null body means nothing is attached to the
     * GET.
     */
    public static CloseableHttpResponse get(String url, List<Header> headers) throws Exception {

        return authorizedResponse(new HttpGet(url), AuthenticationGateway.getAuthUserToken().toJWT(), headers, null);
    }

    /**
     * Works like get, but the JSON body is serialized with toJSONString and sent as the POST
     * entity.
     */
    public static CloseableHttpResponse post(String url, List<Header> headers, JSONObject json) throws Exception {
        return authorizedResponse(new HttpPost(url), AuthenticationGateway.getAuthUserToken().toJWT(), headers, json);
    }
}
