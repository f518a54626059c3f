/*
 * Holds one API token string; EvsUserData keeps an instance in its tokens field.
 */
package com.zalrafen.shared.data.userdata;

public class Tokens {
    /*
    tokens:
      api: "<API_TOKEN>"
     */

    public String api;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }
}
