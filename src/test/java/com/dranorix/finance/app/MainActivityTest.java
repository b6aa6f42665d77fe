/*
 * Builds MainActivity through Host and checks the start page, the TaskCenter plug-in and the
 * progress dialog that covers the page while it loads. The tests call the WebView's own clients by
 * hand, so each page event happens exactly when the test calls it.
 */
package com.dranorix.finance.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsTheStartPageAndCoversItWhileItLoads() {
        Host host = new Host();
        WebView webView = host.webView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(host.plugin("TaskCenter") != null);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "file:///android_asset/www/index.html", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ProgressBar bar = dialog.findViewById(R.id.progressBar5);
        // A progress of 40 from the chrome client moves the dialog's bar to 40. Finishing the page
        // then sets the bar to 100 and hides the dialog.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());

        client.onPageFinished(webView, "file:///android_asset/www/index.html");
        assertEquals(100, bar.getProgress());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noCoverForBlankAppEntryOrDeviceCenterPastTheFirstCharacter() {
        Host host = new Host();
        WebView webView = host.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "about:blank", null);
        client.onPageStarted(webView, "file:///android_asset/www/appEntry.html", null);
        client.onPageStarted(webView, "https://example.com/DeviceCenter/list", null);
        // Passes when no dialog was ever made or when the latest one is hidden.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // The same name at index 0 of the URL does show the cover, unlike the addresses above
        // where it comes later.
        client.onPageStarted(webView, "appEntry.html", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
