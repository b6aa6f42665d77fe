package com.dranorix.finance.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts MainActivity as Android would and plays the page's JavaScript: it reaches a plug-in
 * through Cordova's plug-in manager and records what the plug-in answers.
 */
public final class Host {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public CordovaWebView appView() {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public WebView webView() {
        return (WebView) appView().getEngine().getView();
    }

    public CordovaPlugin plugin(String service) {
        return appView().getPluginManager().getPlugin(service);
    }

    /** Calls the plug-in's action as cordova.exec does, with the arguments as the page sends them. */
    public Callback exec(String service, String action, String args) throws JSONException {
        Callback callback = new Callback();
        callback.handled = plugin(service).execute(action, new JSONArray(args), callback);
        return callback;
    }

    public void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the last permission request as the user would, and returns what it asked for. */
    public String[] answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    /** The intent of the next activity that {@code from} started for a result. */
    public static Intent requested(Activity from) {
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    /** Hands the result of the finished activity back to {@code from}, as Android does. */
    public static void handBack(Activity from, Intent request, Activity finished) {
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The page's side of one call: every result that the plug-in sends to it. */
    public static final class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }
    }
}
