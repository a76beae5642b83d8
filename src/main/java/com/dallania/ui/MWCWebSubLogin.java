/*
 * Hosts one web page in a sub-window with a toolbar holding close and back buttons. Loading and
 * retry overlays are inflated into the main RelativeLayout when needed and removed again. The url
 * comes from the launching intent's "url" extra and is loaded in onCreate unless the web view
 * restored saved state. Page callbacks drive the overlays: a navigation shows the loading overlay,
 * a finished page hides it and enables back only when the web view has history, and a progress
 * value of 1000 swaps loading for retry. The overlays and the web view area sit below the
 * toolbar's height while the toolbar is visible.
 */
package com.dallania.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvivel.easacademy.R;
import com.dallania.config.AppConfig;
import com.dallania.config.EventNode;
import com.dallania.config.GroupNode;
import com.dallania.loader.LoadRequest;

public class MWCWebSubLogin extends BaseModuleActivity {



    protected LinearLayout toolbarLayout = null;
    protected ImageButton closeButton = null;
    protected ImageButton backButton = null;
    private LinearLayout loadingView = null;
    private LinearLayout retryView = null;
    /**
     * Set from the first page that finishes loading and not replaced afterwards.
     */
    protected String firstUrl = null;
    /**
     * The url extra as read in onCreate, stored even when it is null or empty and nothing was
     * loaded.
     */
    protected String startUrl = null;

    /**
     * Adds or removes the loading overlay; the null check on loadingView makes repeated calls with
     * the same value do nothing. The toggle must not be null, because comparing it with true
     * unboxes it.
     */
    private void setLoadingVisible(Boolean toggle) {

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.mainview);
        if (toggle == true && loadingView == null) {
            loadingView = (LinearLayout)getLayoutInflater().inflate(R.layout.loading, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            params.setMargins(0, getToolbarOffset(), 0, 0);

            loadingView.setLayoutParams(params);

            layout.addView(loadingView);

        } else if (toggle == false && loadingView != null) {
            layout.removeView(loadingView);
            loadingView = null;
        }

    }



    /**
     * Same add-or-remove pattern for the retry overlay; while it is shown, retryView holds the
     * inflated view so onPageProgress can find its button.
     */
    private void setRetryVisible(Boolean toggle)
    {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.mainview);

        if (toggle == true && retryView == null)
        {
            retryView = (LinearLayout)getLayoutInflater().inflate(R.layout.networkretry, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            params.setMargins(0, getToolbarOffset(), 0, 0);
            retryView.setLayoutParams(params);
            layout.addView(retryView);
            // The opaque white background keeps the page underneath from showing through the
            // overlay.
            retryView.setBackgroundColor(0xffffffff);
          } else if (toggle == false && retryView != null)
            {
                layout.removeView(retryView);
                retryView = null;
            }
        }


    /**
     * Toolbar height in pixels: 50 dp scaled by display density, e.g. 100 px at density 2.0, or 0
     * whenever the toolbar is INVISIBLE or GONE.
     */
    private int getToolbarOffset() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        int toolbarHeight;
        toolbarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        if (toolbarLayout.getVisibility() == View.VISIBLE) {
            return toolbarHeight;
        }
        return 0;
    }

    /**
     * toolbarLayout is assigned first because setLoadingVisible reads its visibility through
     * getToolbarOffset.
     */
    @Override
    protected final void onCreateContent(Bundle savedInstanceState) {

        toolbarLayout = (LinearLayout) findViewById(R.id.subtoolbarLayout);
        toolbarLayout.setBackgroundColor(AppConfig.getInstance(this).barColor);
        closeButton = (ImageButton) findViewById(R.id.bt_close);
        backButton = (ImageButton) findViewById(R.id.bt_back);
        webView = createWebClient("webview",savedInstanceState);



        RelativeLayout layout = (RelativeLayout) findViewById(R.id.websubviewlayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(params);
        layout.addView(webView);

        // Back starts dimmed and disabled; onPageFinished and onNavigationDone enable it once the
        // web view has history.
        backButton.setAlpha(0.5F);
        backButton.setEnabled(false);

        setLoadingVisible(true);


    }

    /**
     * A progress of 1000 replaces the loading overlay with the retry overlay. If the retry overlay
     * is already up, setRetryVisible does nothing and its button just gets a new listener.
     */
    @Override
    public final void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);
        if (progress == 1000) {
            setLoadingVisible(false);

            setRetryVisible(true);
            Button retryButton = (Button) retryView.findViewById(R.id.retryButton);

            // Retry removes the overlay, clears the current page and reloads it.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRetryVisible(false);
                    webView.clearPage();
                    webView.reload();

                }
            });
        }

    }




    /**
     * On ERROR_NO_CONNECTION the web view is hidden by setting its alpha to 0, after the base
     * class has handled the result.
     */
    @Override
    public final void onScopeResult(GroupNode scope, int progress) {
        super.onScopeResult(scope, progress);
        if (progress == LoadRequest.ERROR_NO_CONNECTION) {
            webView.setAlpha(0);


        }
    }



    @Override
    protected final void onModuleOpened(EventNode event) {

    }

    @Override
    protected final boolean handleLoginUrl(WebView view, String url) {
        return false;
    }

    @Override
    public final boolean isMultinavUrl(String url) {

        Uri uri = Uri.parse(url);
         if(uri.getHost() != null && uri.getHost().equalsIgnoreCase(params.getDomain())) {

        }
        return false;
    }





    @Override
    protected final void onPosterOpened(EventNode event) {

    }

    /**
     * Keeps firstUrl at the first finished page, syncs the back button with the web view's history
     * and hides the loading overlay.
     */
    @Override
    protected final void onPageFinished(String url) {

        if (firstUrl == null) {

            firstUrl = url;
        }

        if (webView.canGoBack()) {

            backButton.setAlpha(1.0F);
            backButton.setEnabled(true);
        } else {

            backButton.setAlpha(0.5F);

            backButton.setEnabled(false);
        }
        setLoadingVisible(false);


    }




    /**
     * Shows or hides the toolbar and moves the web view area and the loading overlay by its 50 dp
     * height. Nothing happens before the web view exists or when the toolbar already has the
     * requested state; an INVISIBLE toolbar matches neither check, so it is always updated.
     */
    @Override
    protected final void setToolbarVisible(boolean visible) {



        if (this.webView == null) {

            return;
        }

        if (this.toolbarLayout.getVisibility() == View.VISIBLE && visible) {
            return;
        } else if (this.toolbarLayout.getVisibility() == View.GONE && !visible) {
            return;

        } else {


            int toolbarHeight = 0;
            toolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics());
            toolbarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            RelativeLayout webv = (RelativeLayout)findViewById(R.id.websubviewlayout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)webv.getLayoutParams();
           if( visible)
            layoutParams.setMargins(0, toolbarHeight, 0, 0);
           else
               layoutParams.setMargins(0,0,0,0);
            webv.setLayoutParams(layoutParams);

            // keep the loading overlay below the toolbar
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // getToolbarOffset reads the visibility set above, so the overlay margin follows the
            // new state.
            params.setMargins(0, getToolbarOffset(), 0, 0);

            if (loadingView != null)
                loadingView.setLayoutParams(params);
        }
    }

    @Override
    protected final void onSplitChanged(boolean visible){

    }

    @Override
    protected final void onScopeReady(GroupNode scope) {

    }



   /**
    * Opens the url in a new instance of this screen, launched with request code 1 and the url
    * under the "url" extra.
    */
   @Override
    protected final void openWindow(String url) {
        Uri uri = Uri.parse(url);

        Bundle b = new Bundle();
        b.putString("url", uri.toString());
        (new MWCWebSubLogin()).launchFor(this, 1, b);

    }

    /**
     * Returns result code 0x10000 with the launching intent to the caller, then closes.
     */
    @Override
    protected final void onCloseRequested() {

        MWCWebSubLogin.this.setResult(0x10000, getIntent());

        finish();
    }

    /**
     * Same back-button update as onPageFinished, but it shows the loading overlay, which the next
     * finished page hides again.
     */
    @Override
    protected final void onNavigationDone() {

        if (webView.canGoBack()) {
            backButton.setAlpha(1.0F);
            backButton.setEnabled(true);
        } else {

            backButton.setAlpha(0.5F);

            backButton.setEnabled(false);
        }

        setLoadingVisible(true);





    }


    @Override
    protected final boolean requiresLogin() {
        return false;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate so that findViewById in onCreateContent can find
        // the toolbar and the web view container.
        setContentView(R.layout.login_subwebview);
        super.onCreate(savedInstanceState);



        // closeButton and backButton are assigned only in onCreateContent, so they must be set by
        // the time super.onCreate returns.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }


            }
        });
            // Forces the toolbar visible, which also gives the web view area its top margin.
            setToolbarVisible(true);


        // getExtras() must be non-null here, so this activity has to be started with extras; a
        // missing or empty url loads nothing.
        String url = getIntent().getExtras().getString("url");
        // A web view that restored saved state keeps its page instead of loading the start url
        // again.
        if(url != null && !url.isEmpty() && !webView.isRestored())
            loadPageUrl(url);

        startUrl = url;

    }







    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Stores the web view's state in the outgoing bundle after the base class has written its own.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (webView!= null) {
            webView.saveStateTo(outState);
        }


    }
}
