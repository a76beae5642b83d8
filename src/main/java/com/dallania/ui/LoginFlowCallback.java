/*
 * Login callback used by handleLoginUrl: a successful login loads the resolved target into the web
 * view, a false result finishes the activity with its result, and onFailure does nothing.
 */
package com.dallania.ui;

import android.net.Uri;
import android.webkit.WebView;

import com.dallania.account.LoginCallback;

final class LoginFlowCallback implements LoginCallback {
    final BaseModuleActivity activity;
    final Uri uri;
    final WebView webView;

    LoginFlowCallback(BaseModuleActivity baseModuleActivity, WebView webView, Uri uri) {
        this.activity = baseModuleActivity;
        this.webView = webView;
        this.uri = uri;
    }

    public final void onFailure() {
    }

    public final void onResult(boolean success) {
        if (success) {
            this.webView.loadUrl(this.uri.toString());
        } else {
            this.activity.finishWithResult();
        }
    }
}
