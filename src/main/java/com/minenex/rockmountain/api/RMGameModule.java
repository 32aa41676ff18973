/*
 * Holds one game module: its server id, name, unlock cost and pages, plus a local drawable id.
 * assignJSONData merges the keys that are present into the existing object, so modules held in
 * RMApi's lists are updated in place.
 */
package com.minenex.rockmountain.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMGameModule {
    public int id = -1;
    public String name = "";
    public int costToUnlock = 0;
    public ArrayList<RMGamePage> gamePages = new ArrayList<>();

    // in-ram data
    public int imgRes = 0;

    public RMGameModule()
    {

    }

    public RMGameModule(int id, String name, int imgRes)
    {
        this.id = id;
        this.name = name;
        this.imgRes = imgRes;
    }

    /**
     * Returns false when a present key has the wrong type; fields copied before that key keep
     * their new values.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getInt("id");
            if (jsonObject.has("name"))
                this.name = jsonObject.getString("name");
            if (jsonObject.has("costToUnlock"))
                this.costToUnlock = jsonObject.getInt("costToUnlock");
            // Pages are replaced only when the key is present: a reply without "gamePages" keeps
            // the earlier pages, while an empty array clears them.
            if (jsonObject.has("gamePages")) {
                gamePages.clear();
                JSONArray pagesObj = jsonObject.getJSONArray("gamePages");
                for (int i = 0; i < pagesObj.length(); i++) {
                    RMGamePage page = new RMGamePage();
                    page.assignJSONData(pagesObj.getJSONObject(i));
                    gamePages.add(page);
                }
            }
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
