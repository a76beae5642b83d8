/*
 * Shows a web page in a full-screen web view under a title bar with close and done buttons. It
 * also hands scope, module and poster events from the base class to their own viewer screens.
 * onCreate sets the layout, calls the base, then wires buttons that onCreateContent must already
 * have looked up, and loads the "url" extra. A shared progress overlay and a retry overlay are
 * shown and hidden by the page and scope callbacks; each error swaps in a retry handler for the
 * failed action. isMultinavUrl keeps links to the configured domain or the first page's host
 * inside the view and sends other links out.
 */
package com.dallania.ui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvivel.easacademy.R;
import com.dallania.config.AppConfig;
import com.dallania.config.EventNode;
import com.dallania.config.GroupNode;
import com.dallania.loader.LoadRequest;
import com.dallania.ui.viewer.MWCViewerActivity;

public class MultinavFullscreenWebViewActivity extends BaseModuleActivity {
    
    protected int errorCount = 0;
    protected LinearLayout titleBar = null;
    protected LinearLayout retryLayout = null;
    protected LinearLayout progressLayout = null;
    protected Button retryButton = null;
    protected TextView doneButton = null;
    protected ImageView closeButton = null;
    
    /**
     * The first finished page's URL, set once; isMultinavUrl compares link hosts against its host.
     */
    protected String baseUrl = null;
    /**
     * The "url" extra from the launching intent, kept even when it was not loaded because the web
     * view came back from saved state.
     */
    protected String startUrl = null;

    @Override
    protected final void onPageFinished(String url) {
        // Only the first finished page sets baseUrl, so later navigation to other hosts never
        // changes which host counts as internal.
        if (baseUrl == null) {
            baseUrl = url;
        }
        progressLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected final void onNavigationDone() {
        // The overlay shown here is hidden again by onPageFinished.
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);
        // When progress reports 1000, the page is hidden and the retry overlay takes over. Its
        // handler reloads the page, makes it visible, then hides the overlay and removes itself,
        // so each retry fires once.
        if (progress == 1000) {
            progressLayout.setVisibility(View.INVISIBLE);
            view.setAlpha(0.0f);
            retryLayout.setVisibility(View.VISIBLE);
            retryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.reload();
                    view.setAlpha(1.0f);
                    retryLayout.setVisibility(View.GONE);
                    retryLayout.setOnClickListener(null);
                }
            });
        }
        
    }
    
    @Override
    protected final void onScopeReady(final GroupNode scope) {
        // Scopes open through the viewer class's startWithScope, with this activity as the
        // context.
        MWCViewerActivity startActivity = new MWCViewerActivity();
        startActivity.startWithScope(this, scope);
    }

    @Override
    protected final void onScopeClosed(GroupNode scope) {
        super.onScopeClosed(scope);
        // Undoes onEntrySelected: the overlay goes away and the page shows again.
        progressLayout.setVisibility(View.INVISIBLE);
        webView.setAlpha(1.0f);
    }

    @Override
    public final void onScopeResult(final GroupNode scope, int result) {

        super.onScopeResult(scope, result);
        // Only a missing connection gets the retry overlay; other results go only to the base
        // class. Retry re-opens the same scope through openScope and clears its own handler.
        if (result == LoadRequest.ERROR_NO_CONNECTION) {
            webView.setAlpha(0.0f);
            progressLayout.setVisibility(View.INVISIBLE);
            retryLayout.setVisibility(View.VISIBLE);
            retryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.setAlpha(1.0f);
                    openScope(scope);
                    retryLayout.setVisibility(View.GONE);
                    retryLayout.setOnClickListener(null);
                }
            });
        }
    }

    @Override
    protected final void onEntrySelected(GroupNode scope) {
        super.onEntrySelected(scope);
        // The page hides behind the progress overlay while the selected entry loads; onScopeClosed
        // or a no-connection result undoes this.
        progressLayout.setVisibility(View.VISIBLE);
        webView.setAlpha(0.0f);
    }

    @Override
    protected final void onModuleOpened(EventNode scope) {
        // Modules open in the still-slide viewer and posters in the poster viewer, both through
        // startWithScope.
        StillCompositionActivity startActivity = new StillCompositionActivity();
        startActivity.startWithScope(this, scope);
    }
    
    @Override
    protected final void onPosterOpened(EventNode scope) {
        EPosterCompositionActivity startActivity = new EPosterCompositionActivity();
        startActivity.startWithScope(this, scope);
    }

    @Override
    protected final boolean requiresLogin() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle inputBundle) {
        // The content view is set before super.onCreate so that view lookups during the base
        // setup, such as those in onCreateContent, find these views.
        setContentView(R.layout.multinav_fullscreen_webview);
        super.onCreate(inputBundle);
        final ActionBar bar = this.getActionBar();
        if (bar != null) {
            bar.hide();
        }
        
        // The retry button has no logic of its own: it clicks the retry overlay, whose handler
        // onPageProgress and onScopeResult replace with the action that failed.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLayout.performClick();
            }
        });
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        });
        
        // Showing the bar also gives the web view container its top margin.
        setToolbarVisible(true);
        Intent inputIntent = getIntent();
        Bundle bundle = inputIntent.getExtras();
        // load page
        String startUrl = bundle.getString("url");
        // getExtras returns null for an intent without extras, so the launcher must always pass
        // "url". The load is skipped when the web view was restored, so a recreated screen keeps
        // its page.
        if (startUrl != null && !startUrl.isEmpty() && ! (webView.isRestored()) ) {
            loadPageUrl(startUrl);
        }
        this.startUrl = startUrl;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view's state goes into the same bundle that onCreateContent passes to
        // createWebClient, which is what lets onCreate skip the first load after recreation.
        if (webView != null)
            this.webView.saveStateTo(outState);
    }
    
    @Override
    protected final void onCreateContent(Bundle inputBundle) {
        retryLayout = (LinearLayout) findViewById(R.id.fullscreenRetryLayout);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requiresLogin();
            }

        });
        titleBar = (LinearLayout) findViewById(R.id.fullscreenTitleBar);
        titleBar.setBackgroundColor(AppConfig.getInstance(this).barColor);
        retryButton = (Button) findViewById(R.id.btnFullScreenRetry);
        doneButton  = (TextView) findViewById(R.id.fullscreenDoneBtn);
        closeButton = (ImageView)  findViewById(R.id.fullscreenCloseBtn);
        // The web view is built from the saved-state bundle and added to its container, stretched
        // to fill it.
        webView = createWebClient("webview", inputBundle);

        RelativeLayout media_layout = (RelativeLayout) findViewById(R.id.multinavWebViewLayout);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParam);
        media_layout.addView(webView);
        progressLayout = (LinearLayout)findViewById(R.id.fullscreenWebViewProgress);
    }

    @Override
    protected final void openWindow(String url) {
        // Each new window is another instance of this screen, with the URL in the "url" extra and
        // 1 passed to launchFor.
        Uri destUri = Uri.parse(url);
        Bundle bundle = new Bundle();
        bundle.putString("url", destUri.toString());
        MultinavFullscreenWebViewActivity viewerActivity = new MultinavFullscreenWebViewActivity();
        viewerActivity.launchFor(this, 1, bundle);
    }

    @Override
    protected final void onCloseRequested() {
        // finish this activity
        setResult(65536, getIntent());
        finish();
    }

    @Override
    protected final void onSplitChanged(boolean dragging) {
        // nothing to do here
    }

    @Override
    protected final void setToolbarVisible(boolean visible) {
        // Calls made before the web view exists, or that ask for the current state, change
        // nothing, so margins are not applied twice.
        if (webView == null) return;
        if (titleBar.getVisibility() == View.VISIBLE && visible) return;
        if (titleBar.getVisibility() == View.GONE && !visible) return;
        
        // do the change
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.multinavWebViewLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (visible) {
            // margin top 50
            float paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            // On a display with density 2.0, 50 dp becomes 100 px, so the container starts below
            // the title bar.
            params.setMargins(0, (int)paddingPx, 0, 0);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        layout.setLayoutParams(params);
    }

    @Override
    public final boolean isMultinavUrl(String url) {
        Uri urlUri = Uri.parse(url);
        // Links to the configured domain or to baseUrl's host return false and stay in the view.
        // Before any page has finished, every link stays. A link with no host, such as a mailto:
        // link, skips both host checks and is sent out once baseUrl is set.
        if (urlUri.getHost() != null && urlUri.getHost().equalsIgnoreCase(params.getDomain())) {
            return false;
        }
        if (baseUrl == null) {
            return false;
        }

        if (urlUri.getHost() != null && Uri.parse(baseUrl).getHost().equalsIgnoreCase(urlUri.getHost())) {
            return false;
        }
        // not a multinav url, hand it to another app; without one the link does nothing
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
        }
        return true;
    }
}
