/*
 * Shows a bar of rounded, white, black-outlined buttons in two rows, one pinned to the left edge
 * and one to the right of a full-width RelativeLayout. The constructor puts a done button first in
 * the left row, and addOption appends more buttons to either row. Every click passes the button's
 * stored value to the single listener set with setEvent, which is read at click time.
 */
package com.dallania.ui.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvivel.easacademy.R;
import com.dallania.config.DisplayUtils;

import java.util.ArrayList;

public final class QualityPickerView extends FrameLayout {
    /**
     * Row selectors for addOption; defaultPosition is also the value the done button reports.
     */
    public static int POSITION_LEFT = 1;
    public static int POSITION_RIGHT = 2;
    public static int defaultPosition = POSITION_LEFT;

    ArrayList<OptionEntry> options = new ArrayList<>();
    QualityListener listener;
    LinearLayout leftRow;
    LinearLayout rightRow;

    final static class OptionEntry {
        Button button;
        int value;
    }

    interface QualityListener {
        void onOptionSelected(int option);
    }

    /**
     * Builds a button and its entry without adding it to any row; callers choose the row.
     */
    private OptionEntry createOptionButton(int labelRes, int option) {
        Button b = new Button(getContext());
        b.setText(labelRes);
        b.setTextSize(15);
        b.setMinHeight(0);

        int margin = DisplayUtils.dpToPx(getContext(), 5);
        int borderRadius = DisplayUtils.dpToPx(getContext(), 7);
        int minWidth = DisplayUtils.dpToPx(getContext(), 39);

        b.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(getContext(), 7);
        b.setPadding(padding, 0, padding, 0);

        // The 39dp value named minWidth is used as the fixed height; width wraps the label, and
        // the 5dp margin sits only on the left of each button.
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, minWidth);
        optionParams.setMargins(margin, 0, 0, 0);

        // Eight radii, an x and y pair per corner; with no inset the shape is a solid rounded
        // rectangle.
        Shape element = new RoundRectShape(new float[] { borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius }, null, null);
        ShapeDrawable drawable = new ShapeDrawable(element) {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                // Paints the shape twice, first a white fill and then a 2px black anti-aliased
                // outline, each with a copied Paint so the drawable's own paint stays unchanged.
                Paint backPaint = new Paint(this.getPaint());
                backPaint.setStyle(Paint.Style.FILL);
                backPaint.setARGB(255, 255, 255, 255);

                super.onDraw(shape, canvas, backPaint);

                Paint copy = new Paint(backPaint);
                copy.setStyle(Paint.Style.STROKE);
                copy.setStrokeWidth(2f);
                copy.setStrokeJoin(Paint.Join.ROUND);
                copy.setStrokeCap(Paint.Cap.ROUND);
                copy.setAntiAlias(true);
                copy.setARGB(255, 0, 0, 0);

                super.onDraw(shape, canvas, copy);
            }
        };
        b.setLayoutParams(optionParams);
        b.setBackground(drawable);

        OptionEntry entry = new OptionEntry();
        entry.button = b;
        entry.value = option;

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setEvent must have been called before any click, since listener is used without
                // a null check.
                listener.onOptionSelected(entry.value);
            }
        });

        return entry;
    }

    public QualityPickerView(Context context) {
        super(context);

        // Align options right 'container' dynamically and 'doneAction' to the far left
        // by using relative layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout optionsContainer = new RelativeLayout(getContext());
        optionsContainer.setLayoutParams(params);
        addView(optionsContainer);

        leftRow = new LinearLayout(getContext());
        leftRow.setOrientation(LinearLayout.HORIZONTAL);
        rightRow = new LinearLayout(getContext());
        rightRow.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which turns the rule on.
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        leftRow.setLayoutParams(leftParams);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        rightRow.setLayoutParams(rightParams);

        // The done button carries defaultPosition as its option value, so the listener receives 1
        // for it unless defaultPosition has been changed.
        OptionEntry doneAction = createOptionButton(R.string.doneLabel, defaultPosition);
        leftRow.addView(doneAction.button);

        optionsContainer.addView(leftRow);
        optionsContainer.addView(rightRow);
    }

    public void addOption(int labelRes, int option, int position) {
        OptionEntry entry = createOptionButton(labelRes, option);
        options.add(entry);

        // A position other than the two constants keeps the entry in options but shows no button.
        if (position == POSITION_LEFT) {
            leftRow.addView(entry.button);
        } else if (position == POSITION_RIGHT) {
            rightRow.addView(entry.button);
        }
    }

    public void setEvent(QualityListener newListener) {
        listener = newListener;
    }

}
