/*
 * Opens NewBrowserActivity through the NewAppBrowser plug-in and checks its title bar, its page
 * history and the events it sends back. open passes every option key, starts the browser from the
 * intent the plug-in launched, and keeps the callback that receives the loadstart and loadstop
 * events. Events and close requests travel as broadcasts that carry a token. Each test therefore
 * idles the main looper before it checks, and a broadcast with another token changes nothing.
 */
package prirotro.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dranorix.finance.app.Host;
import com.dranorix.finance.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewAppBrowserTest {
    private static final String URL = "https://example.com/a";

    private final Host host = new Host();
    private Host.Callback callback;

    /**
     * next and hideTitleBar change from test to test; back, refresh and fullscreen are always
     * true.
     */
    private ActivityController<NewBrowserActivity> open(boolean next, boolean hideTitleBar) throws Exception {
        callback = host.exec("NewAppBrowser", "newBrowser", "[{\"url\":\"" + URL + "\",\"title\":\"Bills\","
                + "\"back\":true,\"next\":" + next + ",\"refresh\":true,\"fullscreen\":true,\"hideTitleBar\":" + hideTitleBar + "}]");
        // The browser is started without asking for a result, so its intent comes from the plain
        // started-activity queue.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(NewBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewBrowserActivity.class, intent).setup();
    }

    private static WebView web(NewBrowserActivity browser) {
        return browser.findViewById(R.id.web);
    }

    @Test
    public void newBrowserShowsThePageAndRelaysItsLoadEvents() throws Exception {
        NewBrowserActivity browser = open(false, false).get();
        assertTrue(callback.handled);
        assertEquals("Bills", ((TextView) browser.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.ll_back).getVisibility());
        // With next false the forward control is hidden, while back stays visible.
        assertEquals(View.GONE, browser.findViewById(R.id.ll_next).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.rl_titleBar).getVisibility());
        WebView webView = web(browser);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, URL, null);
        // The loading overlay shows from page start until page finish.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.rl_loading).getVisibility());
        client.onPageFinished(webView, URL);
        assertEquals(View.GONE, browser.findViewById(R.id.rl_loading).getVisibility());
        // The load events reach the callback only once the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, callback.results.size());
        for (int i = 0; i < 2; i++) {
            JSONObject event = new JSONObject(callback.results.get(i).getMessage());
            assertEquals(i == 0 ? "loadstart" : "loadstop", event.getString("type"));
            assertEquals(URL, event.getString("url"));
            // Each event keeps the callback open, so later events still reach the same JavaScript
            // callback.
            assertTrue(callback.results.get(i).getKeepCallback());
        }

        // A broadcast on the same action whose token is not the browser's own is ignored, so the
        // count stays at 2.
        Intent foreign = new Intent("nab.event").setPackage(host.activity.getPackageName())
                .putExtra("token", "another").putExtra("jsondata", "{\"type\":\"loadstart\"}");
        host.activity.sendBroadcast(foreign);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, callback.results.size());
    }

    @Test
    public void hiddenTitleBar() throws Exception {
        assertEquals(View.GONE, open(true, true).get().findViewById(R.id.rl_titleBar).getVisibility());
    }

    @Test
    public void aMissingKeyThrowsBeforeAnythingStarts() throws Exception {
        try {
            // Leaving out back, next and the other flags makes option parsing throw inside
            // execute, before any activity starts.
            host.exec("NewAppBrowser", "newBrowser", "[{\"url\":\"" + URL + "\",\"title\":\"Bills\"}]");
            fail();
        } catch (JSONException expected) {
            assertNull(shadowOf(host.activity).getNextStartedActivity());
        }
    }

    @Test
    public void titleBarControlsAndBackKeyWalkThePageHistory() throws Exception {
        NewBrowserActivity browser = open(true, false).get();
        WebView webView = web(browser);
        browser.findViewById(R.id.ll_refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        browser.findViewById(R.id.ll_next).performClick();
        // With no forward history the next control does nothing.
        assertEquals(0, shadowOf(webView).getGoForwardInvocations());

        // Three entries leave the WebView at index 2. The back control goes to index 1, the back
        // key goes to index 0, and a third back finds no history and finishes the browser.
        for (String page : new String[] {URL, "https://example.com/b", "https://example.com/c"}) {
            shadowOf(webView).pushEntryToHistory(page);
        }
        browser.findViewById(R.id.ll_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // onKeyDown returns true when it has handled the back key by going back.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(browser.isFinishing());

        browser.findViewById(R.id.ll_back).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void closeControlAndBackKeyWithoutHistoryFinish() throws Exception {
        NewBrowserActivity browser = open(true, false).get();
        browser.findViewById(R.id.ll_close).performClick();
        assertTrue(browser.isFinishing());
        NewBrowserActivity second = open(true, false).get();
        // On a fresh browser with no history, the back key finishes the browser instead of going
        // back.
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
    }

    @Test
    public void closeFinishesOnlyTheBrowserThisPluginOpened() throws Exception {
        NewBrowserActivity browser = open(true, false).get();
        // A close broadcast with another token leaves this browser open.
        host.activity.sendBroadcast(new Intent("nab.event.close").putExtra("token", "another"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(browser.isFinishing());

        // The plug-in's close action finishes the browser it opened once the main looper delivers
        // the request.
        assertTrue(host.exec("NewAppBrowser", "close", "[]").handled);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }
}
