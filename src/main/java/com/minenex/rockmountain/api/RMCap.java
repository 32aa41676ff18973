/*
 * Holds a cap code from a server reply; a missing "code" key keeps the current value, and a type
 * error returns false.
 */
package com.minenex.rockmountain.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RMCap {
    public String code = "";

    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("code"))
                this.code = jsonObject.getString("code");
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
