/*
 * Holds a version record from the server: its id, the lowest allowed value in allowMinimum and a
 * notice text, all filled by assignJSONData.
 */
package com.minenex.rockmountain.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RMVersion {
    public int id = 0;
    public int allowMinimum = 0;
    public String obsoleteNotice = "";

    /**
     * Absent keys keep their defaults of 0 and empty; a wrongly typed value makes the method
     * return false.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        try {

            if (jsonObject.has("id"))
                id = jsonObject.getInt("id");
            if (jsonObject.has("allowMinimum"))
                allowMinimum = jsonObject.getInt("allowMinimum");
            if (jsonObject.has("obsoleteNotice"))
                obsoleteNotice = jsonObject.getString("obsoleteNotice");

            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
