/*
 * Connects a web page in a WebView to the WX open SDK for login, sharing and payment, and reports
 * each outcome back to the page by calling a named JavaScript function. The page calls the
 * @JavascriptInterface methods, which build SDK requests, tag each with a fresh transaction id
 * kept in curTransaction, and send it through wxapi. The on*Response methods receive the SDK's
 * result and answer the page. Login also sends a random state that is checked on return. It then
 * exchanges the returned code at a configured server URL on a background thread and signs the
 * query with an MD5 digest over the parameters and appkey. initWXInstBridge stores one instance in
 * a static field, which getInstance returns.
 */
package cn.drariro.xh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.webkit.JavascriptInterface;

import cat.net.HTTPClient;
import cat.util.MiscUtil;
import cat.util.Random;
import cat.util.crypto.MD5;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXInstBridge {
	/**
	 * Null until initWXInstBridge runs; each later call replaces it.
	 */
	static WXInstBridge instance = null;
	
	String wxloginUrlKey;
	String wxloginUrl;
	String lang;
	private Context context;
	private WebView webView;
	private IWXAPI wxapi;
	private String appid;
	private String appkey;
	private String wx_appid;
	/**
	 * An empty string means nothing is pending; share and auth responses whose transaction differs
	 * from this value are ignored.
	 */
	private String curTransaction = "";
	private String curState = "";
	/**
	 * Where the pending share was sent; echoed to the page as "where" and then cleared.
	 */
	private String curShareWhere = "";
	
	static WXInstBridge initWXInstBridge(Context context, WebView webView, String appid, String appkey, String wx_appid) {
		instance = new WXInstBridge(context, webView, appid, appkey, wx_appid);
		return instance;
	}
	
	public static WXInstBridge getInstance() {
		return instance;
	}
	
	WXInstBridge(Context context, WebView webView, String appid, String appkey, String wx_appid) {
		this.context = context;
		this.webView = webView;
		this.appid = appid;
		this.appkey = appkey;
		this.wx_appid = wx_appid;
		this.wxapi = WXAPIFactory.createWXAPI(context, wx_appid, true);
		this.wxapi.registerApp(wx_appid);
		this.lang = context.getString(R.string.config_lang);
		this.wxloginUrl = context.getString(R.string.config_wxlogin_url);
		// With lang "en", the key becomes "wxlogin_url_en"; with an empty lang it is
		// "wxlogin_url". The key is looked up in AppProperties with wxloginUrl as the default.
		if(this.lang != null && this.lang.length() > 0) {
			this.wxloginUrlKey = "wxlogin_url_" + this.lang;
		} else {
			this.wxloginUrlKey = "wxlogin_url";
		}
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * The call is posted because it can come from the background login thread. json is pasted in
	 * as a JavaScript expression, e.g. fun "onWXPayResponse" with {"code":0} loads
	 * javascript:onWXPayResponse({"code":0});
	 */
	public void callJsFunction(final String fun, final String json) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:"+fun+"(" + json + ");");
			}
		});
	}
	
	/**
	 * "a b&c" becomes "a+b%26c"; if encoding throws, the input comes back unchanged.
	 */
	public String urlEncode(String value) {
		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch(Exception e) {}
		return value;
	}

	public void onSendMsgResponse(String transaction, int errCode, String errMsg) {
		// Both pending fields are cleared before answering, so a repeated callback with the same
		// transaction gets no second reply.
		if(curTransaction.equals(transaction)) {
			curTransaction = "";
			String where = curShareWhere;
			curShareWhere = "";
			Map<String,Object> ret = new HashMap<String,Object>();
			ret.put("where", where);
			if(errCode == 0) {
				ret.put("code", 0);
			} else {
				ret.put("code", 1);
				ret.put("msg", context.getString(R.string.wx_share_fail));
				ret.put("more", errCode+":"+errMsg);
			}
			callJsFunction("onWXShareResponse", new JSONObject(ret).toString());
		}
	}

	public void onAuthResponse(String transaction, int errCode, String errMsg, String code, String state) {
		if(curTransaction.equals(transaction)) {
			curTransaction = "";
			if(errCode == 0) {
				// On a state mismatch nothing is sent to the page, and curState keeps its value.
				if(curState.equals(state)) {
					curState = "";
					new Thread() {
						public void run() {
							// cid is a random 16-character value sent as a query parameter and
							// included in the signature.
							String cid = Random.nextString(16);
							String platform = "android";
							HTTPClient client = new HTTPClient();
							try {
								String url = AppProperties.getProperty(context, wxloginUrlKey, wxloginUrl);
								url = MiscUtil.addURLQueryParam(url, "appid", appid);
								url = MiscUtil.addURLQueryParam(url, "wx_appid", urlEncode(wx_appid));
								url = MiscUtil.addURLQueryParam(url, "code", urlEncode(code));
								url = MiscUtil.addURLQueryParam(url, "cid", urlEncode(cid));
								url = MiscUtil.addURLQueryParam(url, "platform", platform);
								// The server must rebuild the same string: appid, wx_appid, code,
								// cid, "android" and appkey, concatenated in this order and hashed
								// as UTF-8 to MD5 hex. The parameters are hashed raw even though
								// wx_appid, code and cid are URL-encoded in the query, and appkey
								// itself is never sent.
								String ckey = appid+wx_appid+code+cid+platform+appkey;
								ckey = MD5.getMD5HexDigest(ckey.getBytes("utf-8"));
								url = MiscUtil.addURLQueryParam(url, "ckey", ckey);
								client.setRequest(url);
								client.connect();
								int repCode = client.getResponseCode();
								String repMsg = client.getResponseMessage();
								if(repCode == 200) {
									byte[] bytes = client.getContent();
									String json = new String(bytes, "utf-8");
									callJsFunction("onWXLoginResponse", json);
								} else {
									// A non-200 status is turned into an exception carrying the
									// status message, so it is reported through the same code-1
									// path as network errors.
									throw new RuntimeException(repMsg);
								}
							} catch (Exception e) {
								Map<String,Object> ret = new HashMap<String,Object>();
								ret.put("code", 1);
								ret.put("msg", context.getString(R.string.wx_request_error));
								ret.put("more", e.getMessage());
								callJsFunction("onWXLoginResponse", new JSONObject(ret).toString());
							} finally {
								client.close();
							}
						}
					}.start();
				}
			} else {
				Map<String,Object> ret = new HashMap<String,Object>();
				// Code 2 marks a failure reported by the SDK, while code 1 marks a failed server
				// request.
				ret.put("code", 2);
				ret.put("msg", context.getString(R.string.wx_login_fail));
				ret.put("more", errCode+":"+errMsg);
				callJsFunction("onWXLoginResponse", new JSONObject(ret).toString());
			}
		}
	}

	public void onPayResponse(String transaction, int errCode, String errMsg) {
		// Unlike share and login, the transaction is cleared and the result reported without
		// comparing ids.
		curTransaction = "";
		Map<String,Object> ret = new HashMap<String,Object>();
		if(errCode == 0) {
			ret.put("code", 0);
		} else {
			ret.put("code", 1);
			ret.put("msg", context.getString(R.string.wx_pay_fail));
			ret.put("more", errCode+":"+errMsg);
		}
		callJsFunction("onWXPayResponse", new JSONObject(ret).toString());
	}
	
	@JavascriptInterface
	public void wxLogin() {
		// The 32-character state is kept so onAuthResponse can match it against the returned
		// state.
		this.curState = Random.nextString(32);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = this.curState ;
		req.transaction = newTransaction();
		this.wxapi.sendReq(req);
	}

	@JavascriptInterface
	public void wxShareText(String jsonStr) {
		// Empty or unparsable input returns silently, and the page gets no callback.
		if(jsonStr == null || jsonStr.length() == 0) return;
		String where,  text;
		try {
			JSONObject json = new JSONObject(jsonStr);
			where = json.getString("where");
			text = json.getString("text");
		} catch(Exception e) {
			return;
		}
		if(text == null || text.length() == 0) return;
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = newTransaction();
		req.message = msg;
		// "timeline" in any letter case selects the Timeline scene; any other value sends to a
		// chat session.
		req.scene = "Timeline".equalsIgnoreCase(where) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		this.wxapi.sendReq(req);
		curShareWhere = where;
	}

	@JavascriptInterface
	public void wxShareNews(String jsonStr) {
		if(jsonStr == null || jsonStr.length() == 0) return;
		String where, url, title, desc, picurl;
		try {
			JSONObject json = new JSONObject(jsonStr);
			where = json.getString("where");
			url = json.getString("url");
			title = json.getString("title");
			desc = json.getString("desc");
			picurl = json.getString("picurl");
		} catch(Exception e) {
			return;
		}
		if(url == null || url.length() == 0) return;
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		// 缩略图：先尝试下载 picurl，失败则用应用图标
		Bitmap thumb = null;
		if(picurl != null && picurl.length() > 0) {
			try {
				// The download blocks this call until it finishes, with a 10,000 ms connect
				// timeout. A non-200 status or a failed decode leaves thumb null.
				URL pic = new URL(picurl);
				HttpURLConnection conn = (HttpURLConnection) pic.openConnection();
				try {
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
	                if (conn.getResponseCode() == 200) {
	                	InputStream inputStream = conn.getInputStream();
	    				thumb = BitmapFactory.decodeStream(inputStream);
	    				inputStream.close();
	                }
				} finally {
					conn.disconnect();
				}
			} catch(Exception e) {
			}
		}
		// The launcher icon is the fallback thumbnail.
		if(thumb == null) {
			thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		}
		byte[] imgbytes = bmpToByteArray(thumb, false);
		// Past 24 KB, both sides are divided by the square root of the ratio. For example, 96 KB
		// gives rate 4 and divisor 2, so 200x200 becomes 100x100, about a quarter of the pixels.
		if(imgbytes.length > 24*1024) {
			double rate = imgbytes.length*1.0/(24*1024);
			Bitmap scaledThumb = ThumbnailUtils.extractThumbnail(thumb, (int)(thumb.getWidth()/Math.sqrt(rate)), (int)(thumb.getHeight()/Math.sqrt(rate)));
			// The original bitmap is recycled here, and the scaled one is recycled inside
			// bmpToByteArray because needRecycle is true.
			thumb.recycle();
			msg.thumbData = bmpToByteArray(scaledThumb,true);
		} else {
			msg.thumbData = imgbytes;
			thumb.recycle();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = newTransaction();
		req.message = msg;
		req.scene = "Timeline".equalsIgnoreCase(where) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		this.wxapi.sendReq(req);
		curShareWhere = where;
	}

	@JavascriptInterface
	public void wxPay(String jsonStr) {
		if(jsonStr == null || jsonStr.length() == 0) return;
		String appid, partnerid, prepayid, package_, noncestr, timestamp, sign; 
		try {
			JSONObject json = new JSONObject(jsonStr);
			appid = json.getString("appid");
			partnerid = json.getString("partnerid");
			prepayid = json.getString("prepayid");
			package_ = json.getString("package");
			noncestr = json.getString("noncestr");
			timestamp = json.getString("timestamp");
			sign = json.getString("sign");
		} catch(Exception e) {
			return;
		}
		// Only appid equal to the configured wx_appid with non-empty partnerid, prepayid and sign
		// is sent; noncestr, timestamp and package may be empty. The local appid, read from the
		// JSON, shadows the field.
		if(!this.wx_appid.equals(appid)
			|| partnerid.length() == 0 
			|| prepayid.length() == 0
			|| sign.length() == 0
		) return;
		PayReq req = new PayReq();
		req.transaction = newTransaction();
		req.appId = wx_appid;
		req.partnerId = partnerid;
		req.prepayId = prepayid;
		req.nonceStr = noncestr;
		req.timeStamp = timestamp;
		req.packageValue = package_;
		req.sign = sign;
		this.wxapi.sendReq(req);
	}

	@JavascriptInterface
	public void goBack() {
		if(webView.canGoBack()) {
			webView.goBack();
		}
	}
	
	protected String newTransaction() {
		// Ten random characters followed by the current millisecond count. A new id overwrites any
		// pending one, so a response to the earlier request no longer matches.
		curTransaction = Random.nextString(10) + System.currentTimeMillis();
		return curTransaction;
	}
	
	private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality argument has no effect on the output.
	    bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
	    if (needRecycle) {
	    	bmp.recycle();
	    }
	    
	    byte[] result = output.toByteArray();
	    try {
	       output.close();
	    } catch (Exception e) {
	       e.printStackTrace();
	    }

	    return result;
	}
}
