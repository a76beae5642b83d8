/*
 * Tests AccountManager against a local PortalServer, with the Robolectric main looper idled while
 * each test waits. It covers login with credentials held in memory, how those credentials are
 * stored after a right and a wrong password, login again from stored credentials, what logout
 * clears, and a server that does not answer. Answer turns each login or check into a value: true
 * or false from onResult, or null from onFailure. The AccountManager singleton, its cookies and
 * the stored group are shared by all the tests.
 */
package com.dallania.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dallania.LoadEvents;
import com.dallania.cache.CacheManager;
import com.dallania.config.GroupConfig;
import com.dallania.loader.CookieHelper;
import com.dallania.model.Link;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /** The answer a LoginCallback got: true/false from onResult, null from onFailure. */
    static final class Answer implements LoginCallback {
        /**
         * Set by both callbacks, so await also ends when the login fails without a result.
         */
        boolean done;
        /**
         * Stays null when onFailure ends the call, which lets a test tell a failure apart from a
         * rejected login.
         */
        Boolean result;

        @Override
        public void onResult(boolean loggedIn) {
            done = true;
            result = loggedIn;
        }

        @Override
        public void onFailure() {
            done = true;
        }

        /**
         * Polls for up to about ten seconds and fails with "timed out" if neither callback ran.
         */
        Boolean await() throws Exception {
            LoadEvents.await(() -> done);
            return result;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupConfig group = LoadEvents.group();
    /**
     * One shared instance, so credentials set by one test remain for the next.
     */
    private final AccountManager accounts = AccountManager.getInstance();

    /**
     * Runs once for the class; serverDownEndsInFailure restarts the server in its finally block,
     * so later tests still find it running.
     */
    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    /**
     * The credentials go into the manager's fields first, and login must return true, meaning a
     * request was sent, before the test waits for its answer.
     */
    private Boolean login(String user, String password) throws Exception {
        accounts.username = user;
        accounts.password = password;
        Answer answer = new Answer();
        assertTrue(accounts.login(context, group, answer));
        return answer.await();
    }

    private Boolean checkLoggedIn() throws Exception {
        Answer answer = new Answer();
        accounts.checkLoggedIn(context, group, answer);
        return answer.await();
    }

    @Test
    public void loginStoresTheCredentialsEncryptedOnlyWhenTheyAreRight() throws Exception {
        // The group is saved first so that findStoredGroup has an entry for the login to write the
        // credentials into.
        group.saveGroup(context);
        assertEquals(false, login("anna@example.org", "wrong"));
        // A rejected login leaves no password in the stored group.
        assertNull(group.findStoredGroup(context).get("config.password"));
        assertEquals(false, checkLoggedIn());

        assertEquals(true, login("anna@example.org", "tulip-42"));
        Map<String, String> stored = group.findStoredGroup(context);
        assertNotEquals("tulip-42", stored.get("config.password"));
        assertFalse(stored.get("config.username").contains("anna"));
        assertEquals(true, checkLoggedIn());
    }

    @Test
    public void storedCredentialsLogInAgainAndLogoutEndsTheSession() throws Exception {
        assertEquals(true, login("anna@example.org", "tulip-42"));
        // Dropping the cookies ends the session on the client side while the stored credentials
        // stay in place.
        CookieHelper.clearCookies();
        assertEquals(false, checkLoggedIn());

        // Nothing in memory: the stored, encrypted credentials are used.
        Answer answer = new Answer();
        assertTrue(accounts.login(context, group, answer));
        assertEquals(true, answer.await());
        assertEquals("[all, all-android]", FirebaseMessaging.getInstance().topics.toString());
        // Puts an entry in the group cache so that the clear done by logout can be seen.
        CacheManager.getInstance().groupCache.add(new Link(141));

        accounts.logout(context, group);
        // Logout is sent asynchronously, so the test waits until the server's latest hit carries a
        // logout parameter.
        LoadEvents.await(() -> PortalServer.hits().get(PortalServer.hits().size() - 1).query.containsKey("logout"));
        assertEquals(0, CacheManager.getInstance().groupCache.size());
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());
        assertFalse(new GroupConfig().restoreCurrentGroup(context));
        assertEquals(false, checkLoggedIn());
        // The password is blanked, so no login can be made from what is stored.
        assertFalse(accounts.login(context, group, new Answer()));
    }

    @Test
    public void serverDownEndsInFailure() throws Exception {
        // With no server, login ends in onFailure, which gives null rather than false.
        PortalServer.stop();
        try {
            assertNull(login("anna@example.org", "tulip-42"));
        } finally {
            PortalServer.start();
        }
    }
}
