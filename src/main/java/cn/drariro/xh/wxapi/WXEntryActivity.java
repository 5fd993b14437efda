/*
 * Receives WeChat OpenSDK callbacks, passes login, share and pay responses to the WXInstBridge
 * instance, then finishes, so it shows no screen of its own. A fresh launch and a re-delivered
 * intent both go through api.handleIntent, and an intent it rejects closes the activity at once.
 */
package cn.drariro.xh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.drariro.xh.WXInstBridge;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调：登录、分享（WXPayEntryActivity：支付）的结果交给 WXInstBridge
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent 只校验微信的消息，不用 appid
		api = WXAPIFactory.createWXAPI(this, null, false);
		if(!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this one.
		setIntent(intent);
		if(!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are not handled; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// With no bridge instance the response is dropped, but the activity still finishes.
		WXInstBridge bridge = WXInstBridge.getInstance();
		if(bridge != null) {
			switch(resp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				// The COMMAND_SENDAUTH type selects the SendAuth.Resp cast, which supplies code
				// and state along with the common fields.
				SendAuth.Resp auth = (SendAuth.Resp) resp;
				bridge.onAuthResponse(resp.transaction, resp.errCode, resp.errStr, auth.code, auth.state);
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				bridge.onSendMsgResponse(resp.transaction, resp.errCode, resp.errStr);
				break;
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				bridge.onPayResponse(resp.transaction, resp.errCode, resp.errStr);
				// Any other response type is ignored.
				break;
			}
		}
		finish();
	}
}
