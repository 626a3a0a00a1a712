/*
 * Checks that the Xiaomi application, already created by the runner, hands its app info object to
 * the game SDK and registers push with the channel app id and key, that push logs go to the cxx
 * tag, and that onCreate registers no push when the only running process is not the main one,
 * while reInitPush registers anyway.
 */
package com.pririfen.third;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.tools.GlobalParam;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XiaoMiApplicationTest {
    /**
     * Registrations are compared as the app id and key joined by a slash.
     */
    private static final String REGISTRATION = GlobalParam.APP_ID + "/" + GlobalParam.APP_KEY;

    @Test
    public void startInitsGameSdkAndRegistersPushInTheMainProcessOnly() {
        XiaoMiApplication app = (XiaoMiApplication) RuntimeEnvironment.getApplication();
        // assertSame requires the SDK to hold the application's own appInfo object, not an equal
        // one.
        assertSame(XiaoMiApplication.appInfo, MiCommplatform.appInfo);
        assertEquals(GlobalParam.APP_ID, MiCommplatform.appInfo.getAppId());
        assertEquals(GlobalParam.APP_KEY, MiCommplatform.appInfo.getAppKey());
        // Only the last entry is checked, so earlier registrations made during startup don't fail
        // the test.
        assertEquals(REGISTRATION, MiPushClient.registrations.get(MiPushClient.registrations.size() - 1));

        Logger.logger.log("push says hi");
        assertEquals("push says hi", ShadowLog.getLogsForTag("cxx").get(0).msg);

        // The list is cleared first so the empty check after onCreate proves that call registered
        // nothing; the one process listed carries the :pushservice suffix, so onCreate finds
        // itself outside the main process.
        MiPushClient.registrations.clear();
        RunningAppProcessInfo other = new RunningAppProcessInfo(app.getPackageName() + ":pushservice", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
        app.onCreate();
        assertTrue(MiPushClient.registrations.isEmpty());

        // reInitPush registers without the process check, giving exactly one entry.
        XiaoMiApplication.reInitPush(app);
        assertEquals(Collections.singletonList(REGISTRATION), MiPushClient.registrations);
    }
}
