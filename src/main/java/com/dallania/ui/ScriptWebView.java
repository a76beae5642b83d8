package com.dallania.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dallania.config.AppConfig;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Website wrapper for executing javascript code
 */
public class ScriptWebView extends WebView {
    static final class PendingCall {
        public PendingCall(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        String name;
        Object[] args;
    }

    /**
     * Page handler for websites
     */
    protected WebPageClient client = null;
    /**
     * list of pending script calls
     */
    protected ArrayList<PendingCall> pendingCalls;
    /**
     * Global app config object
     */
    protected AppConfig config;
    /**
     * State name
     */
    protected String name;
    /**
     * Scheme pattern blocker for href handlers
     */
    protected Pattern blockedSchemePattern = Pattern.compile("(javascript|mailto):", Pattern.CASE_INSENSITIVE);
    /**
     * Flag to know if document is loading
     */
    protected boolean loading = false;
    /**
     * Stores the information if the webview state has been restored from cache
     */
    protected boolean restored;

    public ScriptWebView(Context context, String name) {
        super(context);

        this.name = name;

        pendingCalls = new ArrayList<PendingCall>();
        config = AppConfig.getInstance(context);

        // Setup connection user agent string
        String userAgent = config.getUserAgent(context);
        getSettings().setUserAgentString(userAgent);
        // Page text is fixed at 100 percent, so the system font scale does not resize it.
        getSettings().setTextZoom(100);
        // Contents debugging needs API 19 and is only turned on for debuggable builds.
        if (Build.VERSION.SDK_INT >= 19) {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                setWebContentsDebuggingEnabled(true);
            }
        }
        // This setting needs API 17. Media can then start without a user tap.
        if (Build.VERSION.SDK_INT >= 17) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        getSettings().setJavaScriptEnabled(true);
        // Enable webpage to make changes using localStorage
        getSettings().setDomStorageEnabled(true);
    }

    /**
     * Clears the content of the current page
     */
    public final void clearPage() {
        String text = "document.open();document.write('');document.close();";
        evaluateJs(text);
    }

    /**
     * Executes a javascript function on the current page
     *
     * @param functionName the name of the function
     * @param args         the json parameters
     */
    public final void callFunction(String functionName, Object[] args) {
        // Before setBridge there is no client, so calls are dropped, not queued.
        if (client == null) {
            return;
        }
        if (loading) {
            // Calls made during a load are queued and replayed in order by onPageLoaded. Starting
            // another load, or a failed load, discards them.
            pendingCalls.add(new PendingCall(functionName, args));
        }
        else {
            client.callScript(functionName, args);
        }
    }

    /**
     * Executes inline Javascript
     *
     * @param js the javascript to execute without head and tail
     */
    public final void evaluateJs(String js) {
        // Wrapping the script in a function keeps its variables out of the page's globals and
        // makes the expression yield undefined.
        String prepared = String.format("javascript:(function() {\n%s\n})();", js);
        // The script goes through super.loadUrl, so running it does not set loading or drop queued
        // calls.
        super.loadUrl(prepared);
    }

    /**
     * @see android.webkit.WebView#loadUrl(java.lang.String,
     * java.util.Map)
     */
    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        super.loadUrl(url, extraHeaders);
        startLoading();
    }

    /**
     * @see android.webkit.WebView#loadUrl(java.lang.String)
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        startLoading();
    }

    /**
     * @see android.webkit.WebView#postUrl(java.lang.String, byte[])
     */
    @Override
    public void postUrl(String url, byte[] postData) {

        super.postUrl(url, postData);
        startLoading();
    }

    /**
     * Flag loading start
     */
    private void startLoading() {
        // Calls queued for the previous page are dropped, and restored is reset so it describes
        // only the page that is now loading.
        pendingCalls.clear();
        loading = true;
        restored = false;
    }

    /**
     * Sets a page client to intercept the callback of the page loading
     *
     * @param bridge   object that exposes methods for the javascript code
     * @param siteName internal name of the bridge object
     */
    public final void setBridge(NativeApi bridge, final String siteName) {
        // Only the first bridge takes effect; later calls are ignored.
        if (client != null) {
            return;
        }
        client = new WebPageClient(getContext(), siteName, bridge, this) {
            /**
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded(url);
            }

            /**
             * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String,
             * android.graphics.Bitmap)
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The subclass hook runs before the base client's handling. On finish the order is
                // reversed: base client first, then onPageLoaded.
                onPageStarting(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The WebView error code is not passed on; onLoadFailed always receives 1000.
                onLoadFailed(view, failingUrl, 1000);
            }

            /**
             * @see android.webkit.WebViewClient#onReceivedHttpAuthRequest(android.webkit.WebView,
             * android.webkit.HttpAuthHandler, java.lang.String, java.lang.String)
             */
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            /**
             * @see android.webkit.WebViewClient#onReceivedLoginRequest(android.webkit.WebView,
             * java.lang.String, java.lang.String, java.lang.String)
             */
            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            /**
             * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
             * java.lang.String)
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The subclass hook is consulted only when the base client did not handle the URL.
                boolean didHandle = super.shouldOverrideUrlLoading(view, url);
                if (didHandle) {
                    return didHandle;
                }
                didHandle = shouldOverrideUrl(view, url);

                return didHandle;
            }
        };

        setWebViewClient(client);
        setWebChromeClient(new WebChromeClient() {
            /**
             * @see android.webkit.WebChromeClient#onConsoleMessage(android.webkit.ConsoleMessage)
             */
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String msg = cm.message();
                return super.onConsoleMessage(cm);
            }
        });
    }

    /**
     * Override this function to handle specific client handling on LoadUrl/PostUrl
     *
     * @param view the clicked webview
     * @param url  the url that was loaded
     * @return flag if url was handled already
     */
    protected boolean shouldOverrideUrl(WebView view, String url) {
        return false;
    }

    /**
     * Handle load error from web page
     *
     * @param view      the WebView
     * @param url       the URL
     * @param errorCode the error code
     */
    protected void onLoadFailed(WebView view, String url, int errorCode) {
        loading = false;
        pendingCalls.clear();
    }

    /**
     * Event handler for starting page load. Called from WebPageClient
     */
    protected void onPageStarting(String url) {

    }

    /**
     * Event handler for completed page load. Called from WebPageClient
     */
    protected void onPageLoaded(String url) {
        // loading is cleared before the replay, so calls made by the replayed scripts run at once
        // instead of being queued.
        loading = false;
        // Do page execution
        if (pendingCalls.size() > 0) {
            for (PendingCall c : pendingCalls) {
                client.callScript(c.name, c.args);
            }
        }
        pendingCalls.clear();
    }

    /**
     * Store webview state
     *
     * @param bundleToState the state bundle
     */
    public final void saveStateTo(Bundle bundleToState) {
        if (name == null) {
            return;
        }
        // State is stored under this view's name, so several views can share one bundle. Without a
        // name nothing is stored.
        Bundle stateBundle = new Bundle();
        saveState(stateBundle);
        bundleToState.putBundle(name, stateBundle);
    }

    /**
     * Restore webview state.
     *
     * @param bundleFromState bundle containing the state of this webview with a unique name
     * @return flag if state was restored
     */
    public final Boolean restoreStateFrom(Bundle bundleFromState) {
        // Returns false when there is no name, no bundle, or no entry for this name. The restored
        // flag stays true until the next load starts.
        if (name == null || bundleFromState == null) {
            return false;
        }
        Bundle stateBundle = bundleFromState.getBundle(name);
        if (stateBundle == null) {
            return false;
        }
        boolean didRestore = restoreState(stateBundle) != null;

        restored = didRestore;
        return didRestore;
    }

    /**
     * Check if the loaded url shows that a state restore occured
     *
     * @return flag if state can be restored
     */
    public final boolean isRestored() {
        return restored;
    }

    /**
     * Gets the unique id of this webview to store state
     *
     * @return the id stored in state bundles
     */
    public String getName() {
        return name;
    }

}
