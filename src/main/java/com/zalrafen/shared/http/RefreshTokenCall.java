/*
 * Performs one refresh of the token pair as a Runnable, run by the manager on its single-thread
 * refresh executor. It sends a GET with the current refresh token as the bearer credential and
 * reports back to the provider once: updateTokens with the new pair on success, updateTokens with
 * nulls and an error text on rejection or an unreadable reply, or retryRefresh for any other
 * outcome.
 */
package com.zalrafen.shared.http;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenCall implements Runnable {

    public static final String TAG = "RefreshTokenCall";
    public IRefreshTokenProvider tokenProvider;
    public IAPILogger logger;
    public String api;
    public final int HTTP_REQUEST_TIMEOUT = 5000;

    public RefreshTokenCall(IRefreshTokenProvider tokenProvider, String api, IAPILogger logger) {
        this.tokenProvider = tokenProvider;
        this.api = api;
        this.logger = logger;
    }

    @Override
    public void run() {

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization","Bearer " + tokenProvider.getRefreshToken());
        headers.put("Content-Type","application/json");

        HTTPHelper.HTTPReply reply = HTTPHelper.httpGet(this.api, headers, HTTP_REQUEST_TIMEOUT);
        logger.d(TAG, "Refreshing token received: " + reply.httpCode);

        // A 401 or a 429 clears both tokens instead of retrying, so the refresh loop ends here.
        if (reply.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            tokenProvider.updateTokens(null, null, "Refresh token was revoked, something bad happened");
            return;
        }
        if (reply.httpCode == 429) {
            tokenProvider.updateTokens(null, null, "Refresh token expired");
            return;
        }

        // The pair is nested: the body's "content" value is itself a JSON string that holds
        // accessToken and refreshToken.
        if (reply.httpCode == HttpURLConnection.HTTP_OK && reply.data != null) {

            String dataStr = new String(reply.data);
            String contentJson = null;
            try {
                JSONObject j = new JSONObject(dataStr);
                if(j.has("content"))
                    contentJson = j.getString("content");

                String message = null;
                if(j.has("message")) {
                    message = j.getString("message");
                }
                String result = null;
                if(j.has("result"))
                    result = j.getString("result");
            } catch (JSONException e) {
                // A malformed body leaves contentJson null, so the next block reports it as a
                // missing-token error.
                e.printStackTrace();
            }

            try {
                // Throwing here sends the missing-content case into the same catch, so it gets the
                // same error update.
                if (contentJson == null)
                    throw new JSONException("No content");
                JSONObject j = new JSONObject(contentJson);
                String accessToken = j.getString("accessToken");
                String refreshToken = j.getString("refreshToken");

                tokenProvider.updateTokens(accessToken, refreshToken, null);
                return;

            } catch (JSONException e) {
                tokenProvider.updateTokens(null, null, "Server response has no access or refresh token");
                return;
            }
        }

        // Reached for any other status, or a 200 with no body; the provider decides how to try
        // again.
        tokenProvider.retryRefresh();
    }
}
