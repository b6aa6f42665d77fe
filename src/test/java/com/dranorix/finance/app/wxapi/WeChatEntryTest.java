/*
 * Checks that WeChat's answers reach the JavaScript callback that asked for them, for payment and
 * for login. Each test calls the Wechat plug-in through Host. It then sends the response WeChat
 * would send through the OpenSDK's own send path into the app's entry activity, and reads what the
 * waiting callback received.
 */
package com.dranorix.finance.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dranorix.finance.app.Host;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The test plays WeChat: installed on the device, and answering through the OpenSDK's channel. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final String PAYMENT = "[{\"partnerid\":\"1900000109\",\"prepayid\":\"wx2014102720093955\","
            + "\"noncestr\":\"5K8264ILTKCH16CQ\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void installWeChat() throws Exception {
        // Copies the certificate that the OpenSDK holds in WX_APP_SIGNATURE into the installed
        // package, so the package carries the signature the SDK compares against.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WECHAT;
        weChat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = WECHAT;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(weChat);
        host = new Host();
    }

    /** Sends the response to the entry activity as WeChat does, and starts that activity from it. */
    private Activity answer(BaseResp resp, Class<? extends Activity> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Adds the OpenSDK's token key and message value to the bundle, as the SDK does with a
        // message it sends.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // The ContextWrapper reports WeChat's package name, so the intent goes out as sent by
        // WeChat and not by this app.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        }, args);
        // MMessageActV2 starts the activity through the application context, so the intent is read
        // from the application's shadow and must name the entry class. The activity is then built
        // from that intent, as Android would build it.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(entry.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(entry, sent).setup().get();
    }

    @Test
    public void paymentAnswersReachTheWaitingCallback() throws Exception {
        Host.Callback paid = host.exec("Wechat", "sendPaymentRequest", PAYMENT);
        // So far only NO_RESULT has been sent; the final status arrives with WeChat's answer.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), paid.last().getStatus());
        PayResp ok = new PayResp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        // The entry activity finishes once it has handled the response, and the callback's last
        // result is then OK.
        assertTrue(answer(ok, WXPayEntryActivity.class).isFinishing());
        assertEquals(PluginResult.Status.OK.ordinal(), paid.last().getStatus());

        Host.Callback cancelled = host.exec("Wechat", "sendPaymentRequest", PAYMENT);
        PayResp cancel = new PayResp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(cancel, WXPayEntryActivity.class);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.last().getStatus());
        // A cancelled payment is an error whose message is a JSON string, hence the quotes inside
        // the expected text.
        assertEquals("\"用户点击取消并返回\"", cancelled.last().getMessage());
    }

    @Test
    public void loginAnswerReachesItsCallback() throws Exception {
        // The arguments are the scope and the state. The state comes back in the answer next to
        // the code that WeChat issued.
        Host.Callback login = host.exec("Wechat", "sendAuthRequest", "[\"snsapi_userinfo\",\"login\"]");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "0a1b2c";
        resp.state = "login";
        assertTrue(answer(resp, WXEntryActivity.class).isFinishing());
        JSONObject answer = new JSONObject(login.last().getMessage());
        assertEquals("0a1b2c", answer.getString("code"));
        assertEquals("login", answer.getString("state"));
    }
}
