/*
 * Builds a full-screen dialog in code for typing a question: a title row, a text field that fills
 * the free height, a row with submit and cancel buttons, and a hidden progress bar. Submitting
 * non-empty text shows the progress bar, locks the field and the submit button, and hands the text
 * to the Listener. Cancel only notifies the Listener. Dismissing and unlocking are left to the
 * caller, which can reach the progress bar, field and button through public fields.
 */
package com.dallania.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivel.easacademy.R;
import com.dallania.config.DisplayUtils;

public final class AskForumDialog extends Dialog {
  private Listener listener;
  private LinearLayout container;
  private LinearLayout titleBar;
  private LinearLayout inputRow;
  private LinearLayout buttonRow;
  public ProgressBar progress;
  public EditText input;
  public Button submitButton;

  public AskForumDialog(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    // Must come before any content is added, or the window rejects the feature request.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTitle("Ask the forum");
    container = new LinearLayout(context);
    container.setBackgroundColor(Color.DKGRAY);
    container.setOrientation(LinearLayout.VERTICAL);
    addContentView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    titleBar = new LinearLayout(context);
    titleBar.setOrientation(LinearLayout.HORIZONTAL);
    ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    TextView title = new TextView(context);
    title.setText(R.string.ask_forum_dialog_title);
    title.setTextColor(Color.GRAY);
    titleBar.setBackgroundColor(Color.argb(15, 0, 0, 0));
    title.setPadding(DisplayUtils.dpToPx(context, 10), DisplayUtils.dpToPx(context, 10), DisplayUtils.dpToPx(context, 10), DisplayUtils.dpToPx(context, 10));
    titleBar.addView(title);
    titleBar.setLayoutParams(lp);
    inputRow = new LinearLayout(context);
    inputRow.setOrientation(LinearLayout.HORIZONTAL);
    // Weight 1 with match_parent height lets the input row take the height the other rows leave
    // over.
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    ((LinearLayout.LayoutParams) lp).weight = 1;
    inputRow.setLayoutParams(lp);
    buttonRow = new LinearLayout(context);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    container.addView(titleBar);
    container.addView(inputRow);
    container.addView(buttonRow);
    progress = new ProgressBar(getContext());
    container.addView(progress);
    // Added now so its place in the column is fixed; it stays gone until a submit.
    progress.setVisibility(View.GONE);
    input = new EditText(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    input.setLayoutParams(params);
    input.setTextColor(Color.WHITE);
    // 0x30 is Gravity.TOP, so text starts at the top of the tall field.
    input.setGravity(0x30);
    inputRow.addView(input);
    submitButton = new Button(context);
    submitButton.setText(R.string.ask_forum_dialog_submit);
    styleButton(submitButton);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View sender) {
        String message = input.getText().toString();
        // Empty text does nothing, so the field and button stay enabled.
        if (!message.isEmpty()) {
          progress.setVisibility(View.VISIBLE);
          input.setEnabled(false);
          // Nothing here turns these back on, so a second tap cannot resend while submit is
          // disabled.
          submitButton.setEnabled(false);
          listener.onSubmit(AskForumDialog.this, message);
        }
      }
    });
    buttonRow.addView(submitButton);
    Button cancelBtn = new Button(context);
    styleButton(cancelBtn);
    cancelBtn.setText(R.string.ask_forum_dialog_cancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onCancel(AskForumDialog.this);
      }
    });
    // These are the LinearLayout.LayoutParams set by styleButton, so styleButton must run first.
    // Its 7dp left margin becomes 22dp here.
    LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancelBtn.getLayoutParams();
    cancelParams.setMargins(DisplayUtils.dpToPx(getContext(), 22), 0, 0, 0);
    cancelBtn.setLayoutParams(cancelParams);
    buttonRow.addView(cancelBtn);
    // Copies the current window attributes and widens them to match_parent both ways, so the
    // dialog fills the screen.
    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    windowParams.copyFrom(getWindow().getAttributes());
    windowParams.width = windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(windowParams);
  }

  /**
   * Gives a button wrap_content size, a 7dp left margin and a rounded background. The eight radii
   * are x and y pairs for the four corners, all 7dp. Only the last color and style calls take
   * effect, so the background is a white filled shape.
   */
  private void styleButton(Button button) {
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonParams.setMargins(DisplayUtils.dpToPx(getContext(), 7), 0, 0, 0);
    int dp = DisplayUtils.dpToPx(getContext(), 7);
    RoundRectShape rr = new RoundRectShape(new float[]{dp, dp, dp, dp, dp, dp, dp, dp}, null, null);
    ShapeDrawable bgd = new ShapeDrawable(rr);
    Paint paint = bgd.getPaint();
    paint.setStrokeWidth(0.1f);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setAntiAlias(true);
    paint.setARGB(255, 0, 0, 0);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    button.setLayoutParams(buttonParams);
    button.setBackground(bgd);
  }

  /**
   * Receives the dialog's button actions. onSubmit gets the dialog and the non-empty text;
   * onCancel gets only the dialog.
   */
  public interface Listener {
    void onSubmit(AskForumDialog dialog, String message);

    void onCancel(AskForumDialog dialog);
  }
}
