/*
 * Sends one HTTP request when run and reports the outcome through the callback. The constructor
 * that is used decides whether the call sends a JSON body with GET, POST or PUT, or sends a
 * multipart form of text fields and files. An authenticated call asks the token provider for its
 * token just before sending. A 429 reply marks the token expired, and it is re-issued through
 * requestRecall, as a 408 reply also is. Other replies are turned into onSuccess or onError.
 */
package com.zalrafen.shared.http;

import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCall implements Runnable {

    /**
     * Passed unchanged to every HTTPHelper call, multipart included.
     */
    public final int HTTP_REQUEST_TIMEOUT          = 50000;
    /**
     * Treated as an expired access token, not as a plain error: it triggers
     * notifyAccessTokenExpired and then a recall.
     */
    public final int ACCESS_TOKEN_EXPIRED          = 429;
    public final int ACCESS_TOKEN_UNAUTHORIZED     = 401;

    public String api                                  = null;
    public String type                                 = null;
    public Map<String, String> headers                 = null;
    public byte[] content                              = null;
    /**
     * Never changed here; it is only handed on to requestRecall.
     */
    public int retryCount                              = 0;
    public ServerRequestCallback callback              = null;
    public boolean authenticatedCall                   = true;
    public IAccessTokenProvider tokenProvider       = null;

    public Map<String, String> fields                  = null;
    public Map<String, File> files                     = null;

    /**
     * authenticatedCall is unboxed when stored, so a null Boolean throws NullPointerException.
     */
    public ApiCall(IAccessTokenProvider tokenProvider,
                   String api,
                   String type,
                   Map<String, String> headers,
                   Boolean authenticatedCall,
                   byte[] content,
                   int retryCount,
                   ServerRequestCallback callback)
    {
        this.callback = callback;
        this.tokenProvider = tokenProvider;
        this.api = api;
        this.authenticatedCall = authenticatedCall;
        this.type = type;
        if (headers == null) headers = new HashMap<>();
        // Overwrites any Content-Type the caller set, and a caller-supplied map is changed in
        // place.
        headers.put("Content-Type", "application/json; charset=UTF-8");
        this.headers = headers;

        this.content = content;
        this.retryCount = retryCount;
    }

    /**
     * Always authenticated and sets no Content-Type. The headers field is still null here, so each
     * such call starts with an empty header map. Either fields or files may be null.
     */
    public ApiCall(IAccessTokenProvider tokenProvider,
                   String api,
                   String type,
                   Map<String, String> fields,
                   Map<String, File> files,
                   int retryCount,
                   ServerRequestCallback callback)
    {
        this.callback = callback;
        this.tokenProvider = tokenProvider;
        this.api = api;
        this.authenticatedCall = true;
        this.type = type;
        if (this.headers == null) this.headers = new HashMap<>();

        this.fields = fields;
        this.files = files;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        if (authenticatedCall) {
            // Put on every run, replacing any earlier value, so a rerun of the same object sends
            // the current token.
            headers.put("Authorization", "Bearer "+tokenProvider.getAccessToken());
        }

        HTTPHelper.HTTPReply apiReply = null;

        switch (type){
            case "GET":{
                apiReply = HTTPHelper.httpGet(api, headers, HTTP_REQUEST_TIMEOUT);
                break;
            }
            case "POST":{
                apiReply = HTTPHelper.httpPost(api, headers, content, HTTP_REQUEST_TIMEOUT);
                break;
            }
            case "PUT":{
                apiReply = HTTPHelper.httpPut(api, headers, content, HTTP_REQUEST_TIMEOUT);
                break;
            }
            case "DELETE":{
                    // no request is sent; the reply stays null and is reported as an error
                    break;
                }
            case "Multipart":{
                try {
                    HTTPHelper.MultipartUtility multipart = new HTTPHelper.MultipartUtility(api,
                            headers, HTTP_REQUEST_TIMEOUT);
                    // Form fields are added before file parts, in map iteration order.
                    if (fields != null){
                        for (Map.Entry<String, String> field : fields.entrySet()) {
                            multipart.addFormField(field.getKey(), field.getValue());
                        }
                    }
                    if (files != null) {
                        for (Map.Entry<String, File> file : files.entrySet()) {
                            multipart.addFilePart(file.getKey(), file.getValue());
                        }
                    }
                    apiReply = multipart.finish();
                }catch(Exception ex) {
                    // A failure while building or sending the form ends the call with code -1, and
                    // no recall is tried.
                    callback.onError(-1, "Failed create request: "+ex.getMessage());
                    return;
                }
                break;
            }
            default:{
                // An unknown type escapes run as an exception, and the callback is not told.
                throw new IllegalArgumentException(type);
            }
        }

        if ((apiReply != null) && (apiReply.httpCode == ACCESS_TOKEN_EXPIRED)){
            tokenProvider.notifyAccessTokenExpired();
            // The form parts are passed on too, so a Multipart call is re-issued whole.
            tokenProvider.requestRecall(
                    api,
                    type,
                    headers,
                    authenticatedCall,
                    content,
                    fields,
                    files,
                    retryCount,
                    callback
            );
        }else if ((apiReply != null) && (apiReply.httpCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) ){
            // On a 408 timeout the call is recalled without marking the token expired.
            tokenProvider.requestRecall(
                    api,
                    type,
                    headers,
                    authenticatedCall,
                    content,
                    fields,
                    files,
                    retryCount,
                    callback
            );
        }else if ((apiReply != null) && (apiReply.httpCode == HttpURLConnection.HTTP_OK) &&
                (apiReply.data != null)){
            // Only a 200 reply with a body gets here. A body that is not a successful result is
            // reported with code 204 and the server's result text.
            EvsGeneralServerResponse serverReply = new EvsGeneralServerResponse(apiReply.data);
            if (serverReply.isResultOK()) {
                callback.onSuccess(serverReply);
            }
            else {
                callback.onError(204, serverReply.result);
            }
        }else{
            // This branch also covers a null reply and a 200 reply without a body. For example, a
            // body {"message":"bad id"} yields "bad id", JSON without "message" yields an empty
            // string, and a body that is not JSON is kept raw.
            String errorMessage = "Unknown error";

            if ((apiReply != null) && (apiReply.data != null)){
                errorMessage = new String(apiReply.data);
                try {
                    JSONObject jsonObject = new JSONObject(errorMessage);
                    String d = null;
                    if (jsonObject.has("message")) d = jsonObject.getString("message");
                    if (d != null) errorMessage = d;
                    else errorMessage = "";
                }catch (JSONException ex){
                    // not JSON: keep the raw reply body as the message
                }
            }

            // A null reply, when no request was sent, is reported as 500 with "Unknown error".
            callback.onError(
                    (apiReply != null) ? apiReply.httpCode : HttpURLConnection.HTTP_INTERNAL_ERROR,
                    errorMessage);
        }
    }
}
