/*
 * Answers the Cordova action "picsGet" by opening a camera screen and reporting the pictures it
 * returns. execute keeps the callback and the argument object in fields and passes the options
 * JSON to SPUtils, where ShowPicActivity reads it back. It then checks camera and storage
 * permissions: either it starts MyCameraActivity at once, or it asks for the missing grants and
 * starts it from onRequestPermissionResult. onActivityResult turns the returned picture paths and
 * chosen option keys into a JSON array for the stored callback. Because callbackContext and arg
 * are single fields, a newer call replaces the callback an older one would have been answered on.
 */
package qualevan.cordova.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualeVanPlugin extends CordovaPlugin {
    //-----------------------code of permission------------------
    protected static final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final int PERMISSION_DENIED_ERROR = 20;

    /**
     * The one request code used for every permission request here; onRequestPermissionResult only
     * starts the camera for this code.
     */
    public static final int TAKE_PIC_SEC = 0;

    //-----------------------code of permission------------------

    public static final String ACTION_GETPICS = "picsGet";
    /**
     * Request code for the camera screen; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int GET_PICS = 998;

    /**
     * Stored because the answer arrives later, from the permission or activity result callbacks,
     * not from execute.
     */
    private CallbackContext callbackContext;
    /**
     * Read again by takePics and onActivityResult, so it must still hold this call's arguments
     * when the camera screen returns.
     */
    private JSONObject arg;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_GETPICS.equals(action)) {
            this.callbackContext = callbackContext;
            arg = args.getJSONObject(0); //存放拍照后并带入
            // Throws JSONException out of execute if "optionsList" is absent or is not an object.
            String optionsList = arg.getJSONObject("optionsList").toString();
            SPUtils.put(cordova.getActivity(),"optionsList",optionsList);
            Log.e("test",optionsList);
            checkPermission();
            // True tells Cordova the action was handled; the real result is sent later through the
            // stored callback.
            return true;
        }
        return super.execute(action, args, callbackContext);
    }

    /*------------------------------permission control------------------------------*/
    private void checkPermission() throws JSONException {
        boolean readAlbumPermission = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean writeAlbumPermission = PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean takePicturePermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);

        // 若清单中未声明相机权限，则视为已允许
        if (!takePicturePermission) {
            takePicturePermission = true;
            try {
                PackageManager packageManager = cordova.getActivity().getPackageManager();
                // GET_PERMISSIONS fills requestedPermissions; a null array means the manifest
                // declares none, so the camera grant stays counted as held.
                PackageInfo packageInfo = packageManager.getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] permissionStrings = packageInfo.requestedPermissions;

                if (permissionStrings != null) {
                    for (String permissionString : permissionStrings) {
                        if (permissionString.equals(Manifest.permission.CAMERA)) {
                            takePicturePermission = false;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        //--------------判断是否允许拍拍照--------------//
        if (takePicturePermission && readAlbumPermission && writeAlbumPermission) {
            takePics();
            return;
        } else if (readAlbumPermission && writeAlbumPermission && !takePicturePermission) {
            PermissionHelper.requestPermission(this, TAKE_PIC_SEC, Manifest.permission.CAMERA);
            return;
        } else if (!readAlbumPermission && takePicturePermission && writeAlbumPermission) {
            PermissionHelper.requestPermission(this, TAKE_PIC_SEC, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        } else if (readAlbumPermission && takePicturePermission && !writeAlbumPermission) {
            PermissionHelper.requestPermission(this, TAKE_PIC_SEC, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        PermissionHelper.requestPermissions(this, TAKE_PIC_SEC, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Any single denial ends the call with an error before the request code is looked at; an
        // empty result array passes this loop.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "缺少所需权限!"));
                return;
            }
        }
        switch (requestCode) {
            case TAKE_PIC_SEC:
                takePics();
                break;
        }
    }

    /*------------------------------permission control------------------------------*/

    /*------------------------------public Activity with Intent------------------------------*/

    private void takePics() throws JSONException {
        // getInt and getBoolean throw JSONException if "quality" or "saveToPhotoAlbum" is missing
        // from the call's argument object.
        Intent intent = new Intent(cordova.getActivity(), MyCameraActivity.class);
        intent.putExtra("quality", arg.getInt("quality"));
        intent.putExtra("saveToPhotoAlbum", arg.getBoolean("saveToPhotoAlbum"));
        intent.putExtra("optionsList", arg.getJSONObject("optionsList").toString());
        // Passing this plugin as the receiver routes the camera screen's result to this plugin's
        // onActivityResult.
        cordova.startActivityForResult(this, intent, GET_PICS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == GET_PICS) {
            // Result code 288 carries the pictures; any other code, such as a cancelled camera
            // screen, answers that no picture came back.
            if (resultCode == 288) {
                // The two lists run in parallel: entry i of selectedKey is the option key chosen
                // for picture i.
                ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                ArrayList<String> selectedKey = intent.getStringArrayListExtra("selectedKey");
                if(paths.size() > 0){
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < paths.size(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("url", paths.get(i));
                            jsonObject.put("key",selectedKey.get(i));
                            // Looks up the chosen key's text in the original options; if the key
                            // is absent, getString throws, the catch skips that picture, and the
                            // array ends up shorter than paths. Example: three paths with one
                            // unknown key give a two-element array.
                            jsonObject.put("val",arg.getJSONObject("optionsList").getString(selectedKey.get(i)));
                            // getFileName gives null when the path has no slash, and putting null
                            // into a JSONObject leaves that object without a "remote" entry.
                            jsonObject.put("remote",getFileName(paths.get(i)));
                            jsonArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    callbackContext.success(jsonArray);
                }else{
                    callbackContext.error("没有图片返回");
                }
            } else {
                callbackContext.error("没有图片返回");
            }
        }
    }
    /*------------------------------public Activity with Intent------------------------------*/

    public String getFileName(String pathandname){
        // Keeps the text after the last slash: "/sdcard/DCIM/a.jpg" gives "a.jpg", and a path
        // ending in "/" gives an empty string.
        int start=pathandname.lastIndexOf("/");
        if (start!=-1){
            return pathandname.substring(start+1,pathandname.length());
        }else{
            return null;
        }
    }

}
