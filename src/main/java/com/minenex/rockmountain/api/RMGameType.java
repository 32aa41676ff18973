/*
 * Describes one game type: an id, a display name and a picture resource fixed at construction, and
 * a module list that assignJSONData rebuilds from JSON.
 */
package com.minenex.rockmountain.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMGameType {
    /**
     * The -1 is only an initializer, because the single constructor overwrites it.
     */
    public int id = -1;
    public String displayName = "";
    public ArrayList<RMGameModule> gameModules = new ArrayList<>();

    // in-ram data
    public int imgRes = 0;

    public RMGameType(int id, String displayName, int imgRes)
    {
        this.id = id;
        this.displayName = displayName;
        this.imgRes = imgRes;
    }

    /**
     * The module list is replaced only when its key is present; displayName stays local and the
     * modules show the game's picture.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("gameModules")) {
                gameModules.clear();
                JSONArray modulesObj = jsonObject.getJSONArray("gameModules");
                for (int i = 0; i < modulesObj.length(); i++) {
                    RMGameModule module = new RMGameModule();
                    // The module's boolean result is ignored, so a partly parsed module is still
                    // added.
                    module.assignJSONData(modulesObj.getJSONObject(i));
                    // Each module copies the type's picture resource. Changing imgRes afterwards
                    // does not update modules that were already built.
                    module.imgRes = imgRes;
                    gameModules.add(module);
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
