/*
 * Supplies default implementations of the NativeApi calls that page script makes into the app,
 * built on a Context and an optional GroupConfig. Asynchronous calls follow one pattern: the
 * method stores its answer in call.result, runs the NativeCall to hand it back, and returns the
 * shared NativeBridge.voidResult, so nothing is returned directly. Login and login checks go
 * through the shared AccountManager and report "success", "invalid" or "network". With no group,
 * both answer "invalid" at once. Several window and media calls are left empty here.
 */
package com.dallania.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import com.dallania.account.AccountManager;
import com.dallania.account.LoginCallback;
import com.dallania.config.GroupConfig;
import com.dallania.config.NetworkStatus;
import com.dallania.config.UrlBuilder;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.RequestQueue;
import com.dallania.ui.NativeBridge.NativeCall;
import com.dallania.ui.NativeBridge.VoidResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for the native Api methods. Executes generic implementations for
 * each method
 */
public abstract class BaseBridge implements NativeApi {
    /**
     * Used for toasts and system services, and as the context of account and load requests.
     */
    Context context;
    /**
     * Null when built with the one-argument constructor; changeGroup, isLogin and login then take
     * their no-group branches.
     */
    GroupConfig group;

    public BaseBridge(Context context) {
        this(context, null);
    }

    public BaseBridge(Context context, GroupConfig group) {
        this.context = context;
        this.group = group;
    }

    @Override
    public void alert(final NativeCall call, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public VoidResult asyncTimeout(final NativeCall call, final Long milliseconds) {
        // The Handler is bound to the calling thread's Looper, so the call runs on that thread
        // after the delay, while voidResult is returned straight away.
        new Handler().postDelayed(call, milliseconds);
        return NativeBridge.voidResult;
    }

    @Override
    public VoidResult changeGroup(final NativeCall call, Long groupId) {
        // With no group the result is the number 0. Otherwise it is a Boolean telling whether the
        // requested id equals the current group's id, for example true for 42 when the group id is
        // 42.
        call.result = group == null ? 0 : groupId == group.getGroupId();
        call.run();
        return NativeBridge.voidResult;
    }

    @Override
    public void closeWindow(NativeCall call) {
    }

    @Override
    public VoidResult downloadFile(NativeCall call, String url) {
        return NativeBridge.voidResult;
    }

    @Override
    public String echo(NativeCall call, String message) {
        return message;
    }

    @Override
    public VoidResult getActiveGroups(final NativeCall call) {
        ArrayList<Object> activeGroups = new ArrayList<>(1);
        // The id list is wrapped as the single element of an outer list, so the result has the
        // form [[ids]].
        activeGroups.add(GroupConfig.listGroupIds(context));
        call.result = activeGroups;
        call.run();
        return NativeBridge.voidResult;
    }

    @Override
    public void getReachabilityStatus(final NativeCall call) {
        // Only stores the status on the call; unlike the VoidResult methods here, it does not run
        // the call.
        call.result = NetworkStatus.getStatus(context);
    }

    @Override
    public VoidResult inAppPurchase(final NativeCall call, String productId, String metaData,
                                    String callback) {

        // Purchases are always answered as cancelled, given as a code followed by its label.
        String[] param = new String[2];
        param[0] = "cancel";
        param[1] = "Cancel";
        call.result = param;
        call.run();

        return NativeBridge.voidResult;
    }

    @Override
    public VoidResult isLogin(final NativeCall call) {
        if (group == null) {
            call.result = "invalid";
            call.run();
        } else {
            // The answer arrives through the callback: "success" or "invalid" from the login
            // check, or "network" when the check itself fails.
            AccountManager.getInstance().checkLoggedIn(context, group, new LoginCallback() {

                @Override
                public final void onResult(boolean loggedIn) {
                    call.result = loggedIn ? "success" : "invalid";
                    call.run();
                }

                @Override
                public final void onFailure() {
                    call.result = "network";
                    call.run();
                }
            });
        }
        return NativeBridge.voidResult;
    }

    @Override
    public VoidResult login(final NativeCall call, String email, String password) {
        if (group == null) {
            call.result = "invalid";
            call.run();
        } else {
            AccountManager am = AccountManager.getInstance();
            LoginCallback callback = new LoginCallback() {

                @Override
                public final void onResult(boolean loggedIn) {
                    call.result = loggedIn ? "success" : "invalid";
                    call.run();
                }

                @Override
                public final void onFailure() {
                    call.result = "network";
                    call.run();
                }
            };
            // Only the email is trimmed; the password is sent exactly as given.
            String username = email.trim();
            String loginUrl = UrlBuilder.appendParams(group.mobileUrl, "login=1");
            // The credentials are set on the shared AccountManager before the request is queued,
            // so they are already in place when am.listener receives the response.
            am.username = username;
            am.password = password;
            LoadRequest request = new LoadRequest(context, group, UrlBuilder.create(loginUrl, context),
                    am.listener);
            // The callback travels with the request as its tag, because the request's listener is
            // the AccountManager's shared am.listener and not the callback.
            request.tag = callback;
            // The login request is marked non-cancelable.
            request.cancelable = false;
            request.addFormParam("u_username", username);
            request.addFormParam("u_pwd", password);
            RequestQueue.getInstance().enqueue(request);
        }
        return NativeBridge.voidResult;
    }

    @Override
    public void openModulePoster(NativeCall call, Long moduleId, final Long eventId, Long conferenceOrEvent,
                                 final Long moduleGroup) {
    }

    @Override
    public void openModuleVideo(NativeCall call, Long moduleId, final Long eventId, final Long conferenceOrEvent,
                                final Long module_group) {
    }

    @Override
    public void openSlidesVideo(NativeCall call, Long slide_id, ArrayList<HashMap<String, Object>> slideData) {
    }

    @Override
    public void openURLExtern(NativeCall call, String url) {
    }

    @Override
    public void openWindowURL(NativeCall call, String url) {
    }

    @Override
    public VoidResult requestLogin(NativeCall call) {
        return NativeBridge.voidResult;
    }

    @Override
    public VoidResult scanQRCode(NativeCall call) {
        return NativeBridge.voidResult;
    }

    @Override
    public void showNavigationBar(NativeCall call, Boolean show) {
    }

    @Override
    public void splitWindow(NativeCall call, Long position) {
    }

    @Override
    public void vibrate(final NativeCall call, ArrayList<Long> pattern) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate unless the ringer is silent
        switch (audio.getRingerMode()) {
            // Silent mode matches no case, so nothing happens then.
            case AudioManager.RINGER_MODE_VIBRATE:
            case AudioManager.RINGER_MODE_NORMAL:
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v.hasVibrator()) {
                    // Null entries stay 0. With [0, 200, null, 300] the array is {0, 200, 0, 300}:
                    // no delay, 200 ms on, no pause, 300 ms on.
                    long[] vibratorPattern = new long[pattern.size()];
                    for (int i = 0; i < pattern.size(); i++) {
                        if (pattern.get(i) != null)
                            vibratorPattern[i] = pattern.get(i);
                    }
                    // A repeat index of -1 plays the pattern once.
                    v.vibrate(vibratorPattern, -1);

                }
                break;
        }
    }

}
