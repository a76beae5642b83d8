/*
 * Builds the group-selection screen. onCreateView makes a ScriptWebView, attaches a BaseBridge
 * whose changeGroup and scanQRCode answer the page's callbacks later rather than on return, and
 * loads the groups page from the same host the bridge is given. onDestroyView destroys that web
 * view and drops the reference, so webView holds a value only between those two callbacks. Results
 * leave the fragment through getListener(), which is looked up at the moment each page call needs
 * it.
 */
package com.dallania.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;
import com.dallania.config.GroupConfigFetcher;
import com.dallania.ui.NativeBridge.NativeCall;
import com.dallania.ui.NativeBridge.VoidResult;

/**
 * The group-selection page. The page's changeGroup call fetches the chosen group and hands it to
 * the GroupSelectListener (the parent fragment, else the activity); its scanQRCode goes there too.
 */
public class WebViewFragment extends Fragment {
    /**
     * The same host is passed to setBridge and used to build the loaded URL, so the page and the
     * bridge agree on one site.
     */
    private static final String site = "coursewarekit.example";
    ScriptWebView webView;

    /**
     * The parent fragment takes precedence, and the activity is used only when the parent does not
     * implement GroupSelectListener. The cast throws ClassCastException if the chosen object is
     * not a GroupSelectListener.
     */
    private GroupSelectListener getListener() {
        return (GroupSelectListener) (getParentFragment() instanceof GroupSelectListener ? getParentFragment() : getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new ScriptWebView(getActivity().getApplicationContext(), "groupselect");
        webView.setBridge(new BaseBridge(getActivity()) {
            @Override
            public VoidResult changeGroup(final NativeCall call, Long groupId) {
                GroupConfigFetcher.fetch(context, groupId.intValue(), new GroupConfigFetcher.GroupConfigCallback() {
                    @Override
                    public void onSuccess(GroupConfig config) {
                        // The page gets true before onGroupSelected runs, so the callback has
                        // already been answered even if the listener then changes screens.
                        call.result = true;
                        call.run();
                        getListener().onGroupSelected(config);
                    }

                    @Override
                    public void onFailure() {
                        // On failure the page gets false and the listener is not told, so the page
                        // can let the user choose again.
                        call.result = false;
                        call.run();
                    }
                });
                return NativeBridge.voidResult;
            }

            @Override
            public VoidResult scanQRCode(NativeCall call) {
                // The listener receives the NativeCall itself and becomes responsible for setting
                // its result and calling run() to answer the page.
                getListener().scanQRCode(call);
                return NativeBridge.voidResult;
            }
        }, site);
        webView.loadUrl("https://" + site + AppConfig.getInstance(getActivity()).getGroupsPath());
        return webView;
    }

    @Override
    public void onDestroyView() {
        // The view is destroyed before the field is cleared so the instance that was shown is
        // released; later code must not use webView until onCreateView sets it again.
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }
}
