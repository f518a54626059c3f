/*
 * Declares a refresh-token source that stores new tokens and retries refreshing.
 */
package com.zalrafen.shared.http;

public interface IRefreshTokenProvider {
    String getRefreshToken();
    void updateTokens(final String accessToken, final String refreshToken, final String idToken);
    void retryRefresh();
}
