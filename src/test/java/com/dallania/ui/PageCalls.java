package com.dallania.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dallania.LoadEvents;
import com.dallania.service.MWCNotificationService;

import java.time.Duration;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: makes a page's native:// call on a ScriptWebView the way the WebView hands it to
 * WebPageClient, and reads what the page was answered.
 */
public final class PageCalls {
    private static int next;

    /**
     * Calls method with args as the page on https://site/ would, past the 500 ms debounce.
     * Robolectric's WebView takes javascript: URLs as the current page, so the page's address is
     * set again first.
     */
    public static String call(ScriptWebView view, String site, String method, Object... args) {
        String id = String.valueOf(++next);
        view.loadDataWithBaseURL(null, "", "text/html", "utf-8", "https://" + site + "/page");
        String url = "native://" + site + "/" + method + "?callback=" + id + "&args="
                + Uri.encode(new JSONArray(java.util.Arrays.asList(args)).toString());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return id;
    }

    /** Waits for the page's answer to the call with this id and returns the script that gave it. */
    public static String answer(ScriptWebView view, String id) throws Exception {
        String resolve = "NativeBridge.resolve(\"" + id + "\"";
        LoadEvents.await(() -> lastScript(view).contains(resolve));
        return lastScript(view);
    }

    /** Ends the page's load as the WebView would, so calls queued for the page run. */
    public static void loaded(ScriptWebView view) {
        String url = view.getUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** The last script run on the page, e.g. the answer to a call. */
    public static String lastScript(ScriptWebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The dashboard for group 141 as MainActivity starts it (intent null) or for this intent. */
    public static MultinavActivity dashboard(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = new Intent(app, MultinavActivity.class);
            Bundle group = new Bundle();
            LoadEvents.group().saveToBundle(group);
            intent.putExtras(group);
        }
        Intent bind = new Intent(app, MWCNotificationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(MWCNotificationService.class).onBind(bind));
        return Robolectric.buildActivity(MultinavActivity.class, intent).setup().get();
    }

    /** The dashboard with its home page loaded. */
    public static MultinavActivity dashboard() {
        MultinavActivity dashboard = dashboard(null);
        loaded(dashboard.webView);
        return dashboard;
    }
}
