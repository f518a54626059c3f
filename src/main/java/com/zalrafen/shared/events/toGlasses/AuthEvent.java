/*
 * Carries an API token and a refresh token as public fields for an authentication message.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class AuthEvent extends Event {
    @Keep
    public AuthEvent() {}

    /**
     * The API token comes first and the refresh token second; the no-argument constructor leaves
     * both null.
     */
    public AuthEvent(String apiToken, String refreshToken) {
        RefreshToken = refreshToken;
        ApiToken = apiToken;
    }


    public String RefreshToken;
    public String ApiToken;
}
