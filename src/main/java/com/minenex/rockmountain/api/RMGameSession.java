/*
 * Holds a game session's id and code read from JSON, plus two in-memory indexes that the tests set
 * to the chosen position in m_gameTypes and in that type's gameModules. Missing keys keep their
 * values, and a wrongly typed key returns false.
 */
package com.minenex.rockmountain.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RMGameSession {
    public int id = 0;
    public String code = "";

    // in-ram data
    public int game_index = 0;
    public int game_module_index = 0;

    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getInt("id");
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
