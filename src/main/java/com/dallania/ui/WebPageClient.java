/*
 * WebViewClient for ScriptWebView pages. It injects the native bridge script after a page loads
 * without failing, and turns same-host http, https and native links into debounced native calls.
 * pageLoading is set when a load starts and cleared by main-frame errors, so onPageFinished
 * injects only for loads that did not fail. mailto links open the system chooser, and links with
 * any other scheme are swallowed.
 */
package com.dallania.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallania.loader.CookieHelper;

import java.util.HashMap;
import java.util.Map;

public class WebPageClient extends WebViewClient {
	protected NativeApi bridge;
	
	protected Handler handler;
	/**
	 * Delayed native calls keyed by host plus last path segment, so a repeat of the same call can
	 * cancel the one still waiting.
	 */
	protected HashMap<String, Runnable> pendingRunnables;
	
	private String  baseUrl = null;
	private Context context = null;
	
	boolean pageLoading;

	protected ScriptWebView webView;
	
	public WebPageClient(Context context, String baseUrl, NativeApi bridge, ScriptWebView webView) {
		this.baseUrl = baseUrl;
		this.context = context;
		this.bridge = bridge;

		this.handler = new Handler();
		this.pendingRunnables = new HashMap<String, Runnable>();
		this.pageLoading = false;
		
		this.webView = webView;
	}

	public final void callScript(String function, Object[] args) {
		NativeBridge.dispatchEvent(this.context, this.baseUrl, this.webView, function, args);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		// Cookies are synced on every finished load, before any script injection.
		CookieHelper.getInstance(view.getContext());
		view.getContext();
		CookieHelper.syncCookies();

		// Skipped without a bridge or when the page failed, because an error has already cleared
		// pageLoading.
		if (this.bridge != null && this.pageLoading) {
			NativeBridge.injectNativeScript(this.context, this.baseUrl, (ScriptWebView) view, url, NativeApi.class);
		}
		
		this.pageLoading = false;
		
		new StringBuilder("Page done loading (").append(url).append(")");
		super.onPageFinished(view, url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		
		this.pageLoading = true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		this.pageLoading = false;
		
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
		// A failed image or other sub-resource leaves the page loading, so it still gets its script.
		if (req.isForMainFrame())
			this.pageLoading = false;

		super.onReceivedError(view, req, rerr);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();

		// A null scheme skips this branch.
		if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("native") || scheme.equalsIgnoreCase("https"))) {
			// Requires a bridge and a current page URL. Links to another host return false so the
			// WebView loads them itself.
			if (this.bridge != null && view.getUrl() != null && NativeBridge.isSameHost(this.baseUrl, uri, Uri.parse(view.getUrl()))) {
				final String key = uri.getHost() + "/" + uri.getLastPathSegment();
				final Runnable pending = this.pendingRunnables.get(key);

				if (pending != null) {
					this.handler.removeCallbacks(pending);
					this.pendingRunnables.remove(key);
				}

				// Only execute the action if no subsequent recall is done
				// within
				// 500ms
				// This indicates that the user clicked extremely fast
				// To prevent that, this is a save for JS executions
				final Runnable removal = new Runnable() {
					public void run() {
						NativeBridge.invokeNativeCall((ScriptWebView) view, uri, WebPageClient.this.bridge, NativeApi.class);
						WebPageClient.this.pendingRunnables.remove(key);
					}
				};

				this.pendingRunnables.put(key, removal);
				// For two taps 200 ms apart on the same key, the first runnable is removed and
				// only the second runs, 500 ms after that tap.
				this.handler.postDelayed(removal, 500);

				return true;
			}

			return false;
		} else if (MailTo.isMailTo(url)) {
			MailTo mt = MailTo.parse(url);
			Map<String, String> headers = mt.getHeaders();
			String toEmail = headers.get("to");
			
			// Without a recipient the link is still consumed by the final return true, so nothing
			// happens.
			if (toEmail != null) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", headers.get("to"), null));
				
				if (mt.getSubject() != null) {
					intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				}
				
				context.startActivity(Intent.createChooser(intent, "Send email"));
			}
		}
		
		return true;
	}
}
