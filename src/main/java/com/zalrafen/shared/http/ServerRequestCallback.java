/*
 * Receives a request's outcome: an error code and message, or the server response.
 */
package com.zalrafen.shared.http;

import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;

public interface ServerRequestCallback
{
    void onError(int code, String message);

    void onSuccess(EvsGeneralServerResponse response);
}
