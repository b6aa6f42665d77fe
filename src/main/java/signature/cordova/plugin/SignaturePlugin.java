/*
 * Handles the "sign" action by reading a compress level from the first argument, keeping the
 * callback, and making sure both storage permissions are held before opening SingnatureActivity
 * for a result. The permission result and the activity result both settle that same stored
 * callback. A denied permission, a result code other than 205, or an empty base64 string ends in
 * an error. Otherwise the string is passed back as success. execute must store the callback before
 * either path runs.
 */
package signature.cordova.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignaturePlugin extends CordovaPlugin {

  private static final String SIGN_ACTION = "sign";
  private CallbackContext callbackContext;
  /**
   * Passed to startActivityForResult; onActivityResult only accepts a result tagged with this
   * code.
   */
  private static final int REQUEST_CODE = 208;
  /**
   * Overwritten from "compress" on each sign call and forwarded unchanged to the activity as an
   * intent extra.
   */
  private int compress = 1;

  @Override public boolean execute(String action, JSONArray args,
      CallbackContext callbackContext) throws JSONException {
    if (SIGN_ACTION.equals(action)) {
      // getJSONObject(0) and getInt throw JSONException when the first argument is missing or has
      // no "compress" key, so execute fails before the callback is stored.
      arg = args.getJSONObject(0);
      compress = arg.getInt("compress");
      this.callbackContext = callbackContext;
      checkPermission();
      return true;
    }
    return super.execute(action, args, callbackContext);
  }


  /**
   * 检查权限
   */
  private void checkPermission() {
    // Only the missing permissions are requested, all under code 0, so onRequestPermissionResult
    // can resume. For example, if read is held but write is not, only write is asked for.
    boolean read =
        PermissionHelper.hasPermission(this, permissions[0]);
    boolean write =
        PermissionHelper.hasPermission(this, permissions[1]);
    if (read && write) {
      startToSign();
    } else {
      if (read) {
        PermissionHelper.requestPermission(this, 0,
            permissions[1]);
      } else if (write) {
        PermissionHelper.requestPermission(this, 0,
            permissions[0]);
      } else {
        PermissionHelper.requestPermissions(this, 0,
            permissions);
      }
    }
  }

  @Override public void onRequestPermissionResult(int requestCode,
      String[] permissions, int[] grantResults) throws JSONException {
    // A single denied entry sends one error and skips the launch; an empty grantResults array
    // passes the loop.
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        callbackContext.sendPluginResult(
            new PluginResult(PluginResult.Status.ERROR, "缺少所需权限!"));
        return;
      }
    }
    // checkPermission only issues code 0, so any other code is ignored.
    switch (requestCode) {
      case 0:
        startToSign();
        break;
    }
  }

  protected final static String[] permissions = {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE };

/*
* 返回签名
* */
  @Override public void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // The activity sets 205 after saving. Back sets 100, and a cancelled activity gives another
    // code; both take the else branch.
    if (requestCode == REQUEST_CODE && resultCode == 205) {
      String base64Str = intent.getStringExtra("base64Str");
      // A null extra also counts as empty, and a failed save in the activity delivers exactly
      // that.
      if (!TextUtils.isEmpty(base64Str)) {
        callbackContext.success(base64Str);
      } else {
        callbackContext.error("没有签名返回");
      }
    } else {
      callbackContext.error("没有签名返回");
    }
  }

  /*
  * 开始去签名
  * */
  private void startToSign() {
    Intent intent = new Intent(this.cordova.getActivity(), SingnatureActivity.class);
    intent.putExtra("compress",compress );
    this.cordova.startActivityForResult(this, intent, REQUEST_CODE);
  }
  /**
   * Holds the last sign call's argument object; it is read only inside execute.
   */
  private JSONObject arg;
}
