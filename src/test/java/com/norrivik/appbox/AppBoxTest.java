package com.norrivik.appbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrivik.appbox.example.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.box.net.ToastHelper;

/** The jobs of JOBS.md, run through the example host Activity. */
@RunWith(RobolectricTestRunner.class)
public class AppBoxTest {
    HostActivity host;

    @Before
    public void startHost() {
        // a new process for each test: AppBox and its toast are process-wide
        AppBox.instance = null;
        AppBox.downloadTask = null;
        ToastHelper.toast = null;
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @Test
    public void initMakesOneUidAndKeepsIt() {
        String uid = AppBox.getUID();
        assertTrue(uid, uid.matches("[0-9a-f]{32}"));
        assertEquals(HostActivity.APP_ID, AppBox.getAppId());
        assertEquals(uid, host.getSharedPreferences("AppBox", 0).getString("UUID", null));

        AppBox.instance = null;
        AppBox.init(host, "other");
        assertEquals(uid, AppBox.getUID());
        assertEquals("other", AppBox.getAppId());
    }
}
