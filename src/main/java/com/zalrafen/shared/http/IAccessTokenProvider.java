/*
 * Declares an access-token source that can re-issue a request from its method, URL, headers, body,
 * fields, files and callback, and be told of expiry.
 */
package com.zalrafen.shared.http;

import java.io.File;
import java.util.Map;

public interface IAccessTokenProvider {
    String getAccessToken();
    void requestRecall(final String method, final String url, final Map<String,String> headers, final Boolean needToken, final byte[] data, final Map<String,String> fields, final Map<String,File> files,final int timeout, final ServerRequestCallback callback);
    void notifyAccessTokenExpired();
}
