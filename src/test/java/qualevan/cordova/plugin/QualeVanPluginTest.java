/*
 * Runs picsGet end to end. The plug-in checks permissions and opens MyCameraActivity, and the test
 * answers each capture request with a small JPEG. ShowPicActivity reviews the pictures, and Done
 * hands the lists back to the plug-in, which answers the page. Native graphics mode makes Bitmap
 * encode and decode real JPEG data, which the camera activity decodes and re-encodes.
 */
package qualevan.cordova.plugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dranorix.finance.app.Host;
import com.dranorix.finance.app.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** The test plays the user, the camera app and Android's media provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QualeVanPluginTest {
    /**
     * Quality 80 and saveToPhotoAlbum false put the pictures in the app's own pictures folder.
     * Each new picture gets id, the first key of optionsList.
     */
    private static final String PICS_GET = "[{\"quality\":80,\"saveToPhotoAlbum\":false,"
            + "\"optionsList\":{\"id\":\"身份证\",\"bank\":\"银行卡\"}}]";

    private final Host host = new Host();
    private Host.Callback callback;
    private Intent cameraRequest;
    private Intent reviewRequest;

    private MyCameraActivity openCamera() throws Exception {
        // FileProvider keeps its roots across tests, but each test has its own storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // All three permissions are granted, so picsGet goes straight to the camera without
        // asking.
        host.grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        callback = host.exec("QualeVanPlugin", "picsGet", PICS_GET);
        cameraRequest = Host.requested(host.activity);
        // Setting up the activity runs onCreate, which already sends the first capture request.
        return Robolectric.buildActivity(MyCameraActivity.class, cameraRequest).setup().get();
    }

    /** Answers the camera app's request by writing a picture to the output it was given. */
    private static void shoot(MyCameraActivity camera) throws Exception {
        Intent capture = Host.requested(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap picture = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF336699);
        // Writes through the content resolver to the FileProvider URI that the activity put in
        // EXTRA_OUTPUT.
        try (OutputStream out = camera.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // RESULT_OK makes the activity re-encode the file, add its path with the first key, and
        // start the review.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Takes two pictures; the review that opens after the second one is returned. */
    private ShowPicActivity takeTwoPictures(MyCameraActivity camera) throws Exception {
        shoot(camera);
        // Drops the review request that the first picture started, so the next request read is the
        // second capture.
        Host.requested(camera);
        camera.findViewById(R.id.btn_take).performClick();
        shoot(camera);
        reviewRequest = Host.requested(camera);
        return Robolectric.buildActivity(ShowPicActivity.class, reviewRequest).setup().get();
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll position.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows");
    }

    private void done(MyCameraActivity camera, ShowPicActivity review) {
        // The review's result goes to the camera first, so Done returns the lists that the review
        // changed. The camera's result then reaches the host and the plug-in.
        Host.handBack(camera, reviewRequest, review);
        camera.findViewById(R.id.btn_done).performClick();
        Host.handBack(host.activity, cameraRequest, camera);
    }

    @Test
    public void picturesComeBackWithTheKeysChosenForThem() throws Exception {
        MyCameraActivity camera = openCamera();
        ShowPicActivity review = takeTwoPictures(camera);
        TabLayout tabs = currentPage(review.findViewById(R.id.vp)).findViewById(R.id.tab_rg);
        // Selecting the second tab changes the key of the picture in view. The test expects that
        // picture to be the second one, so it ends as bank while the first picture keeps id.
        tabs.getTabAt(1).select();
        review.findViewById(R.id.btn_back).performClick();
        done(camera, review);

        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        JSONArray pictures = new JSONArray(callback.last().getMessage());
        assertEquals(2, pictures.length());
        // Each answer pairs the key with its value from optionsList, gives the file path as url
        // and gives the file name as remote.
        String[][] expected = {{"id", "身份证"}, {"bank", "银行卡"}};
        for (int i = 0; i < 2; i++) {
            JSONObject picture = pictures.getJSONObject(i);
            assertEquals(expected[i][0], picture.getString("key"));
            assertEquals(expected[i][1], picture.getString("val"));
            File file = new File(picture.getString("url"));
            assertEquals(file.getName(), picture.getString("remote"));
            try (FileInputStream in = new FileInputStream(file)) {
                // 0xFFD8 is the JPEG start-of-image marker, so each file is still JPEG after the
                // re-encode.
                assertEquals(0xFFD8, (in.read() << 8) | in.read());
            }
        }
    }

    /** Plays Android's media provider, which knows none of these pictures. */
    public static class NoMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query answers an empty cursor with the requested columns.
            return new MatrixCursor(projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void deletingEveryPictureClosesTheReviewAndAnswersNoPictures() throws Exception {
        // Registered at the media store's authority before the activities start, so any media
        // store query in this test finds nothing.
        Robolectric.setupContentProvider(NoMedia.class, MediaStore.AUTHORITY);
        MyCameraActivity camera = openCamera();
        ShowPicActivity review = takeTwoPictures(camera);
        Intent shown = review.getIntent();
        File first = new File(shown.getStringArrayListExtra("paths").get(0));
        File second = new File(shown.getStringArrayListExtra("paths").get(1));

        // Deleting on the page in view removes the second picture first. Two pictures become one,
        // the review's result already holds one key, and the review stays open.
        review.findViewById(R.id.btn_delete).performClick();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(1, shadowOf(review).getResultIntent().getStringArrayListExtra("selectedKey").size());
        assertFalse(review.isFinishing());
        review.findViewById(R.id.btn_delete).performClick();
        assertFalse(first.exists());
        assertTrue(review.isFinishing());

        done(camera, review);
        // After the second delete no pictures are left, so the plug-in answers the no-pictures
        // message.
        assertEquals("没有图片返回", callback.last().getStrMessage());
    }

    @Test
    public void aMissingPermissionIsAskedForAndADenialIsAnError() throws Exception {
        host.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        callback = host.exec("QualeVanPlugin", "picsGet", PICS_GET);
        // Only the missing camera permission is requested. A denial answers an error and nothing
        // more, so exactly one result is sent.
        assertArrayEquals(new String[] {CAMERA}, host.answerPermissions(PackageManager.PERMISSION_DENIED));
        assertEquals("缺少所需权限!", callback.last().getStrMessage());
        assertEquals(1, callback.results.size());
    }

    @Test
    public void writeStorageIsAskedForWhenOnlyItIsMissing() throws Exception {
        host.grant(CAMERA, READ_EXTERNAL_STORAGE);
        host.exec("QualeVanPlugin", "picsGet", PICS_GET);
        // Only write storage is requested here, because camera and read storage are already
        // granted.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, host.answerPermissions(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void aCancelledCameraAnswersNoPictures() throws Exception {
        MyCameraActivity camera = openCamera();
        // Back finishes the camera with RESULT_CANCELED and no data before any picture is taken,
        // and the plug-in answers an error with the no-pictures message.
        camera.onBackPressed();
        Host.handBack(host.activity, cameraRequest, camera);
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals("没有图片返回", callback.last().getStrMessage());
    }
}
