/*
 * Hosts the sign-in web page in a ScriptWebView inside a white FrameLayout. A loading overlay
 * shows while a page loads, and a retry panel appears for load error 1000. A BaseBridge subclass
 * exposes native calls to the page: changing group (debug mode only), closing the window, scanning
 * a QR code and opening URLs, each handed to the hosting activity. Web view state is saved with
 * the fragment and restored when it is recreated, and in that case the sign-in URL is not loaded
 * again. The web view is detached and destroyed when the fragment's view goes away.
 */
package com.dallania.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvivel.easacademy.R;
import com.dallania.config.GroupConfig;
import com.dallania.config.GroupConfigFetcher;

public class LoginFragment extends BaseFragment {
	
	private FrameLayout container;
	private LinearLayout loadingView;
	private LinearLayout retryView;
	ScriptWebView webView;

	/**
	 * Adds or removes the full-size loading overlay. A non-null loadingView marks it as shown, so
	 * repeated calls with the same value do nothing.
	 */
	private void showLoading(Boolean show) {
			if (show && loadingView == null) {
				loadingView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.loading, null);

				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				
				lparams.setMargins(0, 0, 0, 0);
				
				loadingView.setLayoutParams(lparams);
				container.addView(loadingView);
			} else if (!show && loadingView != null) {
				container.removeView(loadingView);
				loadingView = null;
			}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);

		retryView = (LinearLayout) getActivity().getLayoutInflater().inflate(
				R.layout.networkretry, null);
		
		webView = new ScriptWebView(getActivity().getApplicationContext(), "webview") {
			protected void onLoadFailed(WebView view, String url, int errorCode) {
				super.onLoadFailed(view, url, errorCode);
				
				// Only error code 1000 swaps the page for the retry panel; other codes only reach
				// the base handler.
				if (errorCode == 1000) {
					Button b = (Button) retryView.findViewById(R.id.retryButton);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Retry removes the panel, clears the old page and reloads, then shows
							// the web view again.
							LoginFragment.this.container.removeView(retryView);

							webView.clearPage();
							webView.reload();
							webView.setVisibility(View.VISIBLE);
						}
					});

					FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					retryView.setLayoutParams(lparams);
					// A second failure before retry finds the view already shown.
					LoginFragment.this.container.removeView(retryView);
					LoginFragment.this.container.addView(retryView);

					// INVISIBLE keeps the web view's layout space while the retry panel covers it.
					webView.setVisibility(View.INVISIBLE);
				}
			}

			protected void onPageLoaded(String url) {
				super.onPageLoaded(url);
				
				showLoading(false);
			}
			
			protected void onPageStarting(String url) {
				super.onPageStarting(url);
				
				showLoading(true);
			}
		};

		BaseBridge api = new BaseBridge(getActivity(), params) {
			// Reports its outcome through call.result and call.run(), not through the return
			// value. Outside debug mode it fails at once. A groupId of 0 clears the stored group
			// and reports success. Any other id fetches that group's config and reports success
			// only after asking the activity to show the purchase screen.
			public NativeBridge.VoidResult changeGroup(final NativeBridge.NativeCall call, final Long groupId) {
				if (!LoginFragment.this.prefs.debugMode) {
					call.result = false;
					call.run();
					return NativeBridge.voidResult;
				}
				
				if (groupId != 0) {
					GroupConfigFetcher.fetch(context, groupId.intValue(), new GroupConfigFetcher.GroupConfigCallback() {
						@Override
						public void onFailure() {

							call.result = false;
							call.run();
						}

						@Override
						public void onSuccess(GroupConfig config) {
							// getActivity() is null once the fragment is detached, so this
							// asynchronous callback skips the activity step but still answers the
							// page.
							WebWindowListener l = (WebWindowListener) LoginFragment.this.getActivity();

							if (l != null) {
								l.showPurchase(config);
							}

							call.result = true;
							call.run();
						}
					});
				} else {
					GroupConfig.clearCurrentGroup(context);

					WebWindowListener l = (WebWindowListener) LoginFragment.this.getActivity();

					if (l != null) {
						l.hideLoading();
					}

					call.result = true;
					call.run();
				}

				return NativeBridge.voidResult;
			}

			public void closeWindow(NativeBridge.NativeCall call) {
				WebWindowListener l = (WebWindowListener) LoginFragment.this.getActivity();

				if (l != null) {
					l.closeWindow();
				}
			}

			public NativeBridge.VoidResult scanQRCode(NativeBridge.NativeCall call) {
				// The group screen hosting the login page runs the scan and answers the page.
				if (LoginFragment.this.getActivity() instanceof GroupSelectListener) {
					((GroupSelectListener) LoginFragment.this.getActivity()).scanQRCode(call);
				}
				return NativeBridge.voidResult;
			}

			public void openWindowURL(NativeBridge.NativeCall call, String url) {
				WebWindowListener l = (WebWindowListener) LoginFragment.this.getActivity();

				if (l != null) {
					l.openUrl(url);
				}
			}

		};

		// State is restored before the bridge is attached and before the first load, so isRestored
		// below reflects the saved bundle.
		webView.restoreStateFrom(savedInstanceState);

		webView.setBridge(api, params.getDomain());
		
		
		this.container = new FrameLayout(getActivity());
		this.container.addView(webView);
		this.container.setBackgroundColor(Color.WHITE);

		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		this.container.setLayoutParams(lparams);

		webView.setLayoutParams(lparams);

		this.container.setLayoutParams(lparams);

		// The overlay is shown up front, so onPageStarting finds it already present and does
		// nothing.
		showLoading(true);
		
		if (!webView.isRestored()) {
			webView.loadUrl(params.signinUrl);
		}

		return this.container;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		if (webView != null) {
			webView.saveStateTo(outstate);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Detaching before destroy removes the web view from the container. Nulling it makes a
		// later onSaveInstanceState skip saving web state.
		if (webView != null) {
			ViewGroup parent = (ViewGroup)webView.getParent();
			
			if (parent != null) {
				parent.removeView(webView);
			}
			
			webView.destroy();
			webView = null;
		}

		super.onDestroyView();
	}
}
