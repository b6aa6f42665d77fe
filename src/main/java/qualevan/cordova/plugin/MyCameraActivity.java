package qualevan.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes pictures one after another through the device's camera app. Each picture is re-encoded as
 * JPEG at the requested quality, kept in the photo album when saveToPhotoAlbum is set, given the
 * first key of optionsList and reviewed in ShowPicActivity. Done returns the parallel lists paths
 * and selectedKey with result code 288.
 */
public class MyCameraActivity extends Activity implements View.OnClickListener {

    private static final int TAKE_PICTURE = 1;
    private static final int SHOW_PICS = 2;

    private int quality;
    private boolean saveToPhotoAlbum;
    private String firstKey = "";
    private ArrayList<String> paths = new ArrayList<>();
    private ArrayList<String> selectedKey = new ArrayList<>();
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(findR("activity_mycamera", "layout"));
        Intent intent = getIntent();
        quality = intent.getIntExtra("quality", 100);
        saveToPhotoAlbum = intent.getBooleanExtra("saveToPhotoAlbum", false);
        try {
            Iterator<String> keys = new JSONObject(intent.getStringExtra("optionsList")).keys();
            if (keys.hasNext()) {
                firstKey = keys.next();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(findR("btn_take", "id")).setOnClickListener(this);
        findViewById(findR("btn_review", "id")).setOnClickListener(this);
        findViewById(findR("btn_done", "id")).setOnClickListener(this);
        takePicture();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == findR("btn_take", "id")) {
            takePicture();
        } else if (v.getId() == findR("btn_review", "id")) {
            showPics();
        } else if (v.getId() == findR("btn_done", "id")) {
            Intent data = new Intent();
            data.putStringArrayListExtra("paths", paths);
            data.putStringArrayListExtra("selectedKey", selectedKey);
            setResult(288, data);
            finish();
        }
    }

    /**
     * Asks the camera app to write the next picture into a new file: the public Pictures folder
     * when it goes to the photo album, else this app's own pictures folder.
     */
    private void takePicture() {
        File dir = saveToPhotoAlbum
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        picture = new File(dir, System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", picture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    private void showPics() {
        if (paths.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, ShowPicActivity.class);
        intent.putStringArrayListExtra("paths", paths);
        intent.putStringArrayListExtra("selectedKey", selectedKey);
        startActivityForResult(intent, SHOW_PICS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && savePicture()) {
            paths.add(picture.getPath());
            selectedKey.add(firstKey);
            showPics();
        } else if (requestCode == SHOW_PICS && resultCode == 201) {
            paths = data.getStringArrayListExtra("paths");
            selectedKey = data.getStringArrayListExtra("selectedKey");
        }
    }

    /**
     * Re-encodes the camera's picture as JPEG at the requested quality and tells the media scanner
     * of it when it belongs to the photo album. False when no picture was written.
     */
    private boolean savePicture() {
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (saveToPhotoAlbum) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(picture)));
        }
        return true;
    }

    private int findR(String id, String classify) {
        return getApplication().getResources().getIdentifier(id, classify, getApplication().getPackageName());
    }
}
