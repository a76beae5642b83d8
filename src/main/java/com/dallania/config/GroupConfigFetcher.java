package com.dallania.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class GroupConfigFetcher {
    public interface GroupConfigCallback {
        void onSuccess(GroupConfig groupConfig);
        void onFailure();
    }
    
    public static void fetch(final Context context, int groupId, final GroupConfigCallback callback) {
        final String ua = AppConfig.getInstance(context).buildDefaultUserAgent(context);
        
        com.android.a.o requestQueue = com.android.a.a.n.a(context);
        com.android.a.a.k request = new com.android.a.a.k("https://coursewarekit.example/mobileapp/webview/groups/" + String.valueOf(groupId), new com.android.a.p.b() {
            @Override
            public final void a(Object result) {
                JSONObject response = (JSONObject) result;
                GroupConfig groupConfig = new GroupConfig();
                if (response.optInt("g_id") > 0) {
                    int groupId = response.optInt("g_id", 0);
                    String groupCode = response.optString("g_code", "");
                    String domain = response.optString("domain", "");
                    groupConfig.configure(groupId, groupCode, domain);
                    
                    callback.onSuccess(groupConfig);
                } else {
                    callback.onFailure();
                }
            }
        }, new com.android.a.p.a() {
            @Override
            public final void a() {
                callback.onFailure();
            }
        }) {
            @Override
            public final Map<String, String> b() {
                Map m = new HashMap();
                m.put("User-Agent", ua);
                return m;
            }
        };
        requestQueue.a(request);
    }
}
