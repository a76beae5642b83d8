/*
 * Stand-in for the Play Store's buy screen (not Google's), started by InAppBillingService's
 * BUY_INTENT: nothing can be paid, so it ends at once as cancelled by the user, with no purchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1: BILLING_RESPONSE_RESULT_USER_CANCELED
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
