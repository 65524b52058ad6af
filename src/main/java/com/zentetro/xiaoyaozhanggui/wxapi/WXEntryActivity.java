/*
 * Uses the DCloud share module's WeChat callback handling unchanged.
 */
package com.zentetro.xiaoyaozhanggui.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
