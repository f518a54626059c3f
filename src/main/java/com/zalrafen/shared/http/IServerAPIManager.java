package com.zalrafen.shared.http;

import java.io.File;
import java.util.Map;

/**
 * Contract for issuing REST calls against a base URL, holding access and refresh tokens and
 * suspending authenticated calls while no valid tokens are held.
 */
public interface IServerAPIManager {

    /**
     * Must be called before any request method, since the request methods read the URL manager and
     * the executors it creates.
     */
    void init(ServerAPIManager.UrlManager serverUrlManager, String deviceId, ServerAPIManager.ITokenChangeListener tokenChangeListener);
    void resume();
    void stop();
    void setLogger(IAPILogger log);

    /**
     * Sets the access and refresh token to the API manager - the tokens will be used for all further calls.
     *
     * @param apiToken     -- the new access token. If this is null or setTokens() has never been invoked, the manager will suspend
                                until valid tokens are set or the refresh token is successful.
     *
     * @param refreshToken -- the new refresh token. This needs to be a valid token.
     *
     * @note setTokens(null, null) will suspend all calls until a correct token is set.
     */
    void setTokens(String apiToken, String refreshToken);

    void get(String url, Boolean needAuthentication, ServerRequestCallback callback);
    void post(String url, Boolean needAuthentication, ServerRequestCallback callback);
    void post(String url, Boolean needAuthentication, byte[] body, ServerRequestCallback callback);
    void put(String url, Boolean needAuthentication, byte[] body, ServerRequestCallback callback);
    /**
     * Multipart uploads are always treated as authenticated calls.
     */
    void postMultipart(String url, Map<String,String> parts, Map<String, File> mediaParts, ServerRequestCallback callback);

}
