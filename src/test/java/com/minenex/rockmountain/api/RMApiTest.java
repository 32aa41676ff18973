/*
 * Drives RMApi end to end against a game server: each call gets an Answer listener, the test waits
 * until a callback has run, then checks which callback it was, how many times it ran and on which
 * thread. It also checks the state RMApi keeps (m_token, m_user, m_rewards, m_notifications).
 * Calls that need an account come after login, and get_users or get_rewards reloads the cached
 * data before it is checked.
 */
package com.minenex.rockmountain.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.minenex.rockmountain.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RMApiTest extends AppTestBase {

    /** Records the one answer of a call, and the thread it came on. */
    static class Answer implements RMApi.RMEventEventListener {
        /**
         * Null until a callback runs; the boxed Boolean lets await tell "no answer yet" apart from
         * a failure.
         */
        Boolean ok = null;
        RMApi.RMEvent event;
        Thread thread;
        /**
         * Counted so a test can assert that exactly one callback ran.
         */
        int calls = 0;

        @Override
        public void ReceiveFinish(RMApi.RMEvent e) {
            record(true, e);
        }

        @Override
        public void ReceiveFailed(RMApi.RMEvent e) {
            record(false, e);
        }

        private void record(boolean ok, RMApi.RMEvent e) {
            this.ok = ok;
            event = e;
            thread = Thread.currentThread();
            calls++;
        }

        Answer await() {
            // The condition holds once either callback has set ok; returning this lets a call
            // chain straight on to .ok.
            waitFor("an answer", () -> ok != null);
            return this;
        }
    }

    @Test
    public void loginWithTheRightPasswordFillsTheUserOnTheMainThread() {
        Answer answer = new Answer();
        RMApi.GetApi().post_login("rocky@rock.example", "rock1234", answer);
        answer.await();

        assertTrue(answer.ok);
        assertEquals(1, answer.calls);
        // Callbacks must arrive on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), answer.thread);
        RMUser user = RMApi.GetApi().m_user;
        assertFalse(RMApi.GetApi().m_token.isEmpty());
        assertEquals("rocky", user.username);
        assertEquals(100, user.point);
        assertEquals(3, user.friends.get(0).id);
        assertNotNull(user.m_img);
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        Answer answer = new Answer();
        RMApi.GetApi().post_login("rocky@rock.example", "wrong", answer);
        answer.await();

        assertFalse(answer.ok);
        // A refusal carries the server's message in m_response, and no token is kept.
        assertEquals("Wrong e-mail or password", answer.event.m_response.message);
        assertTrue(RMApi.GetApi().m_token.isEmpty());
    }

    @Test
    public void withoutALoginGetUsersFailsAndNoServerLeavesTheResponseNull() {
        Answer answer = new Answer();
        RMApi.GetApi().get_users(answer);
        // No login has happened yet, so the server refuses with its log-in message.
        assertFalse(answer.await().ok);
        assertEquals("Please log in again", answer.event.m_response.message);

        String url = System.getProperty(RMApi.SERVER_PROPERTY);
        // Nothing listens on loopback port 1, so the connection fails and no response envelope
        // exists, and the failure callback gets a null m_response.
        System.setProperty(RMApi.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            Answer none = new Answer();
            RMApi.GetApi().get_users(none);
            assertFalse(none.await().ok);
            assertEquals(null, none.event.m_response);
        } finally {
            // Restored so later calls reach the server again.
            System.setProperty(RMApi.SERVER_PROPERTY, url);
        }
    }

    @Test
    public void aCapCodeIsCreditedOnceAndRefusedTheSecondTime() {
        login("rocky@rock.example", "rock1234");
        // The double-brace initializer passes the new Answer as its own listener, so the call and
        // the wait fit in one expression.
        assertTrue(new Answer() {{ RMApi.GetApi().post_redeemcaps("ab12cd34", this); }}.await().ok);
        Answer again = new Answer();
        // The same code in upper case is refused, so codes match regardless of case, and the
        // message quotes the upper-case form.
        RMApi.GetApi().post_redeemcaps("AB12CD34", again);
        assertFalse(again.await().ok);
        assertEquals("Code AB12CD34 was already used", again.event.m_response.message);

        // get_users reloads m_user: 110 against the 100 points a fresh login shows in the first
        // test means the code credited 10.
        new Answer() {{ RMApi.GetApi().get_users(this); }}.await();
        assertEquals(110, RMApi.GetApi().m_user.point);
    }

    @Test
    public void aRewardRedeemSpendsPointsAndStockAndIsRefusedWhenPointsAreShort() {
        login("rocky@rock.example", "rock1234");
        assertTrue(new Answer() {{ RMApi.GetApi().post_rewards_redeem(1, this); }}.await().ok);
        Answer tooDear = new Answer();
        RMApi.GetApi().post_rewards_redeem(2, tooDear);
        assertFalse(tooDear.await().ok);
        assertEquals("Not enough points", tooDear.event.m_response.message);

        // Both lists are reloaded before checking: 20 points left means reward 1 cost 80 of the
        // 100, and the refused reward 2 still shows its stock of 5.
        new Answer() {{ RMApi.GetApi().get_users(this); }}.await();
        new Answer() {{ RMApi.GetApi().get_rewards(this); }}.await();
        assertEquals(20, RMApi.GetApi().m_user.point);
        assertTrue(RMApi.GetApi().m_user.isRedeemReward(1));
        assertEquals(2, RMApi.GetApi().m_rewards.get(0).availability);
        assertEquals(5, RMApi.GetApi().m_rewards.get(1).availability);
    }

    @Test
    public void aGameInviteReachesTheOtherAccountsNotifications() {
        login("rocky@rock.example", "rock1234");
        new Answer() {{ RMApi.GetApi().post_game_sessions(this); }}.await();
        String code = RMApi.GetApi().m_gameSession.code;
        assertEquals(6, code.length());
        // User 2 is the account that is logged into next.
        assertTrue(new Answer() {{ RMApi.GetApi().post_game_session_invite(RMApi.GetApi().m_gameSession.id, 2, this); }}.await().ok);

        login("pebble@rock.example", "pebble5678");
        final int[] received = {0};
        RMApi.GetApi().setNotificationListener(new RMApi.RMNotificationListener() {
            @Override
            public void onReceiveNotification() {
                received[0]++;
            }

            @Override
            public void onFriendAvatarUpdate() {
            }

            @Override
            public void onVideoImageUpdate() {
            }
        });
        // Advances Robolectric's main-looper clock by ten seconds, running tasks posted with
        // delays up to that without any real waiting.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitFor("the invite", () -> received[0] == 1);

        RMNotification invite = RMApi.GetApi().m_notifications.get(0);
        assertEquals("invite", invite.type);
        assertEquals(code, invite.code);
        assertEquals("rocky", invite.sendername);
        assertEquals(1, RMApi.GetApi().getNotificationSize());

        Answer read = new Answer();
        // The count is 0 right after the call, before its answer arrives, so RMApi drops the read
        // notification from its count at once.
        RMApi.GetApi().patch_read_notifications(invite.id, read);
        assertEquals(0, RMApi.GetApi().getNotificationSize());
        assertTrue(read.await().ok);
    }
}
