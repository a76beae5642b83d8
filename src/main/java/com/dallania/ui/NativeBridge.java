package com.dallania.ui;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Joins a page's script to a NativeApi. The injected script gives the page a NativeBridge object
 * with one function per api method; a call navigates to
 * native://&lt;site&gt;/&lt;method&gt;?callback=&lt;id&gt;&amp;args=&lt;JSON array&gt;, which
 * WebPageClient hands to invokeNativeCall. The answer goes back to the function given as the
 * call's last argument.
 */
public final class NativeBridge {
    /**
     * Returned by api methods that answer the page themselves, now or later, through call.run().
     */
    public static final class VoidResult {
    }

    public static final VoidResult voidResult = new VoidResult();

    /**
     * One call from the page. run() hands result to the page's callback.
     */
    public static class NativeCall implements Runnable {
        public Object result;
        private final ScriptWebView view;
        private final String callbackId;

        public NativeCall(ScriptWebView view, String callbackId) {
            this.view = view;
            this.callbackId = callbackId;
        }

        @Override
        public void run() {
            view.evaluateJs("if (window.NativeBridge) NativeBridge.resolve(" + JSONObject.quote(callbackId) + ", "
                    + toJson(result) + ");");
        }
    }

    private static String toJson(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
    }

    /**
     * Calls the page's global function with the arguments as JSON; a page without that function
     * ignores it. args may be null.
     */
    public static void dispatchEvent(Context context, String site, ScriptWebView view, String function, Object[] args) {
        StringBuilder call = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                call.append(call.length() == 0 ? "" : ", ").append(toJson(arg));
            }
        }
        view.evaluateJs("if (typeof window[" + JSONObject.quote(function) + "] === 'function') window["
                + JSONObject.quote(function) + "](" + call + ");");
    }

    /**
     * Gives the loaded page its NativeBridge object, once per page.
     */
    public static void injectNativeScript(Context context, String site, ScriptWebView view, String url, Class<?> api) {
        JSONArray names = new JSONArray();
        for (Method method : api.getMethods()) {
            names.put(method.getName());
        }
        view.evaluateJs("if (window.NativeBridge) return;\n"
                + "var next = 0, callbacks = {};\n"
                + "window.NativeBridge = {resolve: function(id, result) {"
                + " var f = callbacks[id]; delete callbacks[id]; if (f) f(result); }};\n"
                + names + ".forEach(function(name) { NativeBridge[name] = function() {\n"
                + " var args = Array.prototype.slice.call(arguments), id = String(++next);\n"
                + " if (typeof args[args.length - 1] === 'function') callbacks[id] = args.pop();\n"
                + " window.location.href = 'native://' + " + JSONObject.quote(site) + " + '/' + name + '?callback=' + id"
                + " + '&args=' + encodeURIComponent(JSON.stringify(args)); }; });");
    }

    /**
     * True when the link points at the site the bridge serves and the page showing it comes from
     * there too.
     */
    public static boolean isSameHost(String site, Uri target, Uri current) {
        return site != null && site.equalsIgnoreCase(target.getHost()) && site.equalsIgnoreCase(current.getHost());
    }

    /**
     * Runs the api method a native:// link names, with the link's JSON arguments converted to Long,
     * String, Boolean, lists and maps. Any other same-site link loads unless the web view's own
     * shouldOverrideUrl takes it. Unknown methods and arguments that do not fit are answered with null.
     */
    public static void invokeNativeCall(ScriptWebView view, Uri uri, NativeApi bridge, Class<?> api) {
        if (!"native".equalsIgnoreCase(uri.getScheme())) {
            if (!view.shouldOverrideUrl(view, uri.toString())) {
                view.loadUrl(uri.toString());
            }
            return;
        }
        NativeCall call = new NativeCall(view, uri.getQueryParameter("callback"));
        try {
            String json = uri.getQueryParameter("args");
            JSONArray args = new JSONArray(json == null ? "[]" : json);
            for (Method method : api.getMethods()) {
                if (method.getName().equals(uri.getLastPathSegment()) && method.getParameterTypes().length == args.length() + 1) {
                    Object[] values = new Object[args.length() + 1];
                    values[0] = call;
                    for (int i = 0; i < args.length(); i++) {
                        values[i + 1] = convert(args.get(i));
                    }
                    Object answer = method.invoke(bridge, values);
                    if (answer instanceof VoidResult) {
                        return;
                    }
                    if (method.getReturnType() != void.class) {
                        call.result = answer;
                    }
                    break;
                }
            }
        } catch (JSONException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            call.result = null;
        }
        call.run();
    }

    private static Object convert(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        return value;
    }
}
