/*
 * Cordova plugin with one action: "close" reports success to the JavaScript callback, then
 * finishes the hosting activity. Any other action returns false, leaving it unhandled.
 */
package edu.selnotro.cordova.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TaskCenter extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {

        if (action.equals("close")) {
            callbackContext.success();
            // Close Task Center
            cordova.getActivity().finish();
            return true;
        }

        return false;

    }
}
