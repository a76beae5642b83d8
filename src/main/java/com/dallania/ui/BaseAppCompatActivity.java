package com.dallania.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.norvivel.easacademy.R;
import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;
import com.dallania.config.NotificationServiceClient;

/**
 * Base of the group's screens. Each one is started for a result with its group in the
 * "group_config" extras, and keeps it across state saves in params.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {
    protected GroupConfig params;
    protected AppConfig prefs;
    private NotificationServiceClient notificationClient;

    /**
     * Starts this activity's class from the given one, for the given group.
     */
    public final void startActivityWithParams(Activity from, GroupConfig group, int requestCode, Bundle extras, Uri data) {
        Intent intent = new Intent(from, getClass());
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (group != null) {
            Bundle groupBundle = new Bundle();
            group.saveToBundle(groupBundle);
            intent.putExtras(groupBundle);
        }
        intent.setData(data);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts this activity's class for the caller's group.
     */
    public final void launchFor(BaseAppCompatActivity from, int requestCode, Bundle extras) {
        startActivityWithParams(from, from.params, requestCode, extras, null);
    }

    protected final void prepareSavedState(Bundle outState) {
        params.saveToBundle(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppConfig.getInstance(this);
        params = new GroupConfig(savedInstanceState != null && savedInstanceState.containsKey("group_config")
                ? savedInstanceState : getIntent().getExtras());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screens with the hook receive the bundles that push messages leave at the notification
        // service.
        if (isHookEnabled() && notificationClient == null) {
            notificationClient = new NotificationServiceClient() {
                @Override
                public boolean isServiceReady() {
                    return true;
                }

                @Override
                public void onData(Bundle data) {
                    onBundleReady(data);
                }
            };
            notificationClient.bindService(this);
        }
    }

    @Override
    protected void onStop() {
        if (notificationClient != null) {
            notificationClient.unbind(this);
            notificationClient = null;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.login) {
            new MWCWebLogin().launchFor(this, 1, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Exit (0x20000), group selection (0x40000) and a new group (0x50000) from a window started
        // with request 1 are the app's to handle: they go on to this screen's caller.
        if (requestCode == 1 && (ResultCodes.matchesResultMask(resultCode, 0x20000)
                || ResultCodes.matchesResultMask(resultCode, 0x40000) || ResultCodes.matchesResultMask(resultCode, 0x50000))) {
            setResult(resultCode, data);
            finish();
        }
    }

    protected boolean isHookEnabled() {
        return false;
    }

    protected void onBundleReady(Bundle bundle) {
    }

    protected boolean requiresLogin() {
        return false;
    }

    protected void finishWithResult() {
        finish();
    }
}
