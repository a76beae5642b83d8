/*
 * Shows a group picker as a full-screen dialog fragment: a 48dp bar with a cancel button above a
 * container that holds a child WebViewFragment. The host activity must implement
 * GroupSelectListener. Group choices and QR scan requests are forwarded to it, and a chosen group
 * also closes the dialog.
 */
package com.dallania.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvivel.easacademy.R;
import com.dallania.config.AppConfig;
import com.dallania.config.DisplayUtils;
import com.dallania.config.GroupConfig;

public final class GroupSelectFragment extends android.support.v4.app.DialogFragment implements GroupSelectListener {
  LinearLayout root;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = new LinearLayout(getActivity());
    root.setOrientation(LinearLayout.VERTICAL);
    LinearLayout placeHolder = new LinearLayout(getActivity());
    placeHolder.setId(R.id.groupActivityContainer2);
    placeHolder.setBackgroundColor(Color.BLACK);
    LinearLayout bar = new LinearLayout(getActivity());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getActivity(), 48));
    bar.setLayoutParams(lp);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    Button cancelButton = new Button(getActivity());
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GroupSelectFragment.this.dismiss();
      }
    });
    cancelButton.setText(R.string.group_select_cancel);
    // Black text on a light bar color and white text on a dark one keep the label readable.
    cancelButton.setTextColor(DisplayUtils.isLightColor(AppConfig.getInstance(getActivity()).barColor) ? Color.BLACK
        : Color.WHITE);
    cancelButton.setBackgroundColor(Color.TRANSPARENT);
    bar.addView(cancelButton);
    bar.setBackgroundColor(AppConfig.getInstance(getActivity()).barColor);
    root.addView(bar);
    root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // Weight 1 lets the container take all the height below the fixed 48dp bar.
    params.weight = 1;
    placeHolder.setLayoutParams(params);
    root.addView(placeHolder);
    // The minimum size is the screen size less 10dp on each axis. Together with the untitled
    // dialog, this makes the picker almost full screen.
    DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
    int height = DisplayUtils.pxToDp(getActivity(), dm.heightPixels);
    int width = DisplayUtils.pxToDp(getActivity(), dm.widthPixels);
    root.setMinimumHeight(DisplayUtils.dpToPx(getActivity(), height - 10));
    root.setMinimumWidth(DisplayUtils.dpToPx(getActivity(), width - 10));
    return root;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onGroupSelected(GroupConfig model) {
    ((GroupSelectListener) getActivity()).onGroupSelected(model);
    // Dismissed after the activity has handled the group, so its handler runs while the dialog is
    // still shown.
    dismiss();
  }

  @Override
  public void scanQRCode(NativeBridge.NativeCall call) {
    ((GroupSelectListener) getActivity()).scanQRCode(call);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity()) {
      @Override
      public void dismiss() {
        super.dismiss();
      }
    };
    // hide title for dialog
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Child fragments are used because the container lives in this fragment's own view.
    android.support.v4.app.FragmentManager childManager = getChildFragmentManager();
    android.support.v4.app.FragmentTransaction ft = childManager.beginTransaction();
    // After recreation the child manager restores the WebViewFragment itself, so a new one is
    // added only when the container is empty.
    if (childManager.findFragmentById(R.id.groupActivityContainer2) == null) {
      WebViewFragment group = new WebViewFragment();
      ft.add(R.id.groupActivityContainer2, group, "groupselect");
      ft.commit();
    }
  }
}
