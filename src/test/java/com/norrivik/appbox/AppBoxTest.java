/*
 * Runs the AppBox library end to end under Robolectric, with HostActivity as the host and an
 * AppBoxServer on a loopback port as the backend. Before each test, startHost points AppApi.host
 * at a fresh server, clears the library's process-wide statics and then builds the host, whose
 * onCreate initialises AppBox and floats its icon. Tests tap views and wait with waitFor, which
 * sleeps and drains the main looper until a background request settles. They then check window
 * views, toasts, started intents, written files and the stat paths the server recorded.
 */
package com.norrivik.appbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.norrivik.appbox.example.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.box.net.ToastHelper;
import app.box.ui.AppApi;
import app.box.ui.BoxIconView;
import app.box.ui.DownloadIconView;
import app.core.floatview.AppListFloatView;
import stubs.AppBoxServer;

/** The library as a host runs it: the example host Activity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppBoxTest {
    /**
     * restartServer replaces this field, so stopServer always stops the server in use at the end
     * of the test.
     */
    AppBoxServer server;
    ActivityController<HostActivity> controller;
    HostActivity host;
    /**
     * The file is built when the field is initialised, before startHost changes the external
     * storage root; tests compare its bytes, copy older APKs into it and check that it is absent.
     */
    File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AppBox.APK_NAME);

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port; url() later reads the port that was actually
        // bound.
        server = new AppBoxServer(0, Paths.get("stubs/catalogue"), Paths.get("stubs/files"));
        // This must be set before the host is built, because onCreate's init and icon already use
        // the library and every request should reach this server.
        AppApi.host = server.url();
        // a new process for each test: AppBox, its toast and FileProvider's roots are process-wide
        AppBox.instance = null;
        AppBox.downloadTask = null;
        ToastHelper.toast = null;
        // sCache is a private static map, so reflection reaches it and get(null) reads it without
        // an instance.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() takes the Activity through create, start and resume, so AppBox.init and showIcon
        // have already run when host is read.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
        // as on a device, the public Downloads folder lies in external storage
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void initMakesOneUidAndKeepsIt() {
        String uid = AppBox.getUID();
        // A 32-character lowercase hex id is expected, for example a UUID written without its
        // dashes.
        assertTrue(uid, uid.matches("[0-9a-f]{32}"));
        assertEquals(HostActivity.APP_ID, AppBox.getAppId());
        assertEquals(uid, host.getSharedPreferences("AppBox", 0).getString("UUID", null));

        // Clearing the instance makes init build a new one. The uid must survive because it comes
        // back from the "AppBox" preferences, while the app id is taken anew from the call.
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
        // ICON_RAND picks one of the named icons, so the test only checks that the shown drawable
        // is one of them.
        for (String name : AppBox.iconNames) {
            iconIds.add(host.getResources().getIdentifier(name, "drawable", host.getPackageName()));
        }
        assertTrue(iconIds.contains(resIdOf(icon.icon.getDrawable())));

        // The first two numbers go to the window's layout position and the last two to the inner
        // image's size.
        AppBox.showIcon(AppBox.ICON_PAD2, 10, 20, 30, 40);
        assertEquals(R.drawable.appbox_gameboxicon2, resIdOf(icon.icon.getDrawable()));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(10, at.x);
        assertEquals(20, at.y);
        assertEquals(30, icon.icon.getLayoutParams().width);
        assertEquals(40, icon.icon.getLayoutParams().height);

        AppBox.hideIcon();
        assertEquals(View.GONE, icon.getVisibility());
        // Calling hideIcon after onDestroy must not throw.
        AppBox.onDestroy();
        AppBox.hideIcon();
    }

    @Test
    public void aTapOnTheIconShowsTheServedAppsAndTheCloseTextHidesThem() throws Exception {
        // The tap starts an asynchronous list request; inRequest stays true until it is answered.
        AppBox.getInstance().floatIcon.icon.performClick();
        waitFor(() -> !AppBox.getInstance().inRequest);

        AppListFloatView list = AppBox.getInstance().appGridView;
        assertEquals(View.VISIBLE, list.getVisibility());
        // The served list fills two rows of six cells in all. Two cells have empty text, which the
        // sort puts first.
        assertEquals(2, list.appList.getChildCount());
        List<String> names = new ArrayList<>();
        for (TextView cell : cells()) {
            names.add(cell.getText().toString());
        }
        names.sort(null);
        assertEquals(List.of("", "", "Block Drop", "Deep Quest", "Sky Racer", "Star Miner"), names);
        // Index 1 of the compound drawables is the top one. Block Drop's comes from the default
        // resource, while Star Miner's is a downloaded bitmap 16 pixels wide.
        Drawable blockDrop = cell("Block Drop").getCompoundDrawables()[1];
        assertEquals(R.drawable.appbox_defaultgame, resIdOf(blockDrop));
        BitmapDrawable starMiner = (BitmapDrawable) cell("Star Miner").getCompoundDrawables()[1];
        assertEquals(16, starMiner.getBitmap().getWidth());

        // Closing hides the grid and calls the host's setClose callback exactly once.
        int closed = host.closed;
        list.closeText.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(closed + 1, host.closed);
    }

    @Test
    public void aNewVersionIsCachedAndTheSameVersionReadsTheCache() throws Exception {
        showBox();
        // The cached list lives in a "data" folder beside the app's files folder, and its text
        // begins with the served version, 2.
        File cache = new File(host.getFilesDir().getParent(), "data/appbox.json");
        String cached = new String(Files.readAllBytes(cache.toPath()), "UTF-8");
        assertTrue(cached.startsWith("{\"ver\": 2,"));

        // If the second request fetched the list again, it would show "Star Miner". "Cached Miner"
        // shows only when the same version makes the library read the edited cache.
        Files.write(cache.toPath(), cached.replace("Star Miner", "Cached Miner").getBytes("UTF-8"));
        showBox();
        assertEquals("Cached Miner", cell("Cached Miner").getText().toString());
    }

    @Test
    public void appsOfWeightZeroComeLastInTheBoxAndTheDice() throws Exception {
        Path catalogue = Files.createTempDirectory("catalogue");
        // Each entry is filled with a name, a weight and an id. The two catalogues differ only in
        // B's weight and in their versions.
        String app = "{\"name\": \"%s\", \"icon\": \"\", \"url\": \"u\", \"weight\": %d, \"apk\": 0, \"id\": %d}";
        Files.writeString(catalogue.resolve("none.json"), "{\"ver\": 1, \"cols\": 2, \"grids\": 2, \"list\": ["
                + String.format(app, "A", 0, 1) + "," + String.format(app, "B", 0, 2) + "]}");
        Files.writeString(catalogue.resolve("some.json"), "{\"ver\": 2, \"cols\": 2, \"grids\": 2, \"list\": ["
                + String.format(app, "A", 0, 1) + "," + String.format(app, "B", 1, 2) + "]}");
        restartServer(catalogue, Paths.get("stubs/files"));
        // all of weight zero: the listed order; some: the weighted ones first
        AppBox.init(host, "none");
        showBox();
        assertEquals("A", cells().get(0).getText().toString());
        // With every weight zero, both the grid and the dice keep listed order, A with id 1. When
        // B has weight 1 it comes first in both, so the dice shows id 2.
        host.rollDice();
        waitFor(() -> !AppBox.getInstance().inRequest);
        assertEquals(1, AppBox.getInstance().appDownloadIcon.info.id);

        AppBox.init(host, "some");
        showBox();
        assertEquals("B", cells().get(0).getText().toString());
        assertEquals("A", cells().get(1).getText().toString());
        host.rollDice();
        waitFor(() -> !AppBox.getInstance().inRequest);
        assertEquals(2, AppBox.getInstance().appDownloadIcon.info.id);
    }

    @Test
    public void anEmptyListStaysHiddenAndAFailedRequestToasts() throws Exception {
        // The "empty" app id serves a list with no apps, so the grid stays gone.
        AppBox.init(host, "empty");
        showBox();
        assertEquals(View.GONE, AppBox.getInstance().appGridView.getVisibility());

        // No catalogue file is named "unknown", so the server answers 404, and the latest toast
        // begins with the library's message and code 101.
        AppBox.init(host, "unknown");
        showBox();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AppBox: 请求失败 :101,"));
    }

    @Test
    public void aTapOnAPageAppSendsTheStatAndOpensItsUrl() throws Exception {
        showBox();
        cell("Star Miner").performClick();
        // The stat is sent in the background, so the test waits until the server has recorded it.
        waitFor(() -> server.stats.size() == 1);

        // A page app's tap is reported as type "down" with its id, 11, and the uid from init.
        assertEquals("/appBox/stat/app/demo/type/down/id/11/uid/" + AppBox.getUID(), server.stats.get(0));
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://games.example/star-miner", page.getDataString());
    }

    @Test
    public void aTapOnAnApkAppDownloadsItWithTheProgressPanelThenInstallsIt() throws Exception {
        // With installs allowed, a finished download goes straight to the installer intent instead
        // of the permission dialog.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        AppListFloatView list = tapApp("Sky Racer");
        assertEquals(View.VISIBLE, list.downloadLayout.getVisibility());
        assertEquals("正在下载:Sky Racer", list.downloadText.getText().toString());

        // downloadTask returns to null once the download has ended, whether it succeeded or not.
        waitFor(() -> AppBox.downloadTask == null);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/sky-racer.apk")), Files.readAllBytes(apk.toPath()));
        assertEquals("100%", list.progressText.getText().toString());
        assertEquals(View.GONE, list.downloadLayout.getVisibility());
        assertInstallStarted();
    }

    @Test
    public void nothingIsDownloadedWithoutTheHostsYes() throws Exception {
        // The host's permission callback now answers false, so the tap must start no task and show
        // no panel.
        host.allowDownload = false;
        AppListFloatView list = tapApp("Sky Racer");
        assertNull(AppBox.downloadTask);
        assertEquals(View.GONE, list.downloadLayout.getVisibility());

        // After onDestroy and a null permission callback, the tap toasts a missing-callback
        // message, and nothing reaches the APK path.
        AppBox.onDestroy();
        AppBox.setDownPermission(null);
        tapApp("Sky Racer");
        assertNull(AppBox.downloadTask);
        assertEquals("下载未设置回调 : Activity  AppBox.setDownloadCallback ", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
    }

    @Test
    public void aFailedOrCancelledDownloadHidesThePanelAndInstallsNothing() throws Exception {
        // the server has lost the file: an older download is not installed in its place
        apk.getParentFile().mkdirs();
        // An older APK already sits at the download path; it must not be installed when the new
        // download fails.
        Files.copy(Paths.get("stubs/files/deep-quest.apk"), apk.toPath());
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        // The empty temporary folder makes the server answer 404 for every file.
        restartServer(Paths.get("stubs/catalogue"), Files.createTempDirectory("files"));
        AppListFloatView list = tapApp("Sky Racer");
        waitFor(() -> AppBox.downloadTask == null);
        assertEquals(View.GONE, list.downloadLayout.getVisibility());
        assertNull(shadowOf(host).getNextStartedActivity());

        // Tapping the app again starts a download, and the close view cancels it and clears
        // downloadTask at once.
        cell("Sky Racer").performClick();
        list.closeProgressView.performClick();
        assertNull(AppBox.downloadTask);
        assertEquals(View.GONE, list.downloadLayout.getVisibility());

        // With the server stopped, the connection itself fails; the panel shows first and then
        // hides again.
        server.stop();
        cell("Deep Quest").performClick();
        assertEquals(View.VISIBLE, list.downloadLayout.getVisibility());
        waitFor(() -> AppBox.downloadTask == null);
        assertEquals(View.GONE, list.downloadLayout.getVisibility());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void installingAsksForThePermissionWhereTheAppMayNotInstall() throws Exception {
        apk.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/files/sky-racer.apk"), apk.toPath());
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        // This call installs the APK copied above directly, without a download.
        AppBox.installPackgeAPI28(host);
        assertInstallStarted();

        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        // Now that installs are not allowed, a finished download shows the permission dialog
        // instead of the installer.
        AppBox.onDownloadFinished();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button click posted, before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(host).getNextStartedActivity();
        // The settings intent names this package, and the host's setRequestInstallPermission
        // callback runs once.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.norrivik.appbox", settings.getDataString());
        assertEquals(1, host.installRequests);
    }

    @Test
    public void theDiceShowsAnAppNotYetDownloadedAndMovesOnAfterItsDownload() throws Exception {
        File downIds = new File(host.getFilesDir().getParent(), "data/appDownIds");
        downIds.getParentFile().mkdirs();
        // Ids 11 and 12 are listed as already downloaded, so the dice must show 13 or 14.
        Files.write(downIds.toPath(), "11,12".getBytes("UTF-8"));
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        host.rollDice();
        waitFor(() -> host.dice.getDrawable() != null);
        DownloadIconView dice = AppBox.getInstance().appDownloadIcon;
        int first = dice.info.id;
        assertEquals(iconColour(first), diceColour());

        host.dice.performClick();
        assertEquals(View.VISIBLE, dice.getVisibility());
        assertEquals("正在下载:" + dice.info.name, dice.downText.getText().toString());
        waitFor(() -> AppBox.downloadTask == null);
        // The dice's download appends its id to the file, so the next roll moves to the other app.
        assertEquals("11,12," + first, new String(Files.readAllBytes(downIds.toPath()), "UTF-8"));
        int next = first == 13 ? 14 : 13;
        assertEquals(next, dice.info.id);
        assertEquals(iconColour(next), diceColour());
        assertInstallStarted();

        // a download from the box is not the dice's
        tapApp(first == 13 ? "Sky Racer" : "Deep Quest");
        waitFor(() -> AppBox.downloadTask == null);
        assertEquals("11,12," + first, new String(Files.readAllBytes(downIds.toPath()), "UTF-8"));
        assertEquals(next, dice.info.id);
    }

    @Test
    public void destroyingTheHostTakesTheViewsOutAndStopsTheDownload() throws Exception {
        host.rollDice();
        waitFor(() -> host.dice.getDrawable() != null);
        tapApp("Sky Racer");
        AppBox box = AppBox.getInstance();
        List<View> views = List.of(box.appGridView, box.appDownloadIcon, box.floatIcon);
        AppBox.DownloadTask download = AppBox.downloadTask;
        assertTrue(windowViews().containsAll(views));

        // Destroying the host runs AppBox.onDestroy, which removes the three window views and
        // cancels the running download.
        controller.destroy();
        for (View view : views) {
            assertFalse(windowViews().contains(view));
        }
        assertTrue(download.isCancelled());
        assertNull(AppBox.downloadTask);
    }

    /**
     * The new server has a new port, so AppApi.host must be set again before the next request.
     */
    void restartServer(Path catalogue, Path files) throws Exception {
        server.stop();
        server = new AppBoxServer(0, catalogue, files);
        AppApi.host = server.url();
    }

    /** Shows the box once its request has been answered. */
    static void showBox() throws Exception {
        AppBox.showBox();
        waitFor(() -> !AppBox.getInstance().inRequest);
    }

    /** Shows the box and taps the named app in it. */
    AppListFloatView tapApp(String name) throws Exception {
        showBox();
        cell(name).performClick();
        return AppBox.getInstance().appGridView;
    }

    void assertInstallStarted() {
        Intent install = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://com.norrivik.appbox.fileProvider/"));
    }

    /** The colour of the served icon of app id 13 or 14. */
    static int iconColour(int id) {
        return id == 13 ? 0xFFE91E63 : 0xFFF1C40F;
    }

    int diceColour() {
        Bitmap shown = ((BitmapDrawable) host.dice.getDrawable()).getBitmap();
        // The pixel at (8, 8) lies inside the 16-pixel icon, and it is compared with the colour
        // served for the app's id.
        return shown.getPixel(8, 8);
    }

    /**
     * The loop waits up to 400 × 25 ms, ten seconds in all, idling the main looper on each pass so
     * that posted callbacks run; if the condition still fails afterwards, the test fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The float views are added to the window manager itself, not to the Activity's layout, so
     * they are read from its shadow.
     */
    List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews();
    }

    static int resIdOf(Drawable drawable) {
        // Robolectric records which resource a drawable was loaded from; a bitmap built at runtime
        // has no such id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * The grid holds rows that are view groups, and each row holds cells that are TextViews; they
     * are gathered row by row in screen order.
     */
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
        // A name that matches no cell fails the test here, instead of returning null.
        throw new AssertionError("no cell " + name);
    }
}
