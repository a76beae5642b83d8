/*
 * Shows a modal offer for one product: a WebView shows either a preview page from the configured
 * domain or a bundled HTML page, and gets the product's title, description and price through
 * injected JavaScript. On creation the fragment connects to billing. Once connected, it first
 * resolves earlier purchases through a PurchaseQueue and fetches product details only when that
 * queue is empty. Buy asks a ReceiptVerifier for a transaction token and launches the billing flow
 * with it. The billing result, handled in onActivityResult, is verified and then consumed, and
 * each outcome ends in finishWithSuccess or finishWithError. A static field blocks new instances
 * while one dialog is active.
 */
package com.dallania.ui.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norvivel.easacademy.R;
import com.dallania.billing.BillingConnection;
import com.dallania.billing.Product;
import com.dallania.billing.ProductDetailsQuery;
import com.dallania.billing.Purchase;
import com.dallania.billing.PurchaseFlow;
import com.dallania.billing.PurchaseQueue;
import com.dallania.billing.ReceiptVerifier;
import com.dallania.billing.ResponseException;
import com.dallania.billing.ResultException;
import com.dallania.config.AppConfig;
import com.dallania.config.DisplayUtils;
import com.dallania.config.GroupConfig;
import com.dallania.ui.BaseFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDialog extends BaseFragment {
    /**
     * Callback for the final outcome; onAttach takes it from the hosting activity when that
     * activity implements it.
     */
    public static interface PurchaseListener {
        public void onSuccess();
        public void onFailure(ResultException error);
    }

    /**
     * finishWithSuccess and finishWithError call this directly, so it must be set, by onAttach or
     * by the caller, before billing callbacks or button clicks arrive.
     */
    public PurchaseListener listener;

    /**
     * Set in onCreateDialog and cleared in onDestroy; while it is non-null, both newInstance and
     * onCreateDialog return null.
     */
    private static PurchaseDialog activeDialog;

    private BillingConnection billingConnection;
    /**
     * This and purchaseFlow stay null until the billing connection reports connected. Buy only
     * reaches purchaseFlow once a product has loaded, which can only happen after both are built.
     */
    ProductDetailsQuery detailsQuery;
    PurchaseFlow purchaseFlow;

    private WebView webView;
    private ProgressBar progressBar;

    private String purchaseContext;
    private String previewUrl;

    /**
     * Queue callbacks for other products are ignored by comparing against this id.
     */
    String productId;
    /**
     * Null until details arrive; it gates the Buy button and the push of data into the page.
     */
    Product product;
    int requestCode;
    /**
     * True from onCreateDialog until the page reports finished, so that details arriving first
     * wait for the page.
     */
    boolean pageLoading;

    /**
     * Transaction token from initiatePurchase, kept so that abandonPurchase can reference it if
     * the billing result cannot be handled.
     */
    String pendingToken;

    /**
     * Returns null while another purchase dialog is active. A null or empty context or previewUrl
     * is left out of the arguments, so a present key always holds a non-empty string. The request
     * code 4 stored here must match the check in onActivityResult.
     */
    public static PurchaseDialog newInstance(String productId, GroupConfig params, String previewUrl, String context) {
        // only one purchase dialog may be shown at a time
        if (activeDialog != null) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString("product", productId);
        args.putInt("requestcode", 4);
        if (context != null && !context.isEmpty()) {
            args.putString("context", context);
        }
        if (previewUrl != null && !previewUrl.isEmpty()) {
            args.putString("previewURL", previewUrl);
        }

        return (PurchaseDialog) BaseFragment.createWithArgs(PurchaseDialog.class, params, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All billing work starts from onConnected, so nothing touches detailsQuery or
        // purchaseFlow before the connection is up.
        billingConnection = new BillingConnection() {
            @Override
            public void onConnected() {
                super.onConnected();
                detailsQuery = new ProductDetailsQuery(billingConnection, getActivity());
                purchaseFlow = new PurchaseFlow(billingConnection, getActivity());

                // Pending purchases are settled before the offer is shown. A pending purchase of
                // this very product ends the dialog with success or failure without ever fetching
                // details.
                PurchaseQueue purchaseQueue = new PurchaseQueue(getActivity(), params);

                PurchaseQueue.PurchaseListener purchaseListener = new PurchaseQueue.PurchaseListener() {
                    @Override
                    public void onPurchased(Purchase purchase) {
                        if (purchase.productId.equals(productId)) {
                            finishWithSuccess();
                        }
                    }

                    @Override
                    public void onPurchaseFailed(Purchase purchase, ResultException error) {
                        if (purchase.productId.equals(productId)) {
                            finishWithError(error);
                        }
                    }

                    @Override
                    public void onQueueEmpty() {
                        // Details are only requested once no queued purchase remains, so a product
                        // already bought through the queue is never offered again in this dialog.
                        detailsQuery.queryDetails(productId, new ProductDetailsQuery.DetailsListener() {
                            @Override
                            public void onDetails(Product product, ResultException error) {
                                if (error == null) {
                                    PurchaseDialog.this.product = product;
                                    // The page and the details can finish in either order. If the
                                    // page is already done, the product is pushed now; otherwise
                                    // onPageFinished pushes it, because product is set by then.
                                    if (!pageLoading) {
                                        setLoading(false);
                                        pushProductToPage();
                                    }
                                }
                                else {
                                    finishWithError(error);
                                }
                            }
                        }, Looper.myLooper());
                    }
                };
                purchaseQueue.bind(this);
                // The current thread's looper is passed so that the queue's callbacks are
                // delivered on this thread.
                purchaseQueue.resolve(purchaseListener, Looper.myLooper());
            };
        };
        billingConnection.connect(getActivity());
    }

    /**
     * Builds the WebView and a progress bar into contentLayout. The bar stays visible and the page
     * hidden until setLoading(false) swaps them.
     */
    private void setupWebView(LinearLayout contentLayout) {
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears the loading flag, pushes the product if details already arrived, and
                // makes the page visible.
                pageLoading = false;
                if (product != null) {
                    pushProductToPage();
                }
                setLoading(false);
                view.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        String ua = AppConfig.getInstance(getActivity()).getUserAgent(getActivity());
        webView.getSettings().setUserAgentString(ua);
        webView.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is switched on only for debuggable builds on API 19 and
            // above.
            if ((0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        if (Build.VERSION.SDK_INT >= 17) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.getSettings().setJavaScriptEnabled(true);

         boolean reqSent = false;

        AppConfig.getInstance(getActivity());
        // a preview page is only loaded from the configured domain
        if (previewUrl != null && !TextUtils.isEmpty(previewUrl)) {
            String host = Uri.parse(previewUrl.toLowerCase()).getHost();
            if (TextUtils.equals(host, params.getDomain())) {
                webView.loadUrl(previewUrl);
                reqSent = true;
            }
        }

        if (!reqSent) {
            // Reads the bundled page character by character as UTF-8 into one string.
            InputStream inputStream = getActivity().getResources().openRawResource(R.raw.inapp);
            StringBuilder buf = new StringBuilder();
            String html = "";
            try {
                Reader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                int ch;
                while ((ch = in.read()) != -1) {
                    buf.append((char) ch);
                }
                html = buf.toString();
                inputStream.close();
            } catch (IOException ex) {
            }

            // The configured domain is used as the base URL, so relative links in the bundled page
            // resolve against it.
            webView.loadDataWithBaseURL(params.getDomain(), html, "text/html", "utf-8", null);
            pageLoading = false;
        }
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(wlp);
        contentLayout.addView(webView);

        progressBar = new ProgressBar(getActivity());
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        progressLayout.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressLayout);

        // These parameters replace the ones set just above. The bar therefore ends up full width,
        // as tall as its content plus 50dp of padding on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int ppd = DisplayUtils.dpToPx(getActivity(), 50);
        progressBar.setPadding(ppd, ppd, ppd, ppd);
        progressBar.setLayoutParams(lp);

        contentLayout.addView(progressBar);
    }

    @Override
    public Dialog onCreateDialog() {
        if (activeDialog != null) {
            return null;
        }
        // Claims the static slot before anything else, so a second dialog created meanwhile gets
        // null. The product and loading flag are reset for this showing.
        activeDialog = this;
        product = null;
        pageLoading = true;

        productId = mArguments.getString("product");
        requestCode = mArguments.getInt("requestcode");

        if (mArguments.containsKey("previewURL")) {
            previewUrl = mArguments.getString("previewURL");
        }

        if (mArguments.containsKey("context")) {
            purchaseContext = mArguments.getString("context");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout webViewLayout = new LinearLayout(getActivity());
        LinearLayout dialogLayout = new LinearLayout(getActivity());

        // Keeps the dialog at least 320dp tall while the page and details are still loading.
        dialogLayout.setMinimumHeight(DisplayUtils.dpToPx(getActivity(), 320));
        webViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setupWebView(webViewLayout);

        webViewLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(webViewLayout);

        // the real click handlers are attached in onStart so the dialog is not dismissed automatically
        builder.setView(dialogLayout).setPositiveButton("Buy", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        // Requested before the dialog is shown, since window features cannot be requested
        // afterwards.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Builds a JSON object of description, title and price and places it in a JavaScript
     * double-quoted string for JSON.parse. If the page defines no Purchase.onProduct, a no-op is
     * installed first so the call does not throw.
     */
    final void pushProductToPage() {
        String jsTpl = "if (window['Purchase'] == undefined) {window['Purchase']={};window['Purchase']['onProduct']=function(e){};}";
        jsTpl += "Purchase.onProduct(JSON.parse(\"%s\"));";
        JSONObject json = new JSONObject();
        try {
            json.put("description", product.description);
            json.put("title", product.title);
            json.put("price", product.price);
        } catch (JSONException e) {
        }
        String param = json.toString();
        // Backslashes are doubled first and quotes escaped second, so the string literal decodes
        // back to the exact JSON. For a title of Pack "A", the JSON holds Pack \"A\", the first
        // step gives Pack \\"A\\", the second gives Pack \\\"A\\\", and the page receives Pack "A"
        // again.
        String jsCode = String.format(jsTpl, param.replace("\\", "\\\\").replaceAll("\"", "\\\\\""));
        jsCode = String.format("javascript:(function() {\n%s\n})();", jsCode);
        webView.loadUrl(jsCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof PurchaseListener) {
            listener = (PurchaseListener) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Disconnects billing and frees the static slot, so a new purchase dialog can be created.
        billingConnection.disconnect(getActivity());
        activeDialog = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 4, the code launchPurchase was given, are handled here.
        if (requestCode == 4) {
            try {
                // handleResult either returns the purchase or throws. On success the receipt is
                // verified on the server, the purchase is consumed, and success is reported only
                // after consumption succeeds.
                final Purchase purchase = purchaseFlow.handleResult(resultCode, data);
                ReceiptVerifier verifier = new ReceiptVerifier(params);
                ReceiptVerifier.VerifyListener verifyListener = new ReceiptVerifier.VerifyListener() {
                    @Override
                    public void onVerifySuccess(String receipt) {
                        try {
                            purchaseFlow.consume(purchase, new PurchaseFlow.ConsumeListener() {
                                @Override
                                public void onConsumed(ResultException error) {
                                    if (error == null) {
                                        finishWithSuccess();
                                    }
                                    else {
                                        finishWithError(error);
                                    }
                                }
                            }, Looper.myLooper());
                        } catch (ResultException e) {
                            finishWithError(e);
                        }
                    }

                    @Override
                    public void onVerifyError(ResultException error) {
                        finishWithError(error);
                    }
                };
                verifier.verifyPurchase(getActivity(), purchase.developerPayload, purchase.orderId, purchase.purchaseToken, verifyListener);
            }
            catch (final ResultException error) {
                // report the original failure whatever the outcome of the abort request
                ReceiptVerifier verifier = new ReceiptVerifier(params);
                ReceiptVerifier.VerifyListener verifyListener = new ReceiptVerifier.VerifyListener() {
                    @Override
                    public void onVerifySuccess(String receipt) {
                        finishWithError(error);
                    }

                    @Override
                    public void onVerifyError(ResultException abortError) {
                        finishWithError(error);
                    }
                };
                // The stored token from initiatePurchase identifies the transaction being
                // abandoned.
                verifier.abandonPurchase(getActivity(), pendingToken, verifyListener);
            }
        }
    }

    /**
     * While loading, the page is hidden and both buttons are disabled, so Buy cannot start a
     * second request and Cancel cannot end one in progress. Button changes are skipped while
     * mDialog is null.
     */
    final void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (mDialog != null) {
                ((AlertDialog)mDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                ((AlertDialog)mDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            }
        }
        else {
            progressBar.setVisibility(View.GONE);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            if (mDialog != null) {
                ((AlertDialog)mDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                ((AlertDialog)mDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Details may already have arrived before the dialog started, in which case the page is
        // shown straight away.
        if (product == null) {
            setLoading(true);
        }
        else {
            setLoading(false);
        }

        // With cancelling disabled, back presses and outside taps cannot close the dialog without
        // reporting an outcome to the listener.
        mDialog.setCancelable(false);

        ((AlertDialog)mDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithError(new ResponseException(1));
                mDialog.dismiss();
            }
        });

        ((AlertDialog)mDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until product details have loaded.
                if (product != null) {
                    setLoading(true);

                    // obtain a purchase token before launching the billing flow
                    ReceiptVerifier verifier = new ReceiptVerifier(params);
                    ReceiptVerifier.VerifyListener verifyListener = new ReceiptVerifier.VerifyListener() {
                        @Override
                        public void onVerifySuccess(String transaction) {
                            // The token is stored before it is checked, so a later abandon refers
                            // to whatever the server returned.
                            pendingToken = transaction;
                            // A null or empty token ends the dialog with ResponseException(9996)
                            // without launching billing.
                            if (transaction != null && !transaction.isEmpty()) {
                                try {
                                    // The token travels with the purchase request. The billing
                                    // result comes back through onActivityResult under
                                    // requestCode.
                                    purchaseFlow.launchPurchase(getActivity(), product.productId, product.type, requestCode, transaction);
                                } catch (ResultException e) {
                                    finishWithError(e);
                                }
                            }
                            else {
                                finishWithError(new ResponseException(9996));
                            }
                        }

                        @Override
                        public void onVerifyError(ResultException error) {
                            finishWithError(error);
                        }
                    };
                    verifier.initiatePurchase(getActivity(), product.productId, purchaseContext, verifyListener);
                }
            }
        });
    }

    /**
     * Reports success to the listener and closes the dialog.
     */
    protected void finishWithSuccess() {
        listener.onSuccess();
        mDialog.dismiss();
    }

    /**
     * Reports the given error to the listener and closes the dialog.
     */
    protected void finishWithError(ResultException error) {
        listener.onFailure(error);
        mDialog.dismiss();
    }
}
