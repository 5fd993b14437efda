package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for WeChat (package com.tencent.mm), the sign-in and payment app, which can't be had here.
 * Under Robolectric: install() makes WeChat "installed" for the app's WeChat SDK (a package signed as
 * the SDK checks, with the pay entry it asks for); request() reads the next request the SDK sent (the
 * activity it started in com.tencent.mm); answer(req) is WeChat's answer to it (login: a code and the
 * request's own state; share: success; pay: cancelled, unpaid, unless a test sets paid); send(resp)
 * delivers an answer as WeChat does, through the SDK's intent into the app's exported
 * .wxapi.WXEntryActivity (.wxapi.WXPayEntryActivity for pay).
 */
public class WeChat {

    public static final String PACKAGE = "com.tencent.mm";

    /** set by a test's own call: pay is answered paid */
    public static boolean paid;

    public static void install() throws Exception {
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) sig.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        paid = false;
    }

    /** @return the next request the app sent to WeChat, or null if it sent none */
    public static BaseReq request() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !PACKAGE.equals(intent.getComponent().getPackageName()));
        if (intent == null) {
            return null;
        }
        Bundle b = intent.getExtras();
        switch (b.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                return new SendAuth.Req(b);
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                return new SendMessageToWX.Req(b);
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayReq pay = new PayReq();
                pay.fromBundle(b);
                return pay;
            default:
                throw new IllegalArgumentException("request not handled by this stand-in: " + b);
        }
    }

    /** @return WeChat's answer to req: the user agrees (login, share); pay is paid only if paid is set */
    public static BaseResp answer(BaseReq req) {
        BaseResp resp;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "code-" + req.transaction;
            auth.state = ((SendAuth.Req) req).state;
            resp = auth;
        }
        else if (req instanceof PayReq) {
            PayResp pay = new PayResp();
            pay.prepayId = ((PayReq) req).prepayId;
            pay.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            resp = pay;
        }
        else {
            resp = new SendMessageToWX.Resp();
        }
        resp.transaction = req.transaction;
        return resp;
    }

    /** Delivers resp to the app as WeChat does; @return the app's activity that took it */
    public static Activity send(BaseResp resp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String cls = app.getPackageName()
                + (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + app.getPackageName();
        // checksum: lower-case hex MD5 of characters 1 to 8 of content + sdkVersion + appPackage + "mMcShCsTr"
        String sum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                (content + Build.SDK_INT + PACKAGE + "mMcShCsTr").substring(1, 9).getBytes("utf-8"))));
        Intent intent = new Intent().setClassName(app.getPackageName(), cls).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", sum.getBytes("utf-8"));
        // WeChat can only start an activity that the app's manifest exports
        if (!app.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported) {
            throw new IllegalStateException(cls + " is not exported");
        }
        return Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
    }
}
