/*
 * Checks under Robolectric that an explicit intent naming WXEntryActivity resolves to an exported
 * activity, and that the activity then starts without finishing.
 */
package com.zentetro.xiaoyaozhanggui.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void opensFromWeChatCallbackIntent() {
        // WeChat starts the app's wxapi.WXEntryActivity by its class name from outside the app.
        Intent intent = new Intent().setClassName("com.zentetro.xiaoyaozhanggui",
                "com.zentetro.xiaoyaozhanggui.wxapi.WXEntryActivity");
        // resolveActivity returns null when the manifest does not declare the activity, so a
        // missing declaration fails on the next line with a NullPointerException rather than a
        // failed assertion.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertTrue(info.activityInfo.exported);

        // setup() takes the activity through create, start and resume, so isFinishing stays false
        // only if none of those steps calls finish().
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertEquals("com.zentetro.xiaoyaozhanggui", activity.getPackageName());
        assertFalse(activity.isFinishing());
    }
}
