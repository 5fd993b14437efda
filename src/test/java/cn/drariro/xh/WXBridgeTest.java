/*
 * Drives the JavaScript interface yyWXBridge that MainActivity adds to its WebView, checking the
 * requests it hands to the WeChat SDK and the callbacks it loads back into the page. Setup starts
 * a local HTTP server, registers a WeChat package with Robolectric's package manager through
 * WeChat.install, points wxlogin_url at the server's /wxlogin and launches the activity. A test
 * calls a bridge method, reads what was sent with WeChat.request, replies with WeChat.answer and
 * WeChat.send, then callback waits for the page to be given javascript:fun(json); and parses the
 * JSON.
 */
package cn.drariro.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import game.GameServer;
import wechat.WeChat;

/** WeChat login, share and pay from the page's bridge, through the WeChat stand-in and the login server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WXBridgeTest {

    /**
     * Root of the served folder; the thumbnail test also writes pic.png here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    GameServer server;
    MainActivity activity;
    ShadowWebView web;
    /**
     * The object the page reaches as yyWXBridge, taken from the WebView's shadow by that name.
     */
    WXInstBridge bridge;

    @Before
    public void start() throws Exception {
        server = new GameServer(tmp.getRoot(), 0);
        // Registers com.tencent.mm with the signature the SDK checks, so SDK calls find WeChat
        // installed; it also resets WeChat.paid for each test.
        WeChat.install();
        Bundle props = new Bundle();
        props.putString("wxlogin_url", server.url("wxlogin"));
        // Stored in the app's preferences before launch, so logins go to this server's /wxlogin.
        AppProperties.saveProperties(RuntimeEnvironment.getApplication(), props);
        activity = MainActivityTest.start(2, server.url("props.json"));
        web = shadowOf((android.webkit.WebView) activity.webView.getView());
        bridge = (WXInstBridge) web.getJavascriptInterface("yyWXBridge");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** @return the argument of the JavaScript callback fun that the page was asked to run (waits up to 10 s) */
    JSONObject callback(String fun) throws Exception {
        String url = "";
        // Polls up to 1000 times, sleeping 10 ms between passes but not before the first, and
        // idles the main looper so posted loadUrl calls run; stops at the first javascript: URL,
        // after about 10 s at most.
        for (int i = 0; i < 1000 && !url.startsWith("javascript:"); i++) {
            Thread.sleep(i == 0 ? 0 : 10);
            shadowOf(Looper.getMainLooper()).idle();
            url = web.getLastLoadedUrl();
        }
        // The URL itself is the failure message, so a timeout shows what the page last got.
        assertTrue(url, url.startsWith("javascript:" + fun + "(") && url.endsWith(");"));
        // Resets the last URL so the next callback call can't pick up this one again.
        activity.webView.loadUrl("about:blank");
        // "javascript:" is 11 characters and "(" one more, so fun.length() + 12 skips to the
        // argument and length - 2 drops the closing ");"; javascript:f({"a":1}); yields {"a":1}.
        return new JSONObject(url.substring(fun.length() + 12, url.length() - 2));
    }

    @Test
    public void loginSendsAuthAndGivesPageTheServersAnswer() throws Exception {
        bridge.wxLogin();
        SendAuth.Req req = (SendAuth.Req) WeChat.request();
        // Login asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", req.scope);
        Activity entry = WeChat.send(WeChat.answer(req));
        // The entry activity finishes once it has passed the response on.
        assertTrue(entry.isFinishing());
        JSONObject ret = callback("onWXLoginResponse");
        assertEquals(0, ret.getInt("code"));
        // The login server builds openid from wx_appid, a dash and the code, and the code is
        // "code-" plus the request's transaction, hence this value; the 16-character cid is the
        // one the app sent, echoed back.
        assertEquals("YOUR_WX_APP_ID-code-" + req.transaction, ret.getString("openid"));
        assertEquals("android", ret.getString("platform"));
        assertEquals(16, ret.getString("cid").length());
    }

    @Test
    public void loginIgnoresOtherStateAndReportsRefusalAndServerError() throws Exception {
        bridge.wxLogin();
        SendAuth.Resp resp = (SendAuth.Resp) WeChat.answer(WeChat.request());
        // A state differing from the one the request carried is ignored: no callback, and the page
        // still shows the root URL.
        resp.state = "other";
        WeChat.send(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://xh.game.example/?qd=taptap&chl=android", web.getLastLoadedUrl());

        bridge.wxLogin();
        resp = (SendAuth.Resp) WeChat.answer(WeChat.request());
        // A refusal carries no code; the page gets code 2 and a more starting with -4,
        // ERR_AUTH_DENIED's value, then a colon.
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.code = null;
        WeChat.send(resp);
        JSONObject ret = callback("onWXLoginResponse");
        assertEquals(2, ret.getInt("code"));
        assertEquals("微信登录失败", ret.getString("msg"));
        assertTrue(ret.getString("more").startsWith("-4:"));

        Bundle props = new Bundle();
        // No file named none/wxlogin exists, so the server answers 404 and the page gets code 1
        // with Not Found, the standard reason for 404, as more.
        props.putString("wxlogin_url", server.url("none/wxlogin"));
        AppProperties.saveProperties(RuntimeEnvironment.getApplication(), props);
        bridge.wxLogin();
        WeChat.send(WeChat.answer(WeChat.request()));
        ret = callback("onWXLoginResponse");
        assertEquals(1, ret.getInt("code"));
        assertEquals("登录请求失败", ret.getString("msg"));
        assertEquals("Not Found", ret.getString("more"));
    }

    @Test
    public void shareTextAndNewsReachWeChatAndThePageHearsBack() throws Exception {
        // Timeline maps to WXSceneTimeline and the text goes into a WXTextObject; the callback
        // echoes where with code 0.
        bridge.wxShareText("{\"where\":\"Timeline\",\"text\":\"hello\"}");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChat.request();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        WeChat.send(WeChat.answer(req));
        JSONObject ret = callback("onWXShareResponse");
        assertEquals("Timeline", ret.getString("where"));
        assertEquals(0, ret.getInt("code"));

        // a picture that can't be had: the launcher icon
        bridge.wxShareNews("{\"where\":\"Session\",\"url\":\"http://xh.game.example/\",\"title\":\"T\",\"desc\":\"D\",\"picurl\":\""
                + server.url("none.png") + "\"}");
        // The fallback thumbnail is compared with the launcher icon by decoded width only.
        byte[] icon = ((SendMessageToWX.Req) WeChat.request()).message.thumbData;
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher).getWidth(),
                BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth());

        // a picture over 24 KB on the game's server: the thumbnail is shrunk under it
        Bitmap pic = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Seeded random colours make a PNG that compresses poorly, so it is large and the same on
        // every run.
        Random random = new Random(5);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                pic.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        File file = tmp.newFile("pic.png");
        FileOutputStream out = new FileOutputStream(file);
        pic.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Checks the premise that the picture really is over 24 KB (24 × 1024 = 24576 bytes).
        assertTrue(file.length() > 24 * 1024);
        bridge.wxShareNews("{\"where\":\"Session\",\"url\":\"http://xh.game.example/\",\"title\":\"T\",\"desc\":\"D\",\"picurl\":\""
                + server.url("pic.png") + "\"}");
        req = (SendMessageToWX.Req) WeChat.request();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://xh.game.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The thumbnail fits 24 KB and keeps the 200 × 100 picture's 2:1 shape to within 0.1.
        assertTrue(req.message.thumbData.length <= 24 * 1024);
        assertEquals(2.0, thumb.getWidth() / (double) thumb.getHeight(), 0.1);
        BaseResp resp = WeChat.answer(req);
        // A failed send makes the callback code 1 with the share failure message.
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        WeChat.send(resp);
        ret = callback("onWXShareResponse");
        assertEquals("Session", ret.getString("where"));
        assertEquals(1, ret.getInt("code"));
        assertEquals("微信分享失败", ret.getString("msg"));
    }

    @Test
    public void payIsUnpaidUnlessWeChatSaysPaid() throws Exception {
        String json = "{\"appid\":\"YOUR_WX_APP_ID\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"s\"}";
        // By default pay is answered ERR_USER_CANCEL (-2) with no error string, so the page is
        // told code 1 with more "-2:null".
        bridge.wxPay(json);
        PayReq req = (PayReq) WeChat.request();
        assertEquals("pre1", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        WeChat.send(WeChat.answer(req));
        JSONObject ret = callback("onWXPayResponse");
        assertEquals(1, ret.getInt("code"));
        assertEquals("-2:null", ret.getString("more"));

        // From here pay is answered ERR_OK; WeChat.install resets this for the next test.
        WeChat.paid = true;
        bridge.wxPay(json);
        WeChat.send(WeChat.answer(WeChat.request()));
        assertEquals(0, callback("onWXPayResponse").getInt("code"));
    }

    @Test
    public void emptyOrMalformedJsonOrAnotherAppidSendsNothing() throws Exception {
        // Empty and truncated JSON, news lacking title, desc and picurl, a JSON array, and an
        // appid other than the YOUR_WX_APP_ID used elsewhere must each send nothing.
        bridge.wxShareText("");
        bridge.wxShareText("{\"where\":\"Timeline\"");
        bridge.wxShareNews("{\"where\":\"Timeline\",\"url\":\"http://xh.game.example/\"}");
        bridge.wxPay("");
        bridge.wxPay("[]");
        bridge.wxPay("{\"appid\":\"other\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"s\"}");
        // request returns null when no activity was started in com.tencent.mm, so none of the six
        // calls reached WeChat.
        assertNull(WeChat.request());
    }
}
