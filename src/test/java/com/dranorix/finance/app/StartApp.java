package com.dranorix.finance.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not a test: launches MainActivity under Robolectric, which stands in
 * for Android, and prints the page it loads and the plug-in services it registered. Run it with
 * `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        WebView webView = host.webView();
        System.out.println("Loaded page: " + shadowOf(webView).getLastLoadedUrl());
        for (PluginEntry entry : host.appView().getPluginManager().getPluginEntries()) {
            System.out.println("Plug-in service: " + entry.service + " -> " + entry.pluginClass);
        }
    }
}
