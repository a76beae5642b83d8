/*
 * Manages one shared login session against a group's mobile URL. login takes credentials from the
 * public fields, or from the group's stored encrypted pair when both fields are empty, and posts
 * them through the request queue, while checkLoggedIn sends an islogin query to the same URL. Both
 * requests report back through the shared listener: onStarted reads the first response byte,
 * persists credentials and enables notifications on success, and then empties the in-memory
 * username and password. logout overwrites the stored password, clears token state, cookies, cache
 * and the current channel selection, and queues a non-cancelable logout request.
 */
package com.dallania.account;

import android.content.Context;
import android.util.Pair;

import com.dallania.cache.CacheManager;
import com.dallania.config.GroupConfig;
import com.dallania.config.SecureTokenCipher;
import com.dallania.config.UrlBuilder;
import com.dallania.firebase.FcmRegistrar;
import com.dallania.loader.CookieHelper;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoaderHandler;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.RequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class AccountManager implements LoadListener {
    private static AccountManager instance;
    /**
     * Each value gets its own cipher key, and login must decrypt with the same key and label that
     * saveCredentials used to encrypt.
     */
    private static final byte[] usernameKey = "USERNAME_KEY_PLACEHOLDER".getBytes();
    private static final byte[] passwordKey = "PASSWORD_KEY_PLACEHOLDER".getBytes();
    private static String userKeyName = "usrkey";
    private static String passKeyName = "passkey";
    private static String loginAction = "login";
    private static String loginOfAction = "loginof";
    /**
     * Set only in onStarted, from the reply to the last login or islogin request.
     */
    private boolean loggedIn = false;
    /**
     * Credentials for the next login call; onStarted empties both after every response handled
     * without error.
     */
    public String username = "";
    public String password = "";
    /**
     * login and checkLoggedIn attach this handler to their requests, so their events reach the
     * LoadListener methods of this instance.
     */
    public LoaderHandler listener = new LoaderHandler(this);

    private AccountManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * logout's request listener calls this on start, failure and error, so local state is wiped
     * whatever the server replies.
     */
    public static void clearAll(Context context) {
        // The helper is obtained with the application context before the static clearCookies call
        // uses it.
        CookieHelper.getInstance(context.getApplicationContext());
        CookieHelper.clearCookies();
        FcmRegistrar.setNotificationEnabled(context, false);
        ChannelSelection.current = null;
    }

    /**
     * Encrypts each value with its own key and label and hands both ciphertexts to the group for
     * storage; logout calls it with an empty password to overwrite the stored one.
     */
    private static void saveCredentials(Context context, GroupConfig group, String username, String password) {
        SecureTokenCipher cipher = new SecureTokenCipher(context, usernameKey);
        String encryptedUsername = cipher.encrypt(username, "xFYUTR");
        cipher = new SecureTokenCipher(context, passwordKey);
        String encryptedPassword = cipher.encrypt(password, "hKOESF");
        group.saveCredentials(context, encryptedUsername, encryptedPassword);
    }

    public final void logout(Context context, GroupConfig group) {
        GroupConfig.clearCurrentGroup(context);
        saveCredentials(context, group, username, "");
        username = "";
        password = "";
        FcmRegistrar.setNotificationEnabled(context, false);
        FcmRegistrar.clearTokenState(context);
        // Cancelled requests are dropped from the queue before the logout request is added.
        RequestQueue.getInstance().removeCancelled();
        String groupUrl = UrlBuilder.appendParams(group.mobileUrl, "logout=1");
        LoadRequest request = new LoadRequest(context, group, UrlBuilder.create(groupUrl, context), new LoaderHandler(
                new LoadListener() {
                    @Override
                    public final void onStarted(LoadRequest request) {
                        AccountManager.clearAll((request.getContext()));
                    }

                    @Override
                    public final void onProgress(LoadRequest request) {
                    }

                    @Override
                    public final void onCompleted(LoadRequest request) {
                    }

                    @Override
                    public final void onFailed(LoadRequest request) {
                        AccountManager.clearAll((request.getContext()));
                    }

                    @Override
                    public final void onError(LoadRequest request) {
                        AccountManager.clearAll((request.getContext()));
                    }

                    @Override
                    public final void onBitmapLoaded(LoadRequest request) {
                    }
                }));
        RequestQueue queue = RequestQueue.getInstance();
        request.cancelable = false;
        queue.enqueue(request);
        // The selection and cache are cleared at once, without waiting for the server's reply.
        ChannelSelection.current = null;
        CacheManager.getInstance().clearAll();
    }

    @Override
    public final void onStarted(LoadRequest request) {
        // A request with an error code is left to onError, and no state changes here.
        if (request.errorCode != 0)
            return;
        int status = 0;
        // Only the first byte of the first response stream is read; no stream or an IOException
        // leaves status at 0.
        InputStream s = request.streams.size() == 0 ? null : request.streams.remove(0);
        if (s != null) {
            try {
                status = s.read();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Success only when that byte equals 0x32; any other value, including -1 at end of stream,
        // counts as logged out.
        loggedIn = status == 0x32;
        LoginCallback callback = (LoginCallback) request.tag;
        Context context = request.getContext();
        if (!loggedIn) {
            username = "";
            password = "";
            FcmRegistrar.setNotificationEnabled(context, false);
        } else if (!username.equals("")) {
            request.group.saveGroup(context);
            saveCredentials(context, request.group, username, password);
            FcmRegistrar.setNotificationEnabled(context, true);
        }
        // Cleared on every handled reply, so the next login with empty fields reloads the stored
        // pair.
        username = "";
        password = "";
        if (callback != null)
            callback.onResult(loggedIn);
    }

    /**
     * The answer arrives later through callback.onResult or onFailure, not through the returned
     * value.
     */
    public final boolean checkLoggedIn(Context context, GroupConfig group, LoginCallback callback) {
        String groupUrl = UrlBuilder.appendParams(group.mobileUrl, "islogin=1");
        LoadRequest request = new LoadRequest(context, group, UrlBuilder.create(groupUrl, context), listener);
        request.cancelable = false;
        // The callback rides on the request tag, and onStarted and onError cast it back.
        request.tag = callback;
        RequestQueue.getInstance().enqueue(request);
        return false;
    }

    @Override
    public final void onProgress(LoadRequest request) {
    }

    @Override
    public final void onCompleted(LoadRequest request) {
    }

    @Override
    public final void onFailed(LoadRequest request) {
    }

    @Override
    public final void onError(LoadRequest request) {
        // Only requests carrying a nonzero error code reach the callback's onFailure.
        if (request.errorCode != 0) {
            LoginCallback callback = (LoginCallback) request.tag;
            if (callback != null)
                callback.onFailure();
        }
    }

    @Override
    public final void onBitmapLoaded(LoadRequest request) {
    }

    /**
     * Returns false without sending anything when no non-empty username and password are
     * available; otherwise queues the login POST and returns true, with the outcome delivered
     * through the callback.
     */
    public final boolean login(final Context context, GroupConfig group, LoginCallback callback) {
        // The stored pair is used only when both fields are empty; if only one was set, the call
        // stops at the checks below.
        if (username.equals("") && password.equals("")) {
            String[] credentials = null;
            Pair<String, String> storedLogin = null;
            Map<String, String> groupInfo = group.findStoredGroup(context);
            if (groupInfo != null && groupInfo.containsKey("config.username") && groupInfo.containsKey("config.password"))
                storedLogin = new Pair<>(groupInfo.get("config.username"), groupInfo.get("config.password"));

            if (storedLogin != null) {
                String encryptedUsername = storedLogin.first;
                String encryptedPassword = storedLogin.second;
                // An empty ciphertext on either side, or a null from decrypt, means no stored
                // login.
                if (!encryptedPassword.isEmpty() && !encryptedUsername.isEmpty()) {
                    String decryptedUsername = new SecureTokenCipher(context, usernameKey).decrypt(encryptedUsername, "xFYUTR");
                    String decryptedPassword = new SecureTokenCipher(context, passwordKey).decrypt(encryptedPassword, "hKOESF");
                    if (decryptedUsername != null && decryptedPassword != null) {
                        credentials = new String[]{decryptedUsername, decryptedPassword};
                    }
                }
            }
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        // Notifications are switched off before the attempt; onStarted turns them back on only
        // after a successful login with credentials.
        FcmRegistrar.setNotificationEnabled(context, false);
        if (username.equals(""))
            return false;
        if (password.equals(""))
            return false;
        String groupUrl = UrlBuilder.appendParams(group.mobileUrl, "login=1");
        LoadRequest loadRequest = new LoadRequest(context, group, UrlBuilder.create(groupUrl, context), listener);
        loadRequest.tag = callback;
        // Credentials travel as the form fields u_username and u_pwd.
        loadRequest.addFormParam("u_username", username);
        loadRequest.addFormParam("u_pwd", password);
        RequestQueue.getInstance().enqueue(loadRequest);
        return true;

    }
}
