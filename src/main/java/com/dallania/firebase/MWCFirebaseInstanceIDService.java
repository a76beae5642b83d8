/*
 * On a token refresh, sends the new Firebase token to the server of the current group, but only
 * when a current group can be restored; otherwise the token is not sent.
 */
package com.dallania.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dallania.config.GroupConfig;

public class MWCFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public final void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        GroupConfig group = new GroupConfig();
        if (group.restoreCurrentGroup(getApplicationContext()))
            FcmRegistrar.uploadToken(getApplicationContext(), group, token);
    }
}
