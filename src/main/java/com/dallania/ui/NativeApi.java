package com.dallania.ui;

import com.dallania.ui.NativeBridge.NativeCall;
import com.dallania.ui.NativeBridge.VoidResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The calls a page can make through its native:// links. A method returning VoidResult answers the
 * page itself through call.run(); for the others the bridge answers with call.result, or with the
 * returned value when there is one.
 */
public interface NativeApi {
    void alert(NativeCall call, String message);

    VoidResult asyncTimeout(NativeCall call, Long milliseconds);

    VoidResult changeGroup(NativeCall call, Long groupId);

    void closeWindow(NativeCall call);

    VoidResult downloadFile(NativeCall call, String url);

    String echo(NativeCall call, String message);

    VoidResult getActiveGroups(NativeCall call);

    void getReachabilityStatus(NativeCall call);

    VoidResult inAppPurchase(NativeCall call, String productId, String metaData, String callback);

    VoidResult isLogin(NativeCall call);

    VoidResult login(NativeCall call, String email, String password);

    void openModulePoster(NativeCall call, Long moduleId, Long eventId, Long conferenceOrEvent, Long moduleGroup);

    void openModuleVideo(NativeCall call, Long moduleId, Long eventId, Long conferenceOrEvent, Long moduleGroup);

    void openSlidesVideo(NativeCall call, Long slideId, ArrayList<HashMap<String, Object>> slideData);

    void openURLExtern(NativeCall call, String url);

    void openWindowURL(NativeCall call, String url);

    VoidResult requestLogin(NativeCall call);

    VoidResult scanQRCode(NativeCall call);

    void showNavigationBar(NativeCall call, Boolean show);

    void splitWindow(NativeCall call, Long position);

    void vibrate(NativeCall call, ArrayList<Long> pattern);
}
