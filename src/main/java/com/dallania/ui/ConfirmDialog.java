/*
 * Builds, entirely in code, a title-less dark-gray dialog that shows a Favorite's title and its
 * channel's first and last name, with confirm and cancel buttons. The constructor stacks three
 * rows in a vertical root: an empty top row, a content column holding the two text views, and a
 * button row. It then wires each button to the Listener. Neither button dismisses the dialog here;
 * the listener receives the dialog and decides what to do. The activity's system UI visibility
 * flags are captured when the dialog is built and written back when it is dismissed.
 */
package com.dallania.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.norvivel.easacademy.R;
import com.dallania.config.DisplayUtils;
import com.dallania.model.Favorite;
import com.dallania.model.Recording;

public final class ConfirmDialog extends Dialog implements
		DialogInterface.OnDismissListener {
	private LinearLayout rootLayout;
	private LinearLayout topRow;
	private LinearLayout contentColumn;
	private LinearLayout buttonRow;
	private Button confirmButton;

	private Activity activity;

	TextView titleView;
	TextView messageView;

	/**
	 * Decor-view system UI flags of the owning activity as they were at construction. onDismiss
	 * writes them back, so any change made to them while the dialog is open is undone.
	 */
	private int savedUiVisibility = 0;

	/**
	 * Receives the button clicks. onConfirm gets back the same Recording and Favorite passed to
	 * the constructor; onCancel gets only the dialog.
	 */
	public static interface Listener {
		public void onConfirm(ConfirmDialog dialog, Recording slide, Favorite s);

		public void onCancel(ConfirmDialog dialog);
	}

	private Listener listener;
	private Recording slide;
	private Favorite slideInfo;

	public ConfirmDialog(Activity activity, Recording slide, Favorite s, Listener listener) {
		super(activity);

		this.listener = listener;
		this.slide = slide;
		this.slideInfo = s;
		this.activity = activity;

		// Must run before addContentView below, because the platform rejects window feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setOnDismissListener(this);

		this.rootLayout = new LinearLayout(activity);
		this.rootLayout.setBackgroundColor(Color.DKGRAY);

		this.rootLayout.setOrientation(LinearLayout.VERTICAL);
		this.addContentView(this.rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		this.topRow = new LinearLayout(activity);
		this.topRow.setOrientation(LinearLayout.HORIZONTAL);
		this.topRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 20 dp in pixels, shared by the content column's four margins and the button row's side
		// and bottom margins.
		int padding = DisplayUtils.dpToPx(activity, 20);

		this.contentColumn = new LinearLayout(activity);
		this.contentColumn.setOrientation(LinearLayout.VERTICAL);

		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// With weight 1 the content column takes the root's spare height, so the button row sits
		// below it.
		layout.weight = 1;
		layout.setMargins(padding, padding, padding, padding);

		this.contentColumn.setLayoutParams(layout);

		this.buttonRow = new LinearLayout(activity);
		this.buttonRow.setOrientation(LinearLayout.HORIZONTAL);

		layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setMargins(padding, 0, padding, padding);
		this.buttonRow.setLayoutParams(layout);

		// The add order fixes the top-to-bottom order: the empty top row, then title and message,
		// then the buttons.
		this.rootLayout.addView(this.topRow);
		this.rootLayout.addView(this.contentColumn);
		this.rootLayout.addView(this.buttonRow);

		titleView = new TextView(activity);
		titleView.setTextColor(Color.WHITE);

		LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(l);

		titleView.setTextSize(20);
		this.contentColumn.addView(titleView);

		messageView = new TextView(activity);
		l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		messageView.setLayoutParams(l);
		messageView.setTextSize(15);
		messageView.setTextColor(Color.WHITE);

		this.contentColumn.addView(messageView);

		this.confirmButton = new Button(activity);
		this.confirmButton.setText(R.string.slideinfo_show);

		styleButton(confirmButton);

		this.confirmButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ConfirmDialog.this.listener.onConfirm(
								ConfirmDialog.this,
								ConfirmDialog.this.slide, ConfirmDialog.this.slideInfo);
					}
				});

		this.buttonRow.addView(this.confirmButton);

		Button cancelButton = new Button(activity);
		styleButton(cancelButton);

		cancelButton.setText(R.string.slideinfo_cancel);

		// This is the same LayoutParams object that styleButton attached, so changing it in place
		// raises the cancel button's left margin from 7 dp to 20 dp and spaces it from the confirm
		// button.
		l = (LayoutParams) cancelButton.getLayoutParams();

		l.setMargins(DisplayUtils.dpToPx(activity, 20), 0, 0, 0);

		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.this.listener.onCancel(ConfirmDialog.this);
			}
		});

		this.buttonRow.addView(cancelButton);
		
		// s and its channel must be non-null. The message reads the first and last name with one space
		// between.
		titleView.setText(s.title);
		messageView.setText(s.getChannel().firstName + " " + s.getChannel().lastName);

		// Snapshot of the activity's current flags, taken before the dialog is shown; onDismiss
		// restores it.
		this.savedUiVisibility = this.activity.getWindow().getDecorView()
				.getSystemUiVisibility();
	}
	
	/**
	 * Gives a button wrap-content size, a 7 dp left margin and a rounded-rectangle background. The
	 * eight radii are an x and y value for each corner, all 7 dp. Among the paint calls the last
	 * color and style win, so the shape is drawn filled white.
	 */
	private void styleButton(Button b) {

        LayoutParams l = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        l.setMargins(DisplayUtils.dpToPx(this.getContext(), 7), 0, 0, 0);

		int cornerRadius = DisplayUtils.dpToPx(this.getContext(), 7);
		float[] radius = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
									 cornerRadius, cornerRadius, cornerRadius, cornerRadius};
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radius, null, null));
		Paint paint = background.getPaint();
		paint.setStrokeWidth(0.1f);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setARGB(0xff, 0x00, 0x00, 0x00);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);

		b.setLayoutParams(l);
        b.setBackground(background);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Called on every dismissal, because the constructor registered this dialog as its own dismiss
	 * listener. It puts the activity's system UI flags back to the constructor's snapshot.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		this.activity.getWindow().getDecorView()
				.setSystemUiVisibility(this.savedUiVisibility);

	}
}
