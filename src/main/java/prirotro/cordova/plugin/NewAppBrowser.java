/*
 * Cordova plugin that opens NewBrowserActivity with display options taken from JavaScript and
 * relays that activity's page-load events back to the caller. The "newBrowser" action copies the
 * options into intent extras, registers the event receiver on first use and starts the activity.
 * "close" broadcasts a close request. Every intent in both directions carries eventToken, a random
 * value fixed per plugin instance. Each side drops broadcasts whose token differs, so several
 * instances do not act on each other's events.
 */
package prirotro.cordova.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class NewAppBrowser extends CordovaPlugin {


    private static final String ACTION_NEW_BROWSER= "newBrowser";//启动浏览器的cordova事件方法
    private MyInfoBroadcastReceiver myInfoBroadcastReceiver;
    /**
     * Replaced on each newBrowser call, so events go to the callback of the most recent call.
     */
    public CallbackContext callbackContext;
    private final String eventToken = UUID.randomUUID().toString();

    @Override
    public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
        if (ACTION_NEW_BROWSER.equals(action)) {

            this.callbackContext = callbackContext;

            // All seven keys are required: getJSONObject, getString and getBoolean throw
            // JSONException when the first argument or a key is missing or has the wrong type.
            JSONObject obj = args.getJSONObject(0);

            String url = obj.getString("url");
            String title = obj.getString("title");

            boolean back = obj.getBoolean("back");
            boolean next = obj.getBoolean("next");
            boolean refresh = obj.getBoolean("refresh");
            boolean fullscreen = obj.getBoolean("fullscreen");
            boolean hideTitleBar = obj.getBoolean("hideTitleBar");

            //启动一个显示浏览界面的Activity
            Intent intent = new Intent(cordova.getActivity(), NewBrowserActivity.class);
            //设置参数，是从界面传过来的
            intent.putExtra("url",url);// 设置浏览的url
            intent.putExtra("title",title); //设置跟浏览器的title
            intent.putExtra("back",back);   //设置标题栏"后退"按钮是否显示
            intent.putExtra("next",next);   //设置标题栏"前进"按钮是否显示
            intent.putExtra("refresh",refresh); //设置标题栏"刷新"按钮是否显示
            intent.putExtra("fullscreen",fullscreen);   //是否全屏显示
            intent.putExtra("hideTitleBar",hideTitleBar);   //是否隐藏标题栏
            intent.putExtra("token",eventToken);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("nab.event");
            // The guard keeps a single registration per plugin instance, however many times
            // newBrowser is called.
            if (myInfoBroadcastReceiver == null){
                myInfoBroadcastReceiver = new MyInfoBroadcastReceiver();

                // Registered once, before the first activity starts so that events from the first
                // page load are not missed.
                cordova.getActivity().registerReceiver(myInfoBroadcastReceiver, intentFilter);
            }
            cordova.getActivity().startActivity(intent);
            return true;
        }else if(action.equals("close")) {
            // Close Intent
            Intent intent = new Intent();
            intent.setAction("nab.event.close");
            // Limiting the broadcast to this app's package keeps it from reaching receivers in
            // other apps.
            intent.setPackage(cordova.getActivity().getPackageName());
            intent.putExtra("token",eventToken);
            cordova.getActivity().sendBroadcast(intent);
            return true;
        } else{
            return super.execute(action,args,callbackContext);
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregisters only when newBrowser has run at least once, since that is where registration
        // happens.
        if(myInfoBroadcastReceiver!=null){
            cordova.getActivity().unregisterReceiver(myInfoBroadcastReceiver);
        }
    }


    class MyInfoBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!eventToken.equals(intent.getStringExtra("token"))) {
                return;
            }
            String jsondata=intent.getStringExtra("jsondata");
            try {
                JSONObject jsonObject=new JSONObject(jsondata);
                PluginResult pluginResult=new PluginResult(PluginResult.Status.OK,jsonObject);
                // Keeping the callback lets one JavaScript callback receive both loadstart and
                // loadstop for every page, instead of only the first result.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
