package com.dallania.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;

/**
 * Base of the group's fragments: the group travels in the arguments under "group_config" and is
 * read back into params.
 */
public class BaseFragment extends DialogFragment {
    protected GroupConfig params;
    protected AppConfig prefs;
    protected Bundle mArguments;
    protected Dialog mDialog;

    public static BaseFragment createWithArgs(Class<? extends BaseFragment> type, GroupConfig group, Bundle args) {
        try {
            BaseFragment fragment = type.newInstance();
            group.saveToBundle(args);
            fragment.setArguments(args);
            return fragment;
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static BaseFragment create(Class<? extends BaseFragment> type, GroupConfig group) {
        return createWithArgs(type, group, new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArguments = getArguments();
        params = new GroupConfig(mArguments);
        prefs = AppConfig.getInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = onCreateDialog();
        return mDialog;
    }

    /**
     * The dialog to show when this fragment is shown as one; may be null.
     */
    public Dialog onCreateDialog() {
        return super.onCreateDialog(null);
    }
}
