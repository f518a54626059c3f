/*
 * Models the common content/message/result reply, built either empty or by parsing raw response
 * bytes as a JSON object, and reports success through isResultOK.
 */
package com.zalrafen.shared.data.userdata;

import com.zalrafen.shared.utils.SimpleGSON;

import org.json.JSONException;
import org.json.JSONObject;

public class EvsGeneralServerResponse {
    /*
    "{\"content\":\"\",\"message\":\"User added successfully\",\"result\":\"ok\"}"
    "{\"result\":\"Error\",\"message\":\"User already exists in the server.\",\"content\":\"\"}"
    */

    @SimpleGSON.NameOverride(value = "content")
    public String content;
    @SimpleGSON.NameOverride(value = "message")
    public String message;
    @SimpleGSON.NameOverride(value = "result")
    public String result;

    public EvsGeneralServerResponse() {}

    /**
     * Compares case-insensitively: "ok" or "OK" give true, while "Error", empty or null give
     * false.
     */
    public boolean isResultOK(){
        return result != null && !result.isEmpty() && result.toLowerCase().equals("ok");
    }

    public EvsGeneralServerResponse(byte[] refreshData) {
        // Decodes with the platform default charset. A missing key leaves its field null, and on a
        // JSONException the stack trace is printed and any field not yet assigned stays null, so
        // the object still exists but isResultOK may return false.
        String refreshString = new String(refreshData);
        try {
            JSONObject json = new JSONObject(refreshString);
            this.content = json.has("content") ? json.getString("content") : null;
            this.message = json.has("message") ? json.getString("message") : null;
            this.result = json.has("result") ? json.getString("result") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
