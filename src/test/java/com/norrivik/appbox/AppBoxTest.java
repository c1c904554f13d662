package com.norrivik.appbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrivik.appbox.example.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.box.net.ToastHelper;
import app.box.ui.AppApi;
import app.box.ui.BoxIconView;
import app.core.floatview.AppListFloatView;
import stubs.AppBoxServer;

/** The jobs of JOBS.md, run through the example host Activity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppBoxTest {
    AppBoxServer server;
    HostActivity host;

    @Before
    public void startHost() throws Exception {
        server = new AppBoxServer(0, Paths.get("stubs/catalogue"), Paths.get("stubs/files"));
        AppApi.host = server.url();
        // a new process for each test: AppBox and its toast are process-wide
        AppBox.instance = null;
        AppBox.downloadTask = null;
        ToastHelper.toast = null;
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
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

    @Test
    public void showIconFloatsTheNamedIconAndHideIconHidesIt() {
        BoxIconView icon = AppBox.getInstance().floatIcon;
        assertTrue(windowViews().contains(icon));
        assertEquals(View.VISIBLE, icon.getVisibility());
        List<Integer> iconIds = new ArrayList<>();
        for (String name : AppBox.iconNames) {
            iconIds.add(host.getResources().getIdentifier(name, "drawable", host.getPackageName()));
        }
        assertTrue(iconIds.contains(resIdOf(icon.icon.getDrawable())));

        AppBox.showIcon(AppBox.ICON_PAD2, 10, 20, 30, 40);
        assertEquals(R.drawable.appbox_gameboxicon2, resIdOf(icon.icon.getDrawable()));
        assertEquals(10, ((android.view.WindowManager.LayoutParams) icon.getLayoutParams()).x);
        assertEquals(20, ((android.view.WindowManager.LayoutParams) icon.getLayoutParams()).y);
        assertEquals(30, icon.icon.getLayoutParams().width);
        assertEquals(40, icon.icon.getLayoutParams().height);

        AppBox.hideIcon();
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void aTapOnTheIconShowsTheServedAppsAndTheCloseTextHidesThem() throws Exception {
        AppBox.getInstance().floatIcon.icon.performClick();
        waitFor(() -> !AppBox.getInstance().inRequest);

        AppListFloatView list = AppBox.getInstance().appGridView;
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.appList.getChildCount());
        List<String> names = new ArrayList<>();
        for (TextView cell : cells()) {
            names.add(cell.getText().toString());
        }
        names.sort(null);
        assertEquals(List.of("", "", "Block Drop", "Deep Quest", "Sky Racer", "Star Miner"), names);
        Drawable blockDrop = cell("Block Drop").getCompoundDrawables()[1];
        assertEquals(R.drawable.appbox_defaultgame, resIdOf(blockDrop));
        BitmapDrawable starMiner = (BitmapDrawable) cell("Star Miner").getCompoundDrawables()[1];
        assertEquals(16, starMiner.getBitmap().getWidth());

        int closed = host.closed;
        list.closeText.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(closed + 1, host.closed);
    }

    @Test
    public void aNewVersionIsCachedAndTheSameVersionReadsTheCache() throws Exception {
        AppBox.showBox();
        waitFor(() -> !AppBox.getInstance().inRequest);
        File cache = new File(host.getFilesDir().getParent(), "data/appbox.json");
        String cached = new String(Files.readAllBytes(cache.toPath()), "UTF-8");
        assertTrue(cached.startsWith("{\"ver\": 2,"));

        Files.write(cache.toPath(), cached.replace("Star Miner", "Cached Miner").getBytes("UTF-8"));
        AppBox.showBox();
        waitFor(() -> !AppBox.getInstance().inRequest);
        assertEquals("Cached Miner", cell("Cached Miner").getText().toString());
    }

    @Test
    public void anEmptyListStaysHiddenAndAFailedRequestToasts() throws Exception {
        AppBox.init(host, "empty");
        AppBox.showBox();
        waitFor(() -> !AppBox.getInstance().inRequest);
        assertEquals(View.GONE, AppBox.getInstance().appGridView.getVisibility());

        AppBox.init(host, "unknown");
        AppBox.showBox();
        waitFor(() -> !AppBox.getInstance().inRequest);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AppBox: 请求失败 :101,"));
    }

    @Test
    public void aTapOnAPageAppSendsTheStatAndOpensItsUrl() throws Exception {
        AppBox.showBox();
        waitFor(() -> !AppBox.getInstance().inRequest);
        cell("Star Miner").performClick();
        waitFor(() -> server.stats.size() == 1);

        assertEquals("/appBox/stat/app/demo/type/down/id/11/uid/" + AppBox.getUID(), server.stats.get(0));
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://games.example/star-miner", page.getDataString());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews();
    }

    static int resIdOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    List<TextView> cells() {
        ViewGroup rows = AppBox.getInstance().appGridView.appList;
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.add((TextView) row.getChildAt(j));
            }
        }
        return cells;
    }

    TextView cell(String name) {
        for (TextView cell : cells()) {
            if (cell.getText().toString().equals(name)) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + name);
    }
}
