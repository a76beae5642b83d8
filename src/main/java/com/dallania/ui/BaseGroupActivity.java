/*
 * Hosts the group-based screens in one container view and switches it between retained views (a
 * splash and a network-retry layout) and fragments (a login page or a group-select web view). On
 * creation it shows the splash and restores the stored group. startGroupLoad then checks the login
 * through AccountManager, logs in when needed, and has connectGroup launch the group report. Once
 * that load starts, ensureGroupAccess opens the dashboard activity with request code 8. Results
 * from the dashboard and from the sub-login started with request code 1 return to
 * onActivityResult, which clears or replaces the group, shows the login page or finishes.
 */
package com.dallania.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvivel.easacademy.R;
import com.dallania.account.AccountManager;
import com.dallania.account.LoginCallback;
import com.dallania.cache.CacheManager;
import com.dallania.cache.ReportLauncher;
import com.dallania.config.AppConfig;
import com.dallania.config.AppContextUtils;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.config.QrScanner;
import com.dallania.firebase.FcmRegistrar;
import com.dallania.loader.CookieHelper;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoadRequest;
import com.dallania.model.Link;
import com.dallania.ui.NativeBridge.NativeCall;

/**
 * Base class for all ui that is associated with a group to provide directory functionality
 */
public abstract class BaseGroupActivity extends android.support.v4.app.FragmentActivity implements GroupSelectListener, WebWindowListener {
    /**
     * Records that the dashboard activity was started so it is not started twice; onActivityResult
     * resets it to null.
     */
    protected Class lastTarget;
    protected AppConfig config;
    /**
     * Holds the single visible piece of content: either a retained view or the view of the
     * fragment placed under its id.
     */
    private LinearLayout container;
    /**
     * Pending scanner activity request
     */
    private QrScanner scanner;
    /**
     * Null when no stored group exists or after the user leaves the group; closeWindow and
     * ensureGroupAccess read its id directly, so it must be set for them.
     */
    protected GroupConfig group;
    private RelativeLayout splashView;

    /**
     * Called in onCreate before the content view is built
     */
    public abstract void initContent();

    /**
     * Opens the dashboard of the loaded group. Without group permission the user is logged
     * out and the login page is shown
     */
    protected final void ensureGroupAccess() {
        // An empty group cache is treated as lacking permission for the group, and the dialog's OK
        // button logs out and shows the login page.
        if (CacheManager.getInstance().groupCache.size() == 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.alert_title_group_permission_title);
            dialogBuilder.setMessage(R.string.alert_title_group_permission_msg);
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AccountManager accountManager = AccountManager.getInstance();
                            accountManager.logout(BaseGroupActivity.this, group);
                            showFallbackScreen();
                        }
                    });
            dialogBuilder.show();
        }
        else {
            // The group is stored before the dashboard opens, so a later onCreate restores it.
            group.saveGroup(this);

            Link youngestLink = (Link) CacheManager.getInstance().groupCache.getAt(0);
            // A first cached link from another group shows the login page instead of the
            // dashboard.
            if (youngestLink.getKey() != group.getGroupId()) {
                showFallbackScreen();
                return;
            }

            Runnable showDashboard = new Runnable() {

                @Override
                public void run() {
                    // Skips starting the dashboard while it is already the last target, for
                    // example when ensureGroupAccess runs again on a repeated load.
                    if (lastTarget != MultinavActivity.class) {
                        MultinavActivity nav = new MultinavActivity();
                        // Request code 8 brings the dashboard's exit result back to
                        // onActivityResult; the data URI of this activity's intent is passed on.
                        nav.startActivityWithParams(BaseGroupActivity.this, group, 8,
                                null, getIntent().getData());
                        lastTarget = MultinavActivity.class;
                    }

                }
            };

            CacheManager.getInstance().groupCache.getAt(0);
            AppConfig.getInstance(this);
            showDashboard.run();
        }

    }

    /**
     * Creates the login page fragment for the current group and puts it in the container in place
     * of the current content.
     */
    protected final void showFallbackScreen() {
        // Fallback behavior: try to display the login page
        LoginFragment frag = (LoginFragment) LoginFragment.create(LoginFragment.class, group);
        showGroupFragment(frag);
    }

    protected final void connectGroup(final EventNode event) {
        // Notifications are switched on each time the group is connected.
        FcmRegistrar.setNotificationEnabled(this, true);

        LoadListener connectListener = new LoadListener() {

            @Override
            public void onStarted(LoadRequest request) {
                // The dashboard opens as soon as the report load starts, not when it completes.
                ensureGroupAccess();
            }

            @Override
            public void onProgress(LoadRequest request) {

            }

            @Override
            public void onCompleted(LoadRequest request) {

            }

            @Override
            public void onFailed(LoadRequest request) {

            }

            @Override
            public void onError(LoadRequest request) {
                // A network error shows the retry screen, whose button repeats the whole connect
                // with the same event.
                showNetworkRetry(new Runnable() {

                    @Override
                    public void run() {
                        connectGroup(event);
                    }
                });
            }

            @Override
            public void onBitmapLoaded(LoadRequest request) {
            }
        };

        ReportLauncher.getInstance();
        ReportLauncher.launch(this, group, event, null, connectListener);
    }

    @Override
    public final void onGroupSelected(GroupConfig group) {
        // The splash covers the screen while the new group loads.
        showContentView(splashView);

        FcmRegistrar.clearTokenState(getApplicationContext());

        this.group = group;

        startGroupLoad(this.group);
    }

    @Override
    public final void showPurchase(GroupConfig groupToPurchase) {
        showContentView(splashView);
        // The stored group is cleared first, so storage holds no group until ensureGroupAccess
        // saves the new one.
        GroupConfig.clearCurrentGroup(this);

        onGroupSelected(groupToPurchase);
    }

    @Override
    public final void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Bundle b = new Bundle();
        b.putString("url", uri.toString());
        // Request code 1 sends the sub-login's result back to onActivityResult, which passes its
        // returned url to the login page's script.
        MWCWebSubLogin subLogin = new MWCWebSubLogin();
        subLogin.startActivityWithParams(this, this.group, 1, b, null);
    }

    @Override
    public final void scanQRCode(NativeCall call) {
        scanner = new QrScanner();
        scanner.startScan(this, call);
    }

    @Override
    public final void hideLoading() {
        // Leaving the group clears both the stored and the in-memory group before the group select
        // is shown.
        GroupConfig.clearCurrentGroup(this);
        group = null;

        // Reset the state of the app for new user
        showGroupSelect();
    }

    @Override
    public final void closeWindow() {
        // Reconnects the current group using an event built from its id.
        connectGroup(new EventNode(group.getGroupId()));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = AppConfig.getInstance(this);

        // initContent runs before the container and splash exist, so it cannot use them.
        initContent();

        container = new LinearLayout(this);
        container.setId(R.id.groupActivityContainer);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(container);

        splashView = new RelativeLayout(this);
        // The splash icon fills the view, centred, and the progress bar and loading text are
        // stacked at the bottom; colours come from AppConfig.
        splashView.setBackgroundColor(config.splashBackgroundColor);
        splashView.setGravity(Gravity.CENTER);
        ProgressBar pbar = new ProgressBar(this);

        ImageView icon = new ImageView(this);
        int id = AppContextUtils.getResourceId("drawable", "icon_splash", this);

        icon.setImageResource(id);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        splashView.addView(icon);

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        RelativeLayout.LayoutParams innerParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setLayoutParams(innerParam);
        splashView.addView(innerLayout);

        pbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        innerLayout.addView(pbar);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        TextView tv = new TextView(this);
        tv.setText(R.string.loadingtext);
        // The margin is in pixels, so the loading text sits 100 px above the bottom.
        textViewParams.bottomMargin = 100;
        tv.setTextColor(config.splashTextColor);
        tv.setLayoutParams(textViewParams);
        innerLayout.addView(tv);

        container.addView(splashView);

        // Without a group, restore the stored one
        if (group == null || group.getGroupId() == 0) {
            GroupConfig conf = new GroupConfig();
            conf.restoreCurrentGroup(this);
            // A stored id above 0 counts as a group. Otherwise the group select appears only in
            // debugMode, and in all other cases the splash stays with nothing loading.
            if (conf.getGroupId() > 0) {
                group = conf;
            }
            else {
                if (config.debugMode) {
                    showGroupSelect();
                }
                return;
            }
        }

        startGroupLoad(group);
    }

    private void startGroupLoad(final GroupConfig groupConfig) {
        // The cache is cleared even when the group is null or its id is not positive, in which
        // case loading stops here.
        CacheManager.getInstance().clearAll();
        if (groupConfig == null) {
            return;
        }
        final long id = groupConfig.getGroupId();
        if (id <= 0) {
            return;
        }
        final EventNode eventConf = new EventNode((int) id);

        CookieHelper.getInstance(this);

        final AccountManager accountManager = AccountManager.getInstance();
        // Second step, after an explicit login: a failed login shows the login page and a
        // successful one connects the group.
        final LoginCallback loginCallback = new LoginCallback() {

            @Override
            public final void onResult(boolean loggedIn) {
                if (!loggedIn) {
                    showFallbackScreen();
                }
                else {
                    connectGroup(eventConf);
                }
            }

            @Override
            public final void onFailure() {
                // The retry runs the same login again with this callback, so a further failure
                // offers another retry.
                final LoginCallback self = this;
                showNetworkRetry(new Runnable() {

                    @Override
                    public final void run() {
                        accountManager.login(getApplicationContext(), groupConfig, self);
                    }
                });
            }
        };

        // First step: an existing session connects straight away. Otherwise a login is attempted,
        // and when login returns false the login page is shown.
        LoginCallback isLoggedInCallback = new LoginCallback() {

            @Override
            public final void onResult(boolean loggedIn) {
                if (!loggedIn) {
                    if (!AccountManager.getInstance().login(getApplicationContext(), group, loginCallback)) {
                        showFallbackScreen();
                    }
                }
                else {
                    connectGroup(eventConf);
                }
            }

            @Override
            public final void onFailure() {
                final LoginCallback self = this;
                showNetworkRetry(new Runnable() {

                    @Override
                    public final void run() {
                        accountManager.checkLoggedIn(getApplicationContext(), groupConfig, self);
                    }
                });
            }

        };

        // Starts the chain, which ends in connectGroup, the login page or the retry screen.
        accountManager.checkLoggedIn(this, groupConfig, isLoggedInCallback);

    }

    protected final void showNetworkRetry(final Runnable retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_network_msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The dialog is skipped when the activity is finishing, but the retry layout is still
        // shown.
        if (!isFinishing()) {
            builder.create().show();
        }

        View networkRetryView = getLayoutInflater().inflate(R.layout.networkretry, null);
        networkRetryView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        showContentView(networkRetryView);
        // The retry view must already be in the container for findViewById to find its button,
        // which is why showContentView runs first.
        Button ok = (Button) findViewById(R.id.retryButton);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The retry runs first, then the splash replaces the retry layout while the retry
                // works.
                retry.run();
                showContentView(splashView);
            }
        });
    }

    protected final void showContentView(View retained) {
        // A view that already has a parent is already shown, and adding it again would throw
        // IllegalStateException.
        if (retained.getParent() != null) {
            return;
        }

        // Replace the current view with the retained one
        View current = container.getChildAt(0);
        // Add the new content view
        container.addView(retained);

        // Hide the fragment in the container if it's shown
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.Fragment shown = fm.findFragmentById(R.id.groupActivityContainer);
        // A fragment in the container is removed by a transaction, which also takes its view out;
        // otherwise the previous view is removed directly. commitAllowingStateLoss lets this run
        // even after the state has been saved.
        if (shown != null) {
            android.support.v4.app.FragmentTransaction t = fm.beginTransaction();
            t.remove(shown);
            t.commitAllowingStateLoss();
        }
        else {
            // Replace the current view with the retained one
            container.removeView(current);
        }
    }

    private void showGroupFragment(android.support.v4.app.Fragment fragment) {
        // Replace the current view with the retained one
        View current = container.getChildAt(0);

        // Add the fragment
        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Every fragment shown here gets the tag "groupselect", including the login page.
        t.replace(R.id.groupActivityContainer, fragment, "groupselect");
        t.commitAllowingStateLoss();

        container.removeView(current);
    }

    private void showGroupSelect() {
        // Reset the state of the app for new user
        CacheManager.getInstance().clearAll();

        // Group select is a WebViewFragment, shown after the cache has been cleared.
        WebViewFragment frag = new WebViewFragment();
        showGroupFragment(frag);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Handle any pending scanner or url call
        lastTarget = null;

        // The pending scanner may consume the result, and it is dropped only once it reports the
        // result as handled.
        if (scanner != null) {
            if (scanner.onActivityResult(requestCode, data)) {
                scanner = null;
            }
        }

        // Result codes are tested against flag masks through ResultCodes, and the request code
        // tells which started activity answered.
        if (ResultCodes.matchesResultMask(resultCode, 65536)) {
            Bundle resultData = data.getExtras();
            if (requestCode == 1) {
                String returnUrl = (String) resultData.get("url");
                android.support.v4.app.Fragment shown = getSupportFragmentManager().findFragmentById(R.id.groupActivityContainer);
                if (shown instanceof LoginFragment) {
                    LoginFragment loginFragment = (LoginFragment) shown;

                    String[] param = { returnUrl };
                    // The returned url reaches the page script as the single argument of
                    // onCloseWindow, and only when the login page is showing.
                    loginFragment.webView.callFunction("onCloseWindow", param);
                }
            }
        }

        // Handle multi navigation exit
        if (requestCode == 8) {
            // The login screen's exit, handed on by the dashboard, ends the app.
            if (ResultCodes.matchesResultMask(resultCode, 131072)) {
                finish();
            }
            // The mask checks are not exclusive, so each one that matches runs its branch in
            // order. This branch returns to group select in debugMode and to the login page
            // otherwise.
            if (ResultCodes.matchesResultMask(resultCode, 196608)) {
                if (config.debugMode) {
                    GroupConfig.clearCurrentGroup(this);
                    group = null;
                    showGroupSelect();
                }
                else {
                    showFallbackScreen();
                }
            }

            if (ResultCodes.matchesResultMask(resultCode, 262144)) {
                GroupConfig.clearCurrentGroup(this);
                group = null;
                showGroupSelect();
            }
            if (ResultCodes.matchesResultMask(resultCode, 327680)) {
                GroupConfig.clearCurrentGroup(this);
                // The replacement group is built from the "newconfig" bundle in the result extras
                // and loaded as if the user had selected it.
                GroupConfig newConfig = new GroupConfig(data.getExtras().getBundle("newconfig"));
                onGroupSelected(newConfig);
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
