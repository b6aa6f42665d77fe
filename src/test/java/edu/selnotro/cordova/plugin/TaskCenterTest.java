/*
 * Calls the TaskCenter plug-in as the page would and checks both answers it can give.
 */
package edu.selnotro.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranorix.finance.app.Host;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskCenterTest {

    @Test
    public void closeAnswersSuccessAndFinishesTheHost() throws Exception {
        Host host = new Host();
        Host.Callback callback = host.exec("TaskCenter", "close", "[]");
        assertTrue(callback.handled);
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        // close answers OK and also finishes the activity that hosts the web page.
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void anyOtherActionIsInvalid() throws Exception {
        Host host = new Host();
        Host.Callback callback = host.exec("TaskCenter", "open", "[]");
        // An unknown action makes execute return false, sends no result and leaves the host
        // running.
        assertFalse(callback.handled);
        assertTrue(callback.results.isEmpty());
        assertFalse(host.activity.isFinishing());
    }
}
