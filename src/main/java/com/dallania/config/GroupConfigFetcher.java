/*
 * Looks up a group's settings on a server by id with Volley and reports the outcome through
 * GroupConfigCallback. The GET request sends AppConfig's default user agent as its only header. A
 * response with a positive g_id is turned into a configured GroupConfig from g_id, g_code and
 * domain; any other response or a network error calls onFailure. Volley by default delivers both
 * callbacks on the main thread.
 */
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
    
    /**
     * Each call creates a new request queue; the group id is appended to the fixed path.
     */
    public static void fetch(final Context context, int groupId, final GroupConfigCallback callback) {
        final String ua = AppConfig.getInstance(context).buildDefaultUserAgent(context);
        
        com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, "https://coursewarekit.example/mobileapp/webview/groups/" + String.valueOf(groupId), null, new com.android.volley.Response.Listener() {
            @Override
            public final void onResponse(Object result) {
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
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public final void onErrorResponse(com.android.volley.VolleyError error) {
                callback.onFailure();
            }
        }) {
            // Replaces Volley's default headers with a map holding only the User-Agent.
            @Override
            public final Map<String, String> getHeaders() {
                Map m = new HashMap();
                m.put("User-Agent", ua);
                return m;
            }
        };
        requestQueue.add(request);
    }
}
