/*
 * Launches a scan activity with request code 3 and keeps the NativeBridge.NativeCall to report to;
 * the host activity has to pass its onActivityResult here. The callback receives a two-element
 * array of scanned text and a status word.
 */
package com.dallania.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dallania.ui.NativeBridge;
import com.dallania.ui.ZxingCaptureActivity;

public final class QrScanner {
    /**
     * Returns false when no scan is pending or for any other request code, so the caller can offer
     * the result elsewhere. A SCAN_RESULT extra gives [text, ""], a null Intent gives ["",
     * "cancel"], an MWC_ERROR extra gives ["", "error"], and extras with neither give ["", ""];
     * the result code is not consulted.
     */
    public final boolean onActivityResult(int requestCode, Intent data) {
        if(resultCallback == null) {
            return false;
        }
        
        switch(requestCode) {
            case 3:
                if(resultCallback != null) {
                    String[] result = new String[2];
                    result[0] = "";
                    result[1] = "";

                    if(data == null) {
                        result[1] = "cancel";
                    } else {
                        Bundle extrasBundle = data.getExtras();
                        if(extrasBundle != null) {
                            if(extrasBundle.containsKey("SCAN_RESULT")) {
                                result[0] = (String) extrasBundle.get("SCAN_RESULT");
                            } else if(extrasBundle.containsKey("MWC_ERROR")) {
                                result[1] = "error";
                            }
                        }
                    }

                    resultCallback.result = result;
                    resultCallback.run();
                }
                
                // Clearing the callback makes a later result with code 3 return false.
                this.resultCallback = null;
                return true;

            default:
                return false;
        }
    }
    
    private NativeBridge.NativeCall resultCallback = null;

    /**
     * The callback is stored after launching; a second call replaces an earlier pending callback.
     */
    public final void startScan(Activity activity, NativeBridge.NativeCall callback) {
        Intent zxingIntent = new Intent(activity, ZxingCaptureActivity.class);
        activity.startActivityForResult(zxingIntent, 3);
        this.resultCallback = callback;
    }
}
