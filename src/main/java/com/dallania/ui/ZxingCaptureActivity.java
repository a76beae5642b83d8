/*
 * Hosts a QR-code scanner screen built on the zxing-android-embedded library. onCreate adjusts the
 * launching Intent, inflates the scanner layout, and hands the Intent to a CaptureManager that
 * reads it and starts decoding. A cancel button is overlaid on the preview in code. Camera and
 * permission failures end the activity with an "MWC_ERROR" extra. The lifecycle and key callbacks
 * are forwarded to the manager and view.
 */
package com.dallania.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.norvivel.easacademy.R;
import com.dallania.config.DisplayUtils;

public class ZxingCaptureActivity extends Activity {

	private com.journeyapps.barcodescanner.CaptureManager captureManager;
	private DecoratedBarcodeView barcodeView;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent ita = getIntent();
	    // The same Intent object is read again by captureManager.initializeFromIntent(getIntent(), ...), so these
	    // extras must be set before that call.
	    ita.putExtra("SCAN_MODE", "QR_CODE_MODE");
	    ita.setAction("com.google.zxing.client.android.SCAN");
	    ita.putExtra("SCAN_MODE", "QR_CODE_MODE");
	    // Beep is turned off and orientation left unlocked. The manager reads these extras from
	    // the Intent when it initializes.
	    ita.putExtra("BEEP_ENABLED", false);
	    ita.putExtra("SCAN_ORIENTATION_LOCKED", false);
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setTitle("");
			actionBar.hide();
		}
		
		setContentView(R.layout.zxing_capture);
		barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		// Only cameraError acts; the other callbacks are deliberately empty.
		barcodeView.getBarcodeView().addStateListener(new com.journeyapps.barcodescanner.CameraPreview.StateListener() {
			
			@Override
			public void previewStopped() {
			}
			
			@Override
			public void previewStarted() {
			}
			
			@Override
			public void cameraClosed() {
			}

			@Override
			public void cameraError(Exception error) {
				// report the camera failure back to the caller
				Intent resultIntent = new Intent("com.google.zxing.client.android.SCAN");
				resultIntent.putExtra("MWC_ERROR", "camera Error");
				// Errors are returned as RESULT_OK, so the caller must check for the "MWC_ERROR"
				// extra rather than rely on the result code.
				setResult(RESULT_OK, resultIntent);
				finish();
			}
			
			@Override
			public void previewSized() {
			}
		});
		
		// The manager must be built after setContentView, because it needs the inflated
		// barcodeView. decode() starts scanning, and the manager returns any decoded result to the
		// caller.
		captureManager = new com.journeyapps.barcodescanner.CaptureManager(this, barcodeView);
		captureManager.initializeFromIntent(getIntent(), savedInstanceState);
		captureManager.decode();
		

		DecoratedBarcodeView barcodeScannerView = barcodeView;

		Button btn = new Button(this);
		btn.setText(R.string.qrcode_cancel);
		btn.setTextSize(15);
		// The button is offset from the top-left of its parent by 30, as converted by
		// DisplayUtils.dpToPx.
		btn.setX(DisplayUtils.dpToPx(this, 30));
		btn.setY(DisplayUtils.dpToPx(this, 30));
		// Without this, the platform's default minimum button height could override the 39-based
		// height set below.
		btn.setMinHeight(0);

		int marginLeft = DisplayUtils.dpToPx(this, 5);
		int radius = DisplayUtils.dpToPx(this, 7);
		int height = DisplayUtils.dpToPx(this, 39);

		btn.setGravity(Gravity.CENTER);
		int padding = DisplayUtils.dpToPx(this, 7);
		btn.setPadding(padding, 0, padding, 0);

		LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, height);
		btnLayoutParams.setMargins(marginLeft,0,0,0);

		// The eight values are x/y radius pairs for the four corners. A null inset gives a solid
		// rounded rectangle.
		Shape shape = new RoundRectShape(new float[] { radius, radius,
				radius, radius, radius, radius, radius, radius }, null, null);
		btn.setLayoutParams(btnLayoutParams);
		// white rounded fill with a thin black outline
		btn.setBackground(new ShapeDrawable(shape) {
			@Override
			protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
				// The paint is copied so the fill and stroke changes don't alter the drawable's
				// own paint between draws.
				Paint circlePaint = new Paint(this.getPaint());
				circlePaint.setStyle(Paint.Style.FILL);
				circlePaint.setARGB(255, 255, 255, 255);
				super.onDraw(shape, canvas, circlePaint);
				Paint strokePaint = new Paint(circlePaint);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(2.0f);
				strokePaint.setStrokeJoin(Paint.Join.ROUND);
				strokePaint.setStrokeCap(Paint.Cap.ROUND);
				strokePaint.setAntiAlias(true);
				strokePaint.setARGB(255, 0, 0, 0);
				// The outline is drawn after the fill so it sits on top. The 2-pixel stroke
				// straddles the shape's edge.
				super.onDraw(shape, canvas, strokePaint);

			}
		});

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The button becomes a child of the scanner view, so it overlays the camera preview.
		barcodeScannerView.addView(btn);

		// This clears the scanner view's status text.
		this.barcodeView.setStatusText("");
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		captureManager.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner view gets first chance at every key; only keys it doesn't consume reach the
		// default handling.
		return this.barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The manager's pause and resume must follow the activity's, because they release and
		// reopen the camera.
		captureManager.onPause();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    /*
	     * if camera request was cancelled the result arrays are empty
	     */
	    if (requestCode == com.journeyapps.barcodescanner.CaptureManager.getCameraPermissionReqCode()) {
	    	// If both arrays are empty, neither branch runs and the activity stays open with no
	    	// preview until the user leaves.
	    	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	    		barcodeView.getBarcodeView().resume();
	        } else if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)){
	        	Intent resultIntent = new Intent("com.google.zxing.client.android.SCAN");
	    		resultIntent.putExtra("MWC_ERROR", "permission");
	    		setResult(RESULT_OK, resultIntent);
	    		finish();
	        }
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		captureManager.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The manager adds its own state to the same bundle, which it reads back in
		// initializeFromIntent on re-creation.
		captureManager.onSaveInstanceState(outState);
	}

}
