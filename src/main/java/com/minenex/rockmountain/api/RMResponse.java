/*
 * Parses a server reply into a message string, with a nested RMLine type that reads a userId,
 * displayName and pictureUrl from its own JSON object. The two parsers run independently, so a
 * caller that needs lineObj parses an RMLine and attaches it separately.
 */
package com.minenex.rockmountain.api;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class RMResponse {
    public String message = "";
    public Bitmap bitmap = null;
    public RMLine lineObj = null;

    /**
     * Only output.payload.message is read; bitmap and lineObj are never set here.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        // Each level (output, payload, message) is optional; a missing level leaves message
        // unchanged and still returns true. A non-object output or payload raises JSONException
        // and returns false.
        try {
            if (jsonObject.has("output")) {
                JSONObject output = jsonObject.getJSONObject("output");
                if(output.has("payload")) {
                    JSONObject payload = output.getJSONObject("payload");
                    if (payload.has("message"))
                        message = payload.getString("message");
                }
            }
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static class RMLine {
        public String userId = "";
        public String displayName = "";
        public String pictureUrl = "";

        public boolean assignJSONData(JSONObject jsonObject) {
            try {
                if (jsonObject.has("userId"))
                    userId = jsonObject.getString("userId");
                if (jsonObject.has("displayName"))
                    displayName = jsonObject.getString("displayName");
                if (jsonObject.has("pictureUrl"))
                    pictureUrl = jsonObject.getString("pictureUrl");
                return true;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
