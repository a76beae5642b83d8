/*
 * Runs the main screen: a drawer, a top bar built in code, a navigation web view and, on tablets
 * only, a second content web view beside it in a split whose widths onSplitChanged sets. On phones
 * contentWebView and contentLayout are aliases of webView and mainLayout, so every "contentWebView
 * != webView" check sends a script call to the second view only when one exists. Progress and
 * retry layouts cover the web view while a page or scope loads, and each failure installs a
 * one-shot retry listener. Notifications, gateway links, closed modules and windows, back presses
 * and returns to the foreground are passed to the pages as script calls.
 */
package com.dallania.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.norvivel.easacademy.R;
import com.dallania.cache.CacheManager;
import com.dallania.config.AppConfig;
import com.dallania.config.DisplayUtils;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.config.GroupNode;
import com.dallania.firebase.FcmRegistrar;
import com.dallania.loader.LoadRequest;
import com.dallania.model.Link;
import com.dallania.ui.viewer.MWCViewerActivity;

import java.util.HashMap;

/**
 * Main screen: a navigation web view, plus a separate content web view
 * beside it on tablets.
 */
public class MultinavActivity extends BaseModuleActivity implements PopupMenu.OnMenuItemClickListener,GroupSelectListener  {

    /**
     * Found in onCreate; the settings button and the drawer's item selection open and close it.
     */
    DrawerLayout drawerLayout;



    protected String lastUrl = "";
    protected String lastTitle = "";




    protected LinearLayout browseLayout = null;

    protected LinearLayout mainLayout = null;
    protected ScriptWebView contentWebView = null;
    protected RelativeLayout webViewLayout = null;
    protected ViewGroup contentLayout = null;
    protected LinearLayout progressLayout = null;
    protected LinearLayout retryLayout = null;
    protected ImageButton retryButton = null;

    /**
     * Fragment currently shown over the content area, or null. closeModuleFragment removes it and
     * tells the pages which module closed.
     */
    protected ScopeProvider moduleFragment = null;


    /**
     * Split state last passed to onSplitChanged on tablets; it stays true on phones.
     */
    protected boolean browseVisible = true;



    /**
     * Loads through the base class unless the url contains "data:text/html". A configured
     * "data:text/html,..." home page is therefore skipped, and whatever is shown stays.
     */
    private void openUrl(String url) {
        if (!url.contains("data:text/html")) {
            Uri.parse(url);
            super.loadPageUrl(url);
        }
    }

    /**
     * Tablets may rotate between the two landscape orientations; phones are locked to portrait.
     */
    private void updateOrientation() {
        int orientation;
        orientation = AppConfig.isTablet(this)?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(orientation);
    }

    /**
     * Brings contentWebView back to the front before the fragment is removed. The notice sent to
     * the pages carries cm_id and c_id from the scope's first child when hasChildren() is false,
     * and 0 for both otherwise. The content view is called only when it is separate, then webView,
     * so a phone's single view gets the notice once.
     */
    private void closeModuleFragment() {
        if (moduleFragment == null) {
            return;
        }

        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        contentWebView.bringToFront();
        if (moduleFragment != null) {
            GroupNode scope = moduleFragment.getScope();
            ft.remove((android.support.v4.app.Fragment)moduleFragment).commit();
            moduleFragment = null;

            HashMap<String, Object> data = new HashMap<String, Object>();
            if (!scope.hasChildren()) {
                data.put("cm_id", new Integer(scope.getChild(0).moduleId));
                data.put("c_id", new Integer(scope.getChild(0).conferenceId));
            } else {
                data.put("cm_id", new Integer(0));
                data.put("c_id", new Integer(0));
            }

            if (webView != contentWebView && contentWebView != null) {
                contentWebView.callFunction("onCloseModule", new HashMap[] { data });
            }

            webView.callFunction("onCloseModule", new HashMap[] { data });
        }
    }

    /**
     * Creates the navigation web view and, on tablets only, the content web view, then places
     * them. Adding webView at index 0 draws it beneath the layout's existing children.
     */
    @Override
    protected final void onCreateContent(Bundle savedState) {


            webView = createWebClient("webview", savedState);
        if (AppConfig.isTablet(this))
            contentWebView = createWebClient("contentwebview", savedState);
        mainLayout = (LinearLayout) findViewById(R.id.multinavMainLayout);
        browseLayout = (LinearLayout) findViewById(R.id.multinavBrowseLayout);
        webViewLayout = (RelativeLayout) findViewById(R.id.multinavWebViewLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(params);

        webViewLayout.addView(webView,0);

        retryLayout = (LinearLayout) findViewById(R.id.multinavRetryLayout);
        retryButton = (ImageButton) findViewById(R.id.btnMultinavRetry);
        // The icon takes the tap that the layout's retry listener waits for: hand it on.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLayout.performClick();
            }
        });

        progressLayout = (LinearLayout) findViewById(R.id.multinavWebViewProgress);

        if (AppConfig.isTablet(this)) {
            contentLayout = (RelativeLayout) findViewById(R.id.multinavContentLayout);
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            contentWebView.setLayoutParams(params);
            contentLayout.addView(contentWebView);
            contentLayout.bringToFront();
        } else {
            // Phones share one web view and one layout for both roles.
            contentWebView = webView;
            contentLayout = mainLayout;
        }
    }

    /**
     * A progress of 1000 hides the progress layout, makes the reporting view transparent and shows
     * the retry layout. A retry tap reloads both views, restores their alpha and removes its own
     * listener, so a later tap does nothing until the next failure.
     */
    @Override
    public final void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);
        if (progress == 1000) {
            progressLayout.setVisibility(View.INVISIBLE);
            view.setAlpha(0);
            retryLayout.setVisibility(View.VISIBLE);

            retryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        webView.reload();
                    webView.setAlpha(1.0F);
                        if (contentWebView != webView) {
                            contentWebView.reload();
                            contentWebView.setAlpha(1.0F);

                        }

                        retryLayout.setVisibility(View.GONE);
                        retryLayout.setOnClickListener(null);
                    }

            });
        }

    }
    /**
     * While a selected entry loads, the progress layout shows and the navigation view is hidden by
     * alpha; onScopeClosed reverses both.
     */
    @Override
    protected final void onEntrySelected(GroupNode scope) {
        super.onEntrySelected(scope);
        progressLayout.setVisibility(View.VISIBLE);
        webView.setAlpha(0);

    }




    /**
     * On ERROR_NO_CONNECTION the same retry layout is shown, but its tap reopens the scope that
     * failed instead of reloading the pages.
     */
    @Override
    public final void onScopeResult(final GroupNode scope, int progress) {
        super.onScopeResult(scope, progress);
        if (progress == LoadRequest.ERROR_NO_CONNECTION) {
            webView.setAlpha(0);

            progressLayout.setVisibility(View.INVISIBLE);
            retryLayout.setVisibility(View.VISIBLE);
            retryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    webView.setAlpha(1.0F);
                    openScope(scope);


                    retryLayout.setVisibility(View.GONE);
                    retryLayout.setOnClickListener(null);
                }
            });
        }

    }


    /**
     * Hands the chosen group back to the caller. The config is saved into a bundle under
     * "newconfig" on this activity's own launch intent and returned with result code 0x50000, and
     * then the screen closes.
     */
    @Override
    public final void onGroupSelected(GroupConfig groupConfig) {

        Intent intent = getIntent();
        Bundle b = new Bundle();
        groupConfig.saveToBundle(b);
        intent.putExtra("newconfig", b);
        setResult(0x50000, intent);

        finish();

    }




    @Override
    protected final void onModuleOpened(EventNode event) {

        (new StillCompositionActivity()).startWithScope(this, event);
    }



    /**
     * Copies every key of the bundle into a map and calls onNotification with it, on the content
     * view first when it is separate, then on webView.
     */
    @Override
    protected final void onBundleReady(Bundle bundle) {


        HashMap<String, Object> data = new HashMap<String, Object>();
        for (String key : bundle.keySet()) {
            data.put(key, bundle.get(key));
        }


            if (contentWebView != webView) {
            contentWebView.callFunction("onNotification", new HashMap[] { data });
        }

        webView.callFunction("onNotification", new HashMap[] { data });

    }

    @Override
    protected final void onScopeClosed(GroupNode scope) {
        super.onScopeClosed(scope);
        progressLayout.setVisibility(View.INVISIBLE);
        webView.setAlpha(1.0F);
    }

    /**
     * On tablets any open module fragment is closed before the poster screen starts.
     */
    @Override
    protected final void onPosterOpened(final EventNode event) {


        if (AppConfig.isTablet(this)) {
            closeModuleFragment();
        }
        (new EPosterCompositionActivity()).startWithScope(this, event);

    }


    @Override
    protected final void onPageFinished(String url) {

        progressLayout.setVisibility(View.INVISIBLE);

    }


    @Override
    protected final void setToolbarVisible(boolean visible) {
    }

    /**
     * Works on tablets only; phones ignore it. Shown: both panes get zero width and share the row
     * by weights 4 and 9, e.g. 400 px and 900 px of a 1300 px row. Hidden: the module fragment is
     * closed first, the browse pane takes the full width and the content pane is gone.
     */
    @Override
    protected final void onSplitChanged(boolean visible){

        if (AppConfig.isTablet(this)) {
            browseVisible = visible;
            if (visible) {
                browseLayout.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                4.0F
                        )
                );
                contentLayout.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                9.0F
                        )
                );
                contentLayout.setVisibility(View.VISIBLE);
            } else {
                closeModuleFragment();
                browseLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT));
                contentLayout.setVisibility(View.GONE);
            }
        }


    }

    @Override
    protected final boolean isHookEnabled() {
        return true;
    }






    /**
     * Each ready scope opens in a separate viewer activity.
     */
    @Override
    protected final void onScopeReady(GroupNode scope) {

        (new MWCViewerActivity()).startWithScope(this, scope);
    }

    /**
     * Opens the url in a full-screen web view activity with request code 1, closing any module
     * fragment first on tablets.
     */
    @Override
    protected final void openWindow(String url) {
        if (AppConfig.isTablet(this)) {
            closeModuleFragment();
        }
        Uri uri = Uri.parse(url);

        Bundle b = new Bundle();
        b.putString("url", uri.toString());
        (new MultinavFullscreenWebViewActivity()).launchFor(this, 1, b);
    }


    /**
     * Resets both views to the home state and collapses the split. With isLaunch true, a restored
     * navigation view keeps its page and the tablet panel is not reloaded; with isLaunch false,
     * both urls always load. On phones clearPage runs twice on the one view. On tablets panelUrl
     * must be non-null, since contains() is called on it.
     */
    public final void navigateHome(boolean isLaunch) {
        closeModuleFragment();

        webView.clearPage();
        contentWebView.clearPage();
        webView.setAlpha(1.0F);
        if (contentWebView != webView)
            contentWebView.setAlpha(1.0F);

        progressLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        if (!isLaunch || !webView.isRestored())
            openUrl(params.homeUrl);
        if (AppConfig.isTablet(this) && (!isLaunch || !webView.isRestored())) {
            String panelUrl = params.panelUrl;
            // The panel url goes straight to the content view's loadUrl, with the same
            // data:text/html filter as openUrl.
            if (!panelUrl.contains("data:text/html")) {
                Uri uri = Uri.parse(panelUrl);

                contentWebView.loadUrl(panelUrl);
            }
        }

        onSplitChanged(false);
    }

    /**
     * After the base handling, a separate content view also gets onCloseWindow with the closed
     * url.
     */
    @Override
    protected final void notifyWindowClosed(String url) {
        super.notifyWindowClosed(url);
        if (webView != contentWebView && contentWebView != null) {
            contentWebView.callFunction("onCloseWindow", new String[] { url });
        }
    }
    /**
     * A childless scope is cast to EventNode for its ids, so it must be one or the cast throws. A
     * scope with children sends 0 for both ids to the separate content view.
     */
    @Override
    protected final void notifyScopeClosed(GroupNode scope) {
        super.notifyScopeClosed(scope);
        if (webView != contentWebView && contentWebView != null) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            if (!scope.hasChildren()) {
                data.put("cm_id", new Integer(((EventNode)scope).moduleId));
                data.put("c_id", new Integer(((EventNode)scope).conferenceId));
            } else {
                data.put("cm_id", new Integer(0));
                data.put("c_id", new Integer(0));
            }

            contentWebView.callFunction("onCloseModule", new HashMap[] { data });
        }
    }

  @Override
    protected final void onCloseRequested() {
    }

  @Override
    protected final void onNavigationDone() {
    }

    /**
     * When pageIndex equals 1000, the navigation view is made visible again, the retry layout is
     * hidden, currentUrl is reloaded and true is returned; otherwise the result is false.
     */
    @Override
    public final boolean requiresLogin() {
        if (pageIndex == 1000) {
            webView.setAlpha(1.0F);
            retryLayout.setVisibility(View.GONE);
            openUrl(currentUrl);
            return true;
        }
        return false;
    }

    /**
     * After the base back handling, a separate content view is told with onBack and an empty
     * argument list.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (contentWebView != null && webView != contentWebView) {
            contentWebView.callFunction("onBack", new HashMap[0]);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        // Window features must be requested before setContentView adds any content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.multinav_layout);
        // The layout is set before super.onCreate so that the views onCreateContent looks up by id
        // already exist.
        super.onCreate(savedInstanceState);
        updateOrientation();



         drawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);


        NavigationView navigationView = (NavigationView) findViewById((R.id.nav_view));

        int backcolor=getResources().getColor(R.color.foreground_darker);

         navigationView.setBackgroundColor(backcolor);
        // Drawer items use black text on a light background and white text on a dark one.
        navigationView.setItemTextColor(DisplayUtils.isLightColor(backcolor)? ColorStateList.valueOf(0xff000000):ColorStateList.valueOf(0xffffffff));

        // The group switcher item is shown only in debug mode.
        if (prefs.debugMode) {

            MenuItem groupmenu = navigationView.getMenu().findItem(R.id.groups);
            if (groupmenu != null)
                groupmenu.setVisible(true);
        }


        // Drawer items go through onOptionsItemSelected, then the drawer closes; returning true
        // keeps the item selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {

                    onOptionsItemSelected(item);

                    drawerLayout.closeDrawers();

                    return true;
                }
            });

        // Launch mode keeps pages restored from saved state; a gateway link that launched the
        // screen is then passed to the pages.
        navigateHome(true);

        handleGatewayIntent(getIntent());


        // Uploads the push token off the main thread, and only when the token is non-null and
        // non-empty. In execute, params is still the GroupConfig field, so the array is (activity,
        // token, config), while uploadToken takes (context, config, token); hence the indexes 0,
        // 2, 1.
        final String fcmtoken = FcmRegistrar.getToken(this);
        if (fcmtoken != null && !fcmtoken.isEmpty()) {
            new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object[] params) {

                    FcmRegistrar.uploadToken((Context) params[0], (GroupConfig) params[2], (String) params[1]);
                    return null;
                }
            }.execute(this, fcmtoken, params);

        }



        ImageButton toplogo;

        LinearLayout top = (LinearLayout) findViewById(R.id.acbar);
        toplogo = new ImageButton(this);


        toplogo.setPadding(DisplayUtils.dpToPx(this, 5),0,0,0);
        toplogo.setBackgroundColor(android.graphics.Color.TRANSPARENT);


        // The logo reloads the home pages; unlike the launch call, this never keeps the current
        // page.
        toplogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                        navigateHome(false);


                }
        }

        );
        toplogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // From here on, params names this LinearLayout.LayoutParams and hides the GroupConfig
        // field for the rest of onCreate.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        params.gravity = Gravity.LEFT;
        toplogo.setLayoutParams(params);


        toplogo.setImageDrawable(getResources().getDrawable(R.drawable.toplogo));



        top.addView(toplogo);
        // The subtitle slot has weight 1 in both branches, so it takes the free width and pushes
        // the settings button to the right edge.
        View subtitle;
        if (prefs.debugMode) {
            Space space = new Space(this);

            space.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.dpToPx(this, 5), ViewGroup.LayoutParams.MATCH_PARENT));

            top.addView(space);


            android.support.v7.widget.AppCompatTextView st = new android.support.v7.widget.AppCompatTextView(this);
            subtitle = st;

            st.setGravity(Gravity.CENTER_VERTICAL);
             st.setTextColor(Color.GRAY);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            int margin = DisplayUtils.dpToPx(this, 5);
            subtitleParams.setMargins(margin, margin, margin, margin);



            st.setLayoutParams(subtitleParams);

            subtitleParams.weight = 1f;
            // In debug mode the subtitle shows the title of the first cached group, which must be
            // a Link.
            st.setText((((Link) (CacheManager.getInstance().groupCache.getAt(0))).title));


        } else {
            Space space = new Space(this);
            subtitle = space;
            LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            spaceParams.weight = 1f;

            space.setLayoutParams(spaceParams);

        }

        top.addView(subtitle);


        ImageButton settingsbutton;

        int backtextcolor=getResources().getColor(R.color.foreground_darker);

        settingsbutton = new ImageButton(this);


        // The settings button toggles the drawer at the start edge.
        settingsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawers();
                else
                    drawerLayout.openDrawer(GravityCompat.START);

            }
        }

        );

        LinearLayout.LayoutParams paramsb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        paramsb.gravity = Gravity.RIGHT;
        settingsbutton.setLayoutParams(paramsb);


        Drawable settingsicon=getResources().getDrawable(R.drawable.ic_gear);

        // The gear is tinted grey on a light bar colour and white on a dark one.
        settingsicon.setColorFilter(DisplayUtils.isLightColor(backtextcolor)? Color.GRAY :Color.WHITE, PorterDuff.Mode.SRC_IN);

        settingsbutton.setImageDrawable(settingsicon);

        settingsbutton.setBackgroundColor(Color.TRANSPARENT);

        top.addView(settingsbutton);



    }

    /**
     * Returning false keeps the options menu from being shown; its items are reached through the
     * drawer instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return false;

    }

    /**
     * A separate content view is detached from its parent, destroyed and its field cleared, all
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (webView != contentWebView && contentWebView != null) {
            ViewGroup parent = (ViewGroup)contentWebView.getParent();
            if (parent != null) {
                parent.removeView(contentWebView);
            }

            contentWebView.destroy();
            contentWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Popup menu clicks get the same handling as options and drawer items.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Gateway links that arrive while this screen is open are handled before the base class
     * processes the intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleGatewayIntent(intent);
        super.onNewIntent(intent);
    }


    private void handleGatewayIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        if (uri.getScheme().equalsIgnoreCase(prefs.getScheme())) {
            if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("gateway")) {
                try {
                    String data = uri.getQueryParameter("data");
                    if (data != null) {
                        if (AppConfig.isTablet(this)) {
                            contentWebView.callFunction("onGateway", new String[] { data });
                        }
                        webView.callFunction("onGateway", new String[] { data });
                    }
                } catch (Exception e) {}
            } 
        } 
    }





    /**
     * Home reloads the home pages and About opens the about url in a window. Login closes any
     * module fragment, and groups shows the group picker under tag "sg"; both of these also fall
     * through to the base handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateHome(false);
            return true;
        } else if (id == R.id.About) {
            openWindow(params.aboutUrl);
            return true;

        } else if (id == R.id.login) {
            closeModuleFragment();

        } else if (id == R.id.groups) {
            (new GroupSelectFragment()).show(getSupportFragmentManager(), "sg");

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Orientation is applied again after state restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        updateOrientation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The content view saves its state only when it is separate, so a phone's single view is
        // saved once.
        if (contentWebView != null && webView != contentWebView) {
            contentWebView.saveStateTo(outState);
        }
        if (webView != null) {
            webView.saveStateTo(outState);
        }
    }

    /**
     * Each time the screen starts, a separate content view gets onVisible with a null argument
     * list.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (contentWebView != null && webView != contentWebView) {
            contentWebView.callFunction("onVisible", null);
        }
    }
}
