package cn.drariro.xh.wxapi;

/**
 * 微信支付回调：结果交给 WXInstBridge.onPayResponse（见 WXEntryActivity）
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
