/*
 * Checks RMUser's parsing and serializing on bare JSON, with no server. It covers how missing
 * values default, that getJSONObject output reads back unchanged through assignJSONData, and that
 * lists are replaced only when the JSON carries them.
 */
package com.minenex.rockmountain.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RMUserTest {

    @Test
    public void missingValuesFallBackToDefaults() throws Exception {
        RMUser user = new RMUser();
        // The string "null" counts as missing: username becomes rocky, the e-mail's part before @,
        // gender becomes other and dob becomes empty.
        assertTrue(user.assignJSONData(new JSONObject("{\"email\":\"rocky@rock.example\",\"username\":\"null\",\"gender\":\"null\",\"dob\":\"null\"}")));
        assertEquals("rocky", user.username);
        assertEquals("other", user.gender);
        assertEquals("", user.dob);
    }

    @Test
    public void profileRoundTripsThroughItsUrlEncoding() throws Exception {
        RMUser user = new RMUser();
        user.firstName = "ร็อค";
        user.address = "1 Mountain Road, Bangkok";
        RMUser copy = new RMUser();
        copy.assignJSONData(user.getJSONObject());
        assertEquals("ร็อค", copy.firstName);
        assertEquals("1 Mountain Road, Bangkok", copy.address);
    }

    @Test
    public void listsAreReplacedOnlyWhenPresentAndABrokenFriendFailsTheParse() throws Exception {
        RMUser user = new RMUser();
        user.assignJSONData(new JSONObject("{\"gameModuleUnlocks\":[{\"id\":102}],\"rewardRedemptions\":[{\"id\":11}]}"));
        // This second object has no lists, so the unlocks and redemptions from the first call
        // survive.
        user.assignJSONData(new JSONObject("{\"point\":5}"));
        assertTrue(user.isUnlockModule(102));
        assertTrue(user.isRedeemReward(11));
        assertFalse(user.isRedeemReward(1));
        // A friend entry with only an id makes the whole parse return false.
        assertFalse(user.assignJSONData(new JSONObject("{\"friends\":[{\"id\":3}]}")));
    }
}
