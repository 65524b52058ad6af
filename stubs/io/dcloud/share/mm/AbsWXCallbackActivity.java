package io.dcloud.share.mm;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat callback activity (DCloud's share module with the
 * WeChat SDK, a sign-in and share service that is not rebuilt here): a plain Activity.
 */
public class AbsWXCallbackActivity extends Activity {
}
