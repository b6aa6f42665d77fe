/*
 * Robolectric tests that drive the plugin's "sign" action from the JavaScript call through the
 * signature screen and back. sign() grants both storage permissions, runs the action and builds
 * SingnatureActivity from the intent the host activity was asked to start, filling the callback
 * and request fields. stroke and confirm then simulate drawing and confirming, and
 * handBackWhenSaved waits for the screen to finish before passing its result back through Host.
 * Only after that does callback.last() hold the plugin's answer. Native graphics mode lets the
 * returned JPEG decode to real pixels.
 */
package signature.cordova.plugin;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import com.dranorix.finance.app.Host;
import com.dranorix.finance.app.R;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturePluginTest {
    private final Host host = new Host();
    private Host.Callback callback;
    private Intent request;

    /**
     * Both permissions are granted first so the action goes straight to the screen instead of
     * asking for them, as the last test shows it otherwise would.
     */
    private SingnatureActivity sign() throws Exception {
        host.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        callback = host.exec("SignaturePlugin", "sign", "[{\"compress\":2}]");
        request = Host.requested(host.activity);
        return Robolectric.buildActivity(SingnatureActivity.class, request).setup().get();
    }

    /** Draws a horizontal stroke of the given number of moves, starting near the canvas's left edge. */
    private static void stroke(SingnatureActivity screen, int moves) {
        View canvas = screen.findViewById(R.id.iv_canvas);
        long time = SystemClock.uptimeMillis();
        // The stroke goes down at x=4, y=100, and each move steps 8 px right and 1 px down. With
        // 30 moves it ends at x=244, y=130; with 10 moves it ends at x=84, y=110.
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 4, 100, 0));
        for (int i = 1; i <= moves; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, 4 + 8 * i, 100 + i, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + moves + 1, MotionEvent.ACTION_UP, 4 + 8 * moves, 100 + moves, 0));
    }

    private static void confirm(SingnatureActivity screen) {
        screen.findViewById(R.id.iv_confirm).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted to the main looper, so its effects show
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the saving thread to hand its result to the screen, which then finishes. */
    private void handBackWhenSaved(SingnatureActivity screen) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // This polls every 20 ms for up to 10 s, idling the main looper each round so a result
        // posted from the saving thread can run and finish the screen.
        while (!screen.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the screen closes", screen.isFinishing());
        // The result reaches the callback only once it is handed from the finished screen to the
        // host activity, so every callback assertion must come after this.
        Host.handBack(host.activity, request, screen);
    }

    @Test
    public void aSignatureComesBackAsABase64Jpeg() throws Exception {
        // The Pictures folder must exist for the save to succeed; the failure test breaks it on
        // purpose.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        SingnatureActivity screen = sign();
        stroke(screen, 30);
        confirm(screen);
        handBackWhenSaved(screen);

        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        String answer = callback.last().getStrMessage();
        assertTrue(answer.startsWith("data:image/jpg;base64,"));
        // The Base64 payload is everything after the first comma of the data URI, and a JPEG must
        // start with the bytes 0xFF 0xD8.
        byte[] jpeg = Base64.decode(answer.substring(answer.indexOf(',') + 1), Base64.DEFAULT);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int firstDarkColumn = -1;
        // Columns are scanned from left to right, stopping at the first one holding a pixel with
        // red below 100. A result of 0 would mean the crop cut into the stroke's start.
        for (int x = 0; x < image.getWidth() && firstDarkColumn < 0; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (Color.red(image.getPixel(x, y)) < 100) {
                    firstDarkColumn = x;
                }
            }
        }
        assertTrue("the stroke shows", firstDarkColumn >= 0);
        assertTrue("the crop keeps the stroke's start, 4 px from the edge", firstDarkColumn > 0);
    }

    @Test
    public void aSaveThatFailsAnswersNoSignature() throws Exception {
        SingnatureActivity screen = sign();
        stroke(screen, 30);
        // Storage where the Pictures folder is a file holds no signature.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder is deleted and a plain file is created in its place; the assert makes sure
        // both steps took effect before saving.
        assertTrue(pictures.delete() && pictures.createNewFile());
        confirm(screen);
        handBackWhenSaved(screen);
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals("没有签名返回", callback.last().getStrMessage());
    }

    @Test
    public void aShortSignatureIsOfferedAClearThatShowsTheTipAgain() throws Exception {
        SingnatureActivity screen = sign();
        View tip = screen.findViewById(R.id.tv_tip);
        // A 10-move stroke hides the tip while drawing, but confirm then shows the tip again and
        // leaves the screen open, unlike the 30-move strokes.
        stroke(screen, 10);
        assertEquals(View.GONE, tip.getVisibility());
        confirm(screen);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertFalse(screen.isFinishing());

        stroke(screen, 10);
        screen.findViewById(R.id.iv_clear).performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
    }

    @Test
    public void backAnswersNoSignature() throws Exception {
        SingnatureActivity screen = sign();
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
        Host.handBack(host.activity, request, screen);
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals("没有签名返回", callback.last().getStrMessage());
    }

    @Test
    public void onlyTheMissingPermissionIsAskedAndADenialIsAnError() throws Exception {
        host.grant(READ_EXTERNAL_STORAGE);
        callback = host.exec("SignaturePlugin", "sign", "[{\"compress\":1}]");
        // Only WRITE_EXTERNAL_STORAGE should be requested, since READ was already granted; the
        // request is then denied.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, host.answerPermissions(PackageManager.PERMISSION_DENIED));
        assertEquals("缺少所需权限!", callback.last().getStrMessage());
        // There is a single result, so a denial answers with the error alone and produces nothing
        // after it.
        assertEquals(1, callback.results.size());
    }
}
