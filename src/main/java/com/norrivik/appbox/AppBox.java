/*
 * A process-wide singleton runs an in-app promotion box: it fetches a versioned app list through
 * AppApi, caches that JSON in the app's data directory, and shows it either as a grid float view
 * (showBox) or as one rotating download icon (getAppIcon). Both fetch paths compare the cached
 * "ver" with the server's, persist a changed response, and order entries by weighted random draws,
 * with zero-weight entries appended last. Tapping the download icon either opens the entry's URL
 * in another app or stores downInfo and runs a single DownloadTask. That task writes APK_NAME into
 * the public Downloads folder, reports percent progress to both views and, on success, launches
 * the package installer. init must run first, since the views, cache and install steps read the
 * context it stores, and onDestroy cancels the download and detaches all three overlay views.
 */
package com.norrivik.appbox;

import app.box.ui.AppApi;
import app.box.ui.BoxIconView;
import app.box.ui.DownloadIconView;
import app.box.ui.InstallPermissionListener;
import app.box.ui.RequestCallback;
import app.core.floatview.AppListFloatView;
import app.core.floatview.DownloadClickListener;
import app.box.model.AppIdentity;
import app.box.model.AppInfo;
import app.box.net.ToastHelper;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrivik.appbox.utils.ICloseCallback;
import com.norrivik.appbox.utils.IRequestInstallCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All shared state lives as public fields on the one instance from getInstance, while the download
 * task, its content length and the progress key are statics read by both the background task and
 * the UI callbacks.
 */
public class AppBox {
    public static String ICON_PAD1="appbox_gameboxicon1";
    public static String ICON_PAD2="appbox_gameboxicon2";
    public static String ICON_EVIL="appbox_gameboxicon3";
    public static String ICON_FACE="appbox_gameboxicon4";
    public static String ICON_PAD5="appbox_gameboxicon5";
    /**
     * A sentinel, not a drawable name: showIcon swaps it for a random entry of iconNames before
     * resolving the resource.
     */
    public static String ICON_RAND="random";
    /**
     * Candidates for ICON_RAND; showIcon draws nextInt(size), so with these five entries any index
     * from 0 to 4 is equally likely.
     */
    public static ArrayList<String> iconNames = new ArrayList<String>() {{
        add(ICON_PAD1);
        add(ICON_PAD2);
        add(ICON_EVIL);
        add(ICON_FACE);
        add(ICON_PAD5);
    }};
    /**
     * Created on first use by getInstance; nothing here resets it, so fields survive repeated init
     * calls and onDestroy.
     */
    public static AppBox instance;

    public AppBox() {
        // 下载进度消息处理
        new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                int progress = msg.getData().getInt(progressKey);
                Log.d("AppBox", "progress =" + progress);
                AppListFloatView floatView = AppBox.this.appGridView;
                if (floatView != null)
                {
                    floatView.updateProgress(progress);
                }
            }
        };
    }

    /**
     * onDestroy removes a DownloadManager entry only when downloading is true and this id is
     * positive, so 0 stands for no entry.
     */
    public long id = 0;
    public boolean downloading = false;
    public DownloadManager downloadManager;
    public AppListFloatView appGridView;
    /**
     * Blocks overlapping list requests: showBox and getAppIcon set it before calling
     * requestVersion, and both onResult and onError clear it first.
     */
    public boolean inRequest = false;
    public boolean loaded;
    /**
     * Handed to DownloadIconView and AppListFloatView only when each view is first constructed.
     */
    public IDownPermissionCheckCallback downPermissionCallback;
    public String appId;
    // 生成唯一的UUID
    public String uuid = "";
    public Context context;
    /**
     * Name and URL of the app to fetch; download() refuses to start while it is null, and
     * onDownloadFinished compares its url with the icon view's current entry.
     */
    public AppIdentity downInfo = null;
    /**
     * Invoked by openInstallPermissionSettings right after the settings screen is launched.
     */
    public IRequestInstallCallback requestInstallCallback;

    /**
     * Installs the APK that DownloadTask saved, using a content Uri from FileProvider under the
     * authority packageName + ".fileProvider", which the host manifest must declare.
     */
    public static void installPackgeAPI28(Context context){
        Intent intent = new Intent();
        // The installer reads the APK through the content Uri, so it needs a read grant on that
        // Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File toInstall = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() +".fileProvider", toInstall);
        AppBox box = AppBox.getInstance();
        // Before Android 8.0 there is no per-app unknown-sources permission to query, so the
        // install starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
            // When the permission is missing only a dialog is shown; neither of its buttons calls
            // startInstall.
            if (!canInstall) {
                new AlertDialog.Builder(context)
                        .setTitle("权限申请")
                        .setMessage("Android8.0未知来源应用安装权限")
                        .setPositiveButton("赏给你", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Log.d("AppBox", "\u6ca1\u6709\u6743\u9650\uff0c\u7ee7\u7eed\u7533\u8bf7\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
            else {
                box.startInstall(context, intent, apkUri);
            }
        } else {
            box.startInstall(context, intent, apkUri);
        }
    }
    /**
     * Every static entry point goes through here, so they all read and write the same instance
     * fields.
     */
    public static AppBox getInstance() {
        if (instance == null)
            instance = new AppBox();
        return instance;
    }
    /**
     * Overwrites any earlier target; a task already running keeps the URL it was started with, but
     * onDownloadFinished compares against the new one.
     */
    public static void setDownInfo(String name, String url) {
        getInstance().downInfo = new AppIdentity(name, url);
    }
    /**
     * Stores the context and appId that later calls depend on, then loads or creates the device
     * UUID kept in the private "AppBox" preferences.
     */
    public static void init(Context context, String appId) {
        AppBox box = getInstance();
        box.context = context;
        box.appId = appId;
        SharedPreferences share = context.getSharedPreferences("AppBox", Context.MODE_PRIVATE);
        String uuid = "";
        // Reusing the stored value keeps the id the same across launches; a fresh one is generated
        // only on first run or after app data is cleared.
        if (share.contains("UUID"))
        {
            uuid = share.getString("UUID", "");
            box.uuid = uuid;
        }else {
            SharedPreferences.Editor editor = share.edit();
            uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
            box.uuid = uuid;
            editor.putString("UUID", uuid);
            // commit writes synchronously, so the UUID is on disk before init returns.
            editor.commit();
        }
    }
    public static boolean DEBUG = false;
    public static boolean NOTICE = true;
    public DownloadIconView appDownloadIcon;
    public BoxIconView floatIcon;
    /**
     * Position 0,0 puts the icon in the top-left corner, and width 0 leaves the icon's current
     * layout size untouched.
     */
    public static void showIcon(String resName) {
        AppBox.showIcon(resName, 0, 0, 0, 0);
    }
    /**
     * Reuses one BoxIconView built from box.context, so init must have run; resName must name a
     * drawable in the host package, because getIdentifier returns 0 for an unknown name.
     */
    public static void showIcon(String resName, int x,int y, int width, int height) {
        AppBox box = AppBox.getInstance();
        if (box.floatIcon == null) {
            box.floatIcon = new BoxIconView(box.context);
        }
        if (ICON_RAND.equals(resName)){
            Random rand = new Random();
            int n = rand.nextInt(AppBox.iconNames.size());
            Log.d("AppBox", "showIcon"+resName);
            resName = AppBox.iconNames.get(n);
        }
        if (box.floatIcon != null) {
            Log.d("AppBox", "showIcon");
            int vis = box.floatIcon.getVisibility();
            if (vis != View.VISIBLE) {
                box.floatIcon.setVisibility(View.VISIBLE);
            }
            box.floatIcon.setVisibility(View.VISIBLE);
            int rid = box.floatIcon.context.getResources().getIdentifier(resName, "drawable", box.floatIcon.context.getPackageName());
            box.floatIcon.icon.setImageResource(rid);
            // This repositions an existing overlay; updateViewLayout throws if the view was never
            // added to this WindowManager.
            WindowManager mWindowManager = (WindowManager) box.floatIcon.context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams iLayoutParams = new WindowManager.LayoutParams();
            iLayoutParams.format = PixelFormat.RGBA_8888;
            // FLAG_NOT_FOCUSABLE keeps key input with the host activity instead of the overlay.
            iLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            //指定浮窗的位置
            iLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // With LEFT | TOP gravity these are pixel offsets from the top-left corner of the
            // screen.
            iLayoutParams.x = x;
            iLayoutParams.y = y;
            iLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            iLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            // Only a positive width resizes the inner image, and height is applied with it, so
            // showIcon(name, 10, 20, 96, 96) gives a 96 by 96 icon at 10,20.
            if (width > 0){
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)box.floatIcon.icon.getLayoutParams();
                layout.width = width;
                layout.height = height;
                box.floatIcon.icon.setLayoutParams(layout);
            }
            mWindowManager.updateViewLayout(box.floatIcon, iLayoutParams);
        }
    }

    /**
     * Only logs; no view or download state changes on pause.
     */
    public static void onPause() {
        Log.d("AppBox", "onPause");
    }

    /**
     * GONE keeps the view attached to its window, so a later showIcon can show it again without
     * re-adding it.
     */
    public static void hideIcon() {
        AppBox box = AppBox.getInstance();
        if (box != null && box.floatIcon != null)
            box.floatIcon.setVisibility(View.GONE);
    }
    /**
     * Cancels the download first so no progress callback reaches views being torn down, then
     * detaches the grid, the download icon and the float icon and nulls each field so the next
     * showBox or getAppIcon builds fresh views.
     */
    public static void onDestroy() {
        Log.d("AppBox", "onDestroy");
        AppBox box = AppBox.getInstance();
        cancelDownload();
        if (box != null) {
            AppListFloatView floatView = box.appGridView;
            if (floatView != null) {
                floatView.hide();
                // Wrapped because removeView throws when the view is not attached to this window
                // manager, and teardown must go on to the other views.
                try {
                    floatView.windowManager.removeView(floatView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Stops the grid view's timer and drops the reference so it cannot fire after the
                // view is gone.
                if (floatView.timer != null) {
                    floatView.timer.cancel();
                    floatView.timer = null;
                }
                try {
                    // Drops pending what=1 messages so nothing queued touches the removed grid.
                    floatView.handler.removeMessages(1);
                } catch (Exception ex1) {

                }
                if (box.downloading)
                    if (box.id > 0) {
                        box.downloadManager.remove(box.id);
                    }
                // With this null, showBox will construct a new AppListFloatView on its next
                // result.
                box.appGridView = null;
            }

        }
        if (box != null) {
            DownloadIconView downloadIconView = box.appDownloadIcon;
            if (downloadIconView != null) {
                downloadIconView.setVisibility(View.GONE);
                try {
                    downloadIconView.windowManager.removeView(downloadIconView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                box.appDownloadIcon = null;
            }
        }
        if (box != null) {
            BoxIconView floatIcon = box.floatIcon;
            if (floatIcon != null) {
                floatIcon.setVisibility(View.GONE);
                try {
                    floatIcon.windowManager.removeView(floatIcon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                box.floatIcon = null;
            }
        }
    }
    public static void setDownPermission(IDownPermissionCheckCallback callback)
    {
        getInstance().downPermissionCallback = callback;
    }

    public static void setRequestInstallPermission(IRequestInstallCallback callback) {
        getInstance().requestInstallCallback = callback;
    }
    /**
     * The callback is stored only; onCloseFloatView is what invokes it.
     */
    public static void setClose(ICloseCallback callback){
        getInstance().closeCallback = callback;
    }
    /**
     * Forwards a close of the float view to the host's ICloseCallback, and does nothing when none
     * is set.
     */
    public static void onCloseFloatView() {
        AppBox box= getInstance();
        Log.d("AppBox", "onclose float view ");
        if (box.closeCallback != null)
        {
            box.closeCallback.close();
        }
    }
    /**
     * Set from Content-Length on the background thread and read by onProgressUpdate; it is -1 when
     * the server sends no length.
     */
    public static long totalLength = 0;
    /**
     * Non-null means a download is in progress: download() refuses a second one, and
     * cancelDownload, a failed onPostExecute and onDownloadFinished each clear it.
     */
    public static DownloadTask downloadTask;
    /**
     * Bundle key under which a progress percentage is stored in a Message.
     */
    public static String progressKey = "progress";
    public ArrayList<Long> canceledIds = new ArrayList<>();
    /**
     * Reports whether the id has been recorded in canceledIds.
     */
    public static boolean checkDownCanceld(Long id)
    {
        return getInstance().canceledIds.contains(id);
    }
    //  下载错误 提示
    public static void onDownloadError(String message) {
        final AppBox box = getInstance();
        Log.d("AppBox", "onDownloadError = " + message);
        AppListFloatView floatView = box.appGridView;
        if (floatView!=null)
        {
            floatView.hideDownloadProgress();
        }
        DownloadIconView iconView = box.appDownloadIcon;
        if (iconView != null)
        {
            iconView.setVisibility(View.GONE);
        }
    }
    /**
     * cancel(true) interrupts the worker thread; AsyncTask then skips onPostExecute, so clearing
     * the field here is what lets download() start again.
     */
    public static void cancelDownload()
    {
        if (AppBox.downloadTask != null)
        {
            if (!AppBox.downloadTask.isCancelled())
            {
                AppBox.downloadTask.cancel(true);
            }
            AppBox.downloadTask = null;
        }
    }
    /**
     * Starts one background download of downInfo.url; it returns quietly if no target was set or
     * another task is still running.
     */
    public static void download() {
        final AppBox box = getInstance();
        if (box.downInfo == null) {
            Log.e("AppBox", "null downinfo ");

            return;
        }
        if (downloadTask != null) {
            Log.e("AppBox", "有一个正在下载中 ");
            return;
        }
        downloadTask = new DownloadTask();
        downloadTask.execute(box.downInfo.url);
    }
    public static String getAppId() {
        return getInstance().appId;
    }
    public static String getUID() {
        return getInstance().uuid;
    }

    //下载、安装
    public static void resetProgress() {
        final AppBox box = getInstance();
        Log.d("AppBox", "sendNotify = ");
        AppListFloatView floatView = box.appGridView;
        if (floatView!=null)
        {
            floatView.updateProgress(0);
        }
        DownloadIconView iconView = box.appDownloadIcon;
        if (iconView != null)
        {
            iconView.updateProgress(0);
        }
    }
    /**
     * Downloads one URL to APK_NAME: doInBackground runs on a worker thread, and AsyncTask
     * delivers onPreExecute, onProgressUpdate and onPostExecute on the main thread.
     */
    public static class DownloadTask extends AsyncTask<String, Long, Void> {
        public DownloadTask() {
        }
        @Override
        public void onPreExecute() {
            AppBox.resetProgress();
        }
        /**
         * 更新文件下载进度，值保存到long[] values中
         */
        @Override
        public void onProgressUpdate(Long... values) {
            final AppBox box = getInstance();
            if (values[0] < 0) {
                if (values[0] == -3){
                    AppBox.onDownloadError("用户已取消");
                }else {
                    AppBox.onDownloadError("请检查网络，空间/权限是否正确");
                }

            } else {
                // Multiplying before dividing keeps the percentage exact in long arithmetic:
                // 512000 bytes of 2048000 gives 51200000 / 2048000 = 25; an unknown or zero length
                // shows 0.
                long done = totalLength > 0 ? values[0] * 100 / totalLength : 0;
                Log.d("AppBox", "updateNotify = " + done + " loadedLen = " + values[0] + " ,total len =" + totalLength);
                AppListFloatView floatView = box.appGridView;
                if (floatView!=null)
                {
                    floatView.updateProgress((int)done);
                }
                DownloadIconView iconView = box.appDownloadIcon;
                if (iconView != null)
                {
                    iconView.updateProgress((int) done);
                }
            }
        }

        /**
         * Set only after every byte has been written and flushed; onPostExecute uses it to choose
         * between install and plain cleanup.
         */
        public boolean completed = false;

        @Override
        public void onPostExecute(Void result) {
            if (completed) {
                AppBox.onDownloadFinished();
            } else {
                downloadTask = null;
            }
        }

        @Override
        public Void doInBackground(String... fileURLs) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                int responseCode = 0;
                URL url = new URL(fileURLs[0]);
                //打开一个HttpURLConnection连接
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                //设置超时时间
                httpConn.setConnectTimeout(25000);
                //设置获取的数据流的读取超时时间
                httpConn.setReadTimeout(25000);
                //获取responseCode，用于判断是否连接成功或者失败
                responseCode = httpConn.getResponseCode();
                // 意味着成功了
                if (200 == responseCode) {
                    inputStream = httpConn.getInputStream();
                    // getContentLength returns -1 when the length is unknown, and that value flows
                    // into updateStep and the percentage guard.
                    totalLength = httpConn.getContentLength();
                    //新建文件目录，如果不存在，就生成
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
                    if (!file.getParentFile().exists())
                        file.getParentFile().mkdirs();
                    fileOutputStream = new FileOutputStream(file);
                    //读取的每一个字节数组
                    byte[] buffer = new byte[4096];
                    long loadedLength = 0;//保存读取总量
                    int len;//保存每次读取的数组长度
                    // With 2,048,000 bytes the step is 20,480, about one update per percent; an
                    // unknown length of -1 truncates to step 0, which makes every read publish.
                    long updateStep = totalLength / 100;//每下载1%通知一次
                    int times = 0;//记录通知次数
                    // 使用循环写文件
                    while ((len = inputStream.read(buffer)) != -1) {
                        loadedLength += len;//计算出读取总量
                        fileOutputStream.write(buffer, 0, len);
                        // The first read always publishes because times starts at 0; a read that
                        // jumps over several steps still bumps times by one, so later reads keep
                        // publishing until times catches up.
                        if (loadedLength > updateStep * times) {
                            times++;
                            this.publishProgress(loadedLength);
                        }
                    }
                    // Flushed before completed is set, so a true flag means the bytes reached the
                    // stream.
                    fileOutputStream.flush();
                    completed = true;
                } else {
                    this.publishProgress(-4l);//错误通知，服务器未返回文件
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Catch order matters: MalformedURLException and SocketTimeoutException are both
                // IOException subclasses, and a timeout is also an InterruptedIOException, so the
                // narrower handlers must come first.
                this.publishProgress(-1l);//错误通知，URL地址无法识别等
            } catch (SocketTimeoutException e) {
                this.publishProgress(-2l);//错误通知，请检查网络连接
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                // A read on an interrupted thread, as after cancel(true), surfaces here.
                this.publishProgress(-3l);
            } catch (IOException e) {
                e.printStackTrace();
                this.publishProgress(-4l);//错误通知，请求网络失败等
            } finally {
                //关闭流
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }


    }
    //  完成提示
    public static void onDownloadFinished() {
        Log.d("AppBox", "finishNotify");
        final AppBox box = getInstance();
        // Cleared before installing so a new download can start even if the installer never
        // returns.
        downloadTask = null;
        Intent intent = new Intent();
        Log.i("AppBox", "SDK  = " + Build.VERSION.SDK_INT + " ,lastid = " + Build.VERSION_CODES.M);
        File apkFile =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);

        // When the file is missing nothing is refreshed or installed.
        if (apkFile.exists()) {
            DownloadIconView iconView = box.appDownloadIcon;
            AppDiceListener listener = box.appListener;
            // The icon is advanced only when it still shows the entry that was downloaded; a grid
            // download with another URL leaves it untouched.
            if (iconView != null && listener != null && iconView.info != null && box.downInfo != null && iconView.info.url.equals(box.downInfo.url)) {
                Log.d("AppBox", "refresh Icon ");
                Bitmap bitmap = null;
                if(iconView.info!= null){
                    String nextId = iconView.info.id+"";
                    Log.d("AppBox", " save AppInfo ="+iconView.info.id+" ,name="+iconView.info.name);
                    // Duplicates are skipped, and the list is saved comma-joined, so ["12","7"]
                    // plus 30 is stored as "12,7,30".
                    if (iconView.downedIds.indexOf(nextId) == -1)
                    {
                        iconView.downedIds.add(nextId);
                        int p = 0;
                        StringBuilder strBuilder=new StringBuilder();
                        for (String id:iconView.downedIds) {
                            if (p >0) { strBuilder.append(","); }
                            strBuilder.append(id);
                            p++;
                        }
                        iconView.store.saveCache(iconView.context, strBuilder.toString());

                    }
                    //randomize images
                    int loopIndex = -1;
                    // Walks order and picks the first entry whose id is not yet in downedIds,
                    // keeping the weighted ranking made by getAppIcon.
                    for (int i = 0; i < iconView.order.size(); i++) {
                        iconView.info = iconView.items.get(iconView.order.get(i));
                        int vidx = iconView.downedIds.indexOf(iconView.info.id + "");
                        if (vidx == -1)
                        {
                            loopIndex = i;
                            break;
                        }
                    }
                    // Every entry has been downloaded, so any position in order is chosen at
                    // random.
                    if (loopIndex == -1)
                    {
                        Random r = new Random();
                        loopIndex = r.nextInt(iconView.order.size());
                    }
                    iconView.info = iconView.items.get(iconView.order.get(loopIndex));
                    Log.d("AppBox", "refreshicon result ,id2= "+loopIndex+"  id =  "+iconView.order.get(loopIndex)+" appinfo="+iconView.info.name);
                    if (TextUtils.isEmpty(iconView.info.icon)) {
                        Log.e("AppBox", " image data null  ");
                        bitmap = null;
                    } else {
                        try {
                            // A Base64 exception is caught and logged, leaving bitmap null, and
                            // the listener then receives null.
                            byte[] decode = android.util.Base64.decode(iconView.info.icon, android.util.Base64.DEFAULT);
                            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);//bitmap:生成的图片
                        } catch (Exception ex) {
                            Log.e("AppBox", "  exception " + ex.getMessage());
                        }
                    }
                }
                listener.onSuccess(bitmap);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Uri fileUri =
                        Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME));
                box.startInstall(box.context, intent, fileUri);
            } else {
                Log.i("AppBox", ">=7.0");
                box.installApk(box.context, intent);
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer; ACTION_VIEW with the
     * APK MIME type is what routes the intent to the package installer.
     */
    public final void startInstall(Context context, Intent intent, Uri uri) {
        Log.d("AppBox", "installpackage3333");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Log.i("AppBox", "app下载完成了，开始安装。。。" + uri);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Chooses between installing now and asking for the unknown-sources permission: from Android
     * 8.0 the dialog's confirm button hands the box and Uri to InstallPermissionListener.
     */
    public final void installApk(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File toInstall = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", toInstall);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
            Log.d("AppBox", "installpackage28" + canInstall);
            if (canInstall) {
                Log.d("AppBox", "have install permission ");
                startInstall(context, intent, apkUri);
            } else {
                //请求安装未知应用来源的权限
                new AlertDialog.Builder(context)
                        .setTitle("权限申请")
                        .setMessage("请按提示授权安装权限 ")
                        .setPositiveButton("确定", new InstallPermissionListener(this, apkUri))
                        .setNegativeButton("取消", null)
                        .show();
            }
        } else {
            startInstall(context, intent, apkUri);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public final void openInstallPermissionSettings() {
        Uri mPackageUrl = Uri.parse("package:" + context.getPackageName());
        Log.d("AppBox", "instlalpackage:" + context.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, mPackageUrl);
        context.startActivity(intent);
        if (requestInstallCallback != null)
            requestInstallCallback.request();
    }

    /**
     * Delegates to the box's openInstallPermissionSettings.
     */
    public static void requestInstallPermission(AppBox box, Uri mFileUri) {
        box.openInstallPermissionSettings();
    }
    /**
     * DownloadTask, onDownloadFinished, installApk and installPackgeAPI28 all resolve this name in
     * the public Downloads folder, so they always refer to the same file.
     */
    public static final String APK_NAME = "appbox-game.apk";

    /**
     * Reads "data/appbox.json" under the app's data directory into cacheJson; a missing file on
     * first run or bad JSON leaves cacheJson null, which callers treat as cache version 0.
     */
    public final void loadCache(Context context) {
        File cacheFile = new File(context.getFilesDir().getParent() + File.separator + "data", "appbox.json");
        FileInputStream inputStream = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            inputStream = new FileInputStream(cacheFile);
            FileChannel fc = inputStream.getChannel();
            ByteBuffer bb = ByteBuffer.allocate(8192);
            int len = 0;
            while ((len = fc.read(bb)) != -1) {
                // flip, copy len bytes from the start of the heap array, then clear: the buffer is
                // reused for each chunk, and after clear its contents begin at index 0.
                bb.flip();
                bos.write(bb.array(), 0, len);
                bb.clear();
            }
            // toString decodes with the platform default charset, which is UTF-8 on Android and
            // matches what saveCache writes.
            String content = bos.toString();
            cacheJson = new JSONObject(content);
        } catch (IOException e) {
            cacheJson = null;
            e.printStackTrace();
        } catch (JSONException e) {
            cacheJson = null;
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Replaced on every loadCache call; null whenever the last read or parse failed.
     */
    public JSONObject cacheJson;

    /**
     * Rewrites the cache file, creating the one-level "data" directory if needed; FileOutputStream
     * truncates any old content first.
     */
    public static void saveCache(AppBox box, Context context, String content) {

        FileOutputStream fos = null;
        File cacheFile = new File(context.getFilesDir().getParent() + File.separator + "data", "appbox.json");
        try {
            File fData = new File(context.getFilesDir().getParent() + File.separator + "data");
            if (!fData.exists()) {
                fData.mkdir();
            }
            fos = new FileOutputStream(cacheFile);
            FileChannel fc = fos.getChannel();
            ByteBuffer bb = Charset.forName("utf8").encode(content);
            // Loops until write reports 0 bytes, which ends at once for empty content and
            // otherwise after the encoded buffer has been drained.
            while (true) {
                int ret = fc.write(bb);
                if (ret == 0) {
                    break;
                }
                System.out.println("写入长度:" + ret);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //  点击app小图标
    public static void onClickAppIcon() {
        final AppBox box = getInstance();

        final DownloadIconView iconView = box.appDownloadIcon;
        if (iconView != null) {
            if (iconView.info == null)
            {
                Log.d("AppDownloadIcon", "appifno = null ");
            }else{
                Log.d("AppDownloadIcon", "Click");
                int vis = iconView.getVisibility();
                if (vis != View.VISIBLE) {
                    iconView.setVisibility(View.VISIBLE);
                }
                AppApi.sendStat(AppBox.getAppId(), "down", iconView.info.id);
                // Entries not marked for in-app download are opened by URL in whatever app handles
                // ACTION_VIEW; a missing handler is caught and shown as a toast.
                if (!iconView.info.inAppDownload)
                {
                    Toast.makeText(iconView.context, "打开：" + iconView.info.name, Toast.LENGTH_LONG).show();
                    Uri uri = Uri.parse(iconView.info.url);
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_VIEW);
                    it.setData(uri);
                    try {
                        iconView.context.startActivity(it);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(iconView.context, "打开异常" + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (iconView.callback == null) {
                        Toast.makeText(iconView.context, "下载未设置回调 : Activity  AppBox.setDownloadCallback ", Toast.LENGTH_LONG).show();
                    } else {
                        AppInfo info = iconView.info;
                        // The target is stored before the permission check, so it stays set even
                        // when the check returns false and nothing starts.
                        setDownInfo(info.name, info.url);
                        if (iconView.callback.onPermissionCheck()) {
                            Log.d("AppBox", "下载 " + iconView.info.url);
                            // Remembers which app name is being fetched for the icon view.
                            iconView.currentName = iconView.info.name;
                            AppBox.download();
                        }
                    }
                }
            }
        }
    }
    public ICloseCallback closeCallback;
    public AppDiceListener appListener;
    /**
     * Fetches the list for the single-icon mode and calls listener.onSuccess with the chosen
     * entry's bitmap, or null when none decodes; it returns at once if the listener is null or a
     * request is already running.
     */
    public static void getAppIcon(final AppDiceListener listener){
        if (listener == null){
            Log.e("AppBox", "getAppIcon null ");
            return;
        }
        final AppBox box = getInstance();
        if (box.inRequest) {
            Log.d("AppBox", "Show Box  inRequest ........Please wait ");
            return;
        }
        box.appListener = listener;
        box.loadCache(box.context);
        // Stays 0 when there is no cache or it lacks "ver", so any server version other than 0 is
        // treated as new.
        int cacheVer = 0;
        if (box.cacheJson != null)
        {
            try{
                cacheVer = box.cacheJson.getInt("ver");
            }catch(  JSONException ex)
            {
                Log.e("AppBox", "cachelistjson error ");
                ex.printStackTrace();
            }
        }
        box.inRequest = true;
        final int cver = cacheVer;
        AppApi.requestVersion(box.appId, box.context, cacheVer, new RequestCallback() {
            @Override
            public void onResult(String retbox) {
                // Cleared first so every later exit, including the early return, leaves the box
                // ready for the next request.
                AppBox.setInRequest(box, false);
                AppBox.setLoaded(box, true);
                if (box.appDownloadIcon == null) {
                    // Built once and reused; later results only replace its items, order and info.
                    box.appDownloadIcon = new DownloadIconView(box.context, box.downPermissionCallback);
                }
                JSONObject datas = null;
                boolean needshow = true;
                ArrayList<AppInfo> temp_items = new ArrayList<>();
                try {
                    datas = new JSONObject(retbox);
                    Log.d("AppBox", " retbox = " + retbox);
                    //  判断是否与就版本相同
                    int retver = datas.getInt("ver");
                    // A changed version saves the fresh response and uses it; an equal one uses
                    // the cached JSON, so with cver 0 and retver 5 the reply is saved.
                    if (cver != retver) {
                        AppBox.saveCache(box, box.context, retbox);
                    } else {
                        // When no cache exists and the server also reports 0, datas becomes null
                        // and the empty-list branch runs.
                        datas = box.cacheJson;
                    }
                    if (datas != null) {
                        //  显示列的数量
                        int cols = datas.getInt("cols");
                        //  总图片数量
                        int grids = datas.getInt("grids");
                        JSONArray items = datas.getJSONArray("list");
                        //  增加上app相关信息
                        for (int i = 0; i < items.length(); i++) {
                            // Each entry must carry all six keys; one missing key fails the whole
                            // list.
                            JSONObject one = items.getJSONObject(i);
                            String name = one.getString("name");
                            String icon = one.getString("icon");
                            String url = one.getString("url");
                            int weight = one.getInt("weight");
                            int apk = one.getInt("apk");
                            int gid = one.getInt("id");
                            AppInfo pack = new AppInfo(name, icon, url, weight, apk, gid);
                            temp_items.add(pack);
                        }
                        if (items.length() == 0) {
                            needshow = false;
                            if (AppBox.DEBUG)
                                ToastHelper.show(box.context, "AppBox:app列表为空");
                        }
                    } else {//  没有获取到app列表
                        if (AppBox.DEBUG)
                            ToastHelper.show(box.context,"AppBox:app列表为空");
                        needshow = false;
                    }
                } catch (JSONException e) {
                    needshow = false;
                    e.printStackTrace();
                    Log.e("AppBox", "json parse error:" + e.getMessage());
                    if (AppBox.NOTICE)
                        ToastHelper.show(box.context, "AppBox: 取列表失败" + e.getMessage());
                }
                if (box.appDownloadIcon != null )
                {
                    // Returning here keeps the icon view's previous items and info; the listener
                    // is not called on this path.
                    if (!needshow){
                        //当前没有列表数据，停止刷新数据
                        return;
                    }
                    Log.d("AppBox", "getIcon");
                    DownloadIconView iconView = box.appDownloadIcon;
                    Bitmap logo = null ;
                    iconView.info = null;
                    iconView.items = temp_items;
                    // Builds cumulative weights: weights 3, 0, 5 give [3, 3, 8], a total of 8 and
                    // two positively weighted items.
                    ArrayList<Integer> weights = new ArrayList<>();
                    //randomize images
                    int itemweights = 0;
                    int weighted = 0;
                    int count = temp_items.size();
                    for (int i = 0; i < count; i++) {
                        itemweights += temp_items.get(i).weight;
                        weights.add(itemweights);
                        if (temp_items.get(i).weight > 0) weighted++;
                    }
                    Random r = new Random();
                    iconView.order = new ArrayList<>();
                    // Draws nextInt(total) and takes the first item whose running sum exceeds it:
                    // with [3, 3, 8], draws 0 to 2 pick item 0 and 3 to 7 pick item 2. A repeated
                    // pick undoes i, so the loop ends after every positive-weight item is placed
                    // once.
                    for (int i = 0; i < weighted; i++) {
                        int index = r.nextInt(itemweights);
                        int itemIndex = -1;
                        for (int j = 0; j < weights.size(); j++) {
                            itemIndex = j;
                            if (index < weights.get(j)) {
                                if (iconView.order.contains(itemIndex))
                                {
                                    //重复的，所以少一个
                                    i--;
                                }else {
                                    iconView.order.add(itemIndex);
                                }
                                break;
                            }
                        }
                    }
                    //权重为0的排在最后
                    for (int i = 0; i < count; i++) {
                        if (!iconView.order.contains(i)) iconView.order.add(i);
                    }
                    Log.d("AppBox", "order s =  " + iconView.order.toString());
                    Log.e("AppBox", "downedList s =  " + iconView.downedIds.toString());
                    if (iconView.order.size() > 0) {
                        int first_id = -1;
                        boolean finded = false;
                        // The first entry in weighted order that has not been downloaded becomes
                        // the icon; if all have been, a random position is used instead.
                        for (int i = 0; i < iconView.order.size(); i++) {
                            iconView.info = temp_items.get(iconView.order.get(i));
                            int vidx = iconView.downedIds.indexOf(iconView.info.id + "");

                            if (vidx == -1) {
                                finded = true;
                                first_id = i;
                                break;
                            }
                        }
                        if (!finded) {
                            Random rr = new Random();
                            first_id = rr.nextInt(iconView.order.size());
                        }
                        Log.d("AppBox", "  id2 = " + first_id + " ,id = " + iconView.order.get(first_id) );
                        iconView.info = temp_items.get(iconView.order.get(first_id));
                        Log.d("AppBox", " targetAppinfo ="+iconView.info.id+" ,name="+iconView.info.name);
                        if (TextUtils.isEmpty(iconView.info.icon)) {
                            Log.e("AppBox", " image data null  ");
                            logo = null;
                        } else {
                            try {
                                byte[] decode = android.util.Base64.decode(iconView.info.icon, android.util.Base64.DEFAULT);
                                logo = BitmapFactory.decodeByteArray(decode, 0, decode.length);//bitmap:生成的图片
                            } catch (Exception ex) {
                                Log.e("AppBox", "  exception " + ex.getMessage());
                            }
                        }
                    } else {
                        Log.e("AppBox", "order null ");
                        logo = null;
                    }
                    // Called even when decoding failed, so the caller can fall back to its own
                    // image on null.
                    listener.onSuccess(logo);

                }
            }

            @Override
            public void onError(int state, String msg) {
                AppBox.setInRequest(box, false);
                listener.onSuccess(null);
                if (AppBox.NOTICE)
                ToastHelper.show(box.context, "AppBox: 请求失败 :" + state + ",msg = " + msg);
            }
        });
    }
    /**
     * Fetches the same versioned list as getAppIcon and rebuilds the grid view's rows from it; the
     * view is made visible only when a non-empty list was parsed.
     */
    public static void showBox() {
        final AppBox box = getInstance();
        if (box.inRequest) {
            Log.d("AppBox", "Show Box  inRequest ........Please wait ");
            return;
        }
        box.loadCache(box.context);
        int cacheVer = 0;
        if (box.cacheJson != null)
        {
            try{
                cacheVer = box.cacheJson.getInt("ver");
            }catch(  JSONException ex)
            {
                Log.e("AppBox", "cachelistjson error ");
                ex.printStackTrace();
            }
        }
        box.inRequest = true;
        final int cver = cacheVer;
        AppApi.requestVersion(box.appId, box.context, cacheVer, new RequestCallback() {
            @Override
            public void onResult(String retbox) {
                AppBox.setInRequest(box, false);
                AppBox.setLoaded(box, true);
                // Built once and reused, until onDestroy nulls it.
                if (box.appGridView == null) {
                    box.appGridView = new AppListFloatView(box.context, box.downPermissionCallback);
                }
                JSONObject datas = null;
                boolean needshow = true;
                ArrayList<AppInfo> temp_items = new ArrayList<>();
                //  显示列的数量
                int columns = 3;
                //  总图片数量
                int grids = 12;
                try {
                    datas = new JSONObject(retbox);
                    Log.d("AppBox", " retbox = " + retbox);
                    //  判断是否与就版本相同
                    int retver = datas.getInt("ver");
                    if (cver != retver) {
                        AppBox.saveCache(box, box.context, retbox);
                    } else {
                        datas = box.cacheJson;
                    }
                    if (datas != null) {
                        columns = datas.getInt("cols");
                        grids = datas.getInt("grids");
                        JSONArray items = datas.getJSONArray("list");
                        //  增加上app相关信息
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject one = items.getJSONObject(i);
                            String name = one.getString("name");
                            String icon = one.getString("icon");
                            String url = one.getString("url");
                            int weight = one.getInt("weight");
                            int apk = one.getInt("apk");
                            int gid = one.getInt("id");
                            AppInfo pack = new AppInfo(name, icon, url, weight, apk,gid);
                            temp_items.add(pack);
                        }
                        if (items.length() == 0){
                            needshow = false;
                            if (AppBox.DEBUG)
                                ToastHelper.show(box.context,"AppBox:app列表为空");
                        }
                    } else {//  没有获取到app列表
                        if (AppBox.DEBUG)
                            ToastHelper.show(box.context,"AppBox:app列表为空");
                        needshow = false;
                    }
                } catch (JSONException e) {
                    needshow = false;
                    e.printStackTrace();
                    Log.e("AppBox", "json parse error:" + e.getMessage());
                    if (AppBox.NOTICE)
                    ToastHelper.show(box.context, "AppBox: 取列表失败" + e.getMessage());
                }
                //绑定数据
                Log.d("AppBox", "datas3  ");
                // Rows are ceil(grids / cols) in floating point: 12 cells in 3 columns give 4
                // rows, and 10 cells in 3 columns also give 4 rows, so 12 slots.
                box.appGridView.items = temp_items;
                box.appGridView.columns = columns;
                box.appGridView.appList.removeAllViews();
                double size = box.appGridView.items.size();
                double cols = box.appGridView.columns;
                int square = (int) Math.ceil(grids / cols);
                Log.d("AppBox", "datas " + cols);
                Drawable defaultGame = box
                        .appGridView.getResources().getDrawable(R.drawable.appbox_defaultgame);
                // Decoded icons are given the default icon's size so every cell's image is drawn
                // at the same size.
                int w = defaultGame.getIntrinsicWidth();
                int h = defaultGame.getIntrinsicHeight();
                Log.d("AppBox", "defaultGame ,w = " + defaultGame.getIntrinsicHeight() + ",height = " + defaultGame.getIntrinsicHeight());
                Log.d("AppBox", "test test ,w = " + ",height = " + defaultGame.getIntrinsicHeight());
                // The grid background's intrinsic width sets each cell's width and height, and
                // each row's minimum height is that width plus 30.
                Drawable background = box.appGridView.getResources().getDrawable(R.drawable.appbox_gridbg);
                Log.e("AppBox", background.getIntrinsicWidth() + "  ," + background.getMinimumWidth());
                ArrayList<Integer> weights = new ArrayList<>();
                int totalWeight = 0;
                int weighted = 0;
                int dataSize = box.appGridView.items.size();
                // Same cumulative-weight ordering as getAppIcon, kept in a local list: positive
                // weights in weighted random order, zero weights afterwards.
                for (int i = 0; i < dataSize; i++) {
                    totalWeight += box.appGridView.items.get(i).weight;
                    weights.add(totalWeight);
                    if (box.appGridView.items.get(i).weight > 0) weighted++;
                }
                Random r = new Random();
                ArrayList<Integer> orders = new ArrayList<>();
                for (int i = 0; i < weighted; i++) {
                    int index = r.nextInt(totalWeight);
                    int itemIndex = -1;
                    for (int j = 0; j < weights.size(); j++) {
                        itemIndex = j;
                        if (index < weights.get(j)) {
                            if (orders.contains(itemIndex))
                            {
                                //重复的，所以少一个
                                i--;
                            }else {
                                orders.add(itemIndex);
                            }
                            break;
                        }
                    }
                }
                //权重为0的排在最后
                for (int i = 0; i < dataSize; i++) {
                    if (!orders.contains(i)) orders.add(i);
                }
                Log.d("AppBox", weights.toString());
                Log.d("AppBox-orders", orders.toString());
                // The grid always has rows * cols cells; entries beyond that count are not shown,
                // and slots past the last entry stay as blank placeholders.
                for (int i = 0; i < square; i++) {
                    TableRow row = new TableRow(box.appGridView.context);
                    row.setMinimumHeight(background.getIntrinsicWidth() + 30);
                    for (int j = 0; j < cols; j++) {
                        // Cells are filled row by row: with 3 columns, row 1, column 2 is slot 5,
                        // which shows orders.get(5).
                        int pos = (int) (i * cols + j);
                        TextView btn = new TextView(box.appGridView.context);
                        btn.setWidth(background.getIntrinsicWidth());
                        btn.setHeight(background.getIntrinsicWidth());
                        boolean emptyView = true;
                        String name = "";
                        String url = "";
                        String icon = "";
                        boolean inAppDownload = false;
                        int id = 0;
                        if (pos < size) {
                            emptyView = false;
                            int ppos = orders.get(pos);
                            AppInfo o = box.appGridView.items.get(ppos);
                            name = o.name;
                            url = o.url;
                            icon = o.icon;//  直接取ico数据
                            inAppDownload = o.inAppDownload;
                            id = o.id;
                            Bitmap logo = null;
                            if (TextUtils.isEmpty(icon)) {
                                // A missing or undecodable icon falls back to the default game
                                // drawable.
                                btn.setCompoundDrawablesWithIntrinsicBounds(null, defaultGame, null, null);
                            } else {
                                try {
                                    byte[] decode = android.util.Base64.decode(icon, android.util.Base64.DEFAULT);
                                    logo = BitmapFactory.decodeByteArray(decode, 0, decode.length);//bitmap:生成的图片
                                    Drawable drawable = new BitmapDrawable(box.appGridView.getResources(), logo);
                                    // setCompoundDrawables draws using the drawable's own bounds,
                                    // so they must be set here, unlike the WithIntrinsicBounds
                                    // variant used for the default image.
                                    drawable.setBounds(0, 0, w, h);
                                    btn.setCompoundDrawables(null, drawable, null, null);
                                } catch (Exception ex) {
                                    btn.setCompoundDrawablesWithIntrinsicBounds(null, defaultGame, null, null);
                                }
                            }
                        }
                        btn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        btn.setText(name);
                        btn.setTextSize(12);
                        btn.setTextColor(Color.parseColor("#FFFFFF"));

                        // Only filled cells get touch and click handling; the click listener
                        // carries that entry's id, download mode, name and URL.
                        if (!emptyView) {
                            btn.setOnTouchListener(box.appGridView);
                            btn.setOnClickListener(new DownloadClickListener(box.appGridView, id, inAppDownload, name, url));
                        }
                        row.addView(btn);
                    }
                    box.appGridView.appList.addView(row);
                }
                // The rows are rebuilt even when nothing should show, but visibility only changes
                // when a non-empty list was parsed.
                if (box.appGridView != null && needshow) {//  初始化显示
                    int vis = box.appGridView.getVisibility();
                    if (vis != View.VISIBLE) {
                        box.appGridView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(int state, String msg) {
                AppBox.setInRequest(box, false);
                if (AppBox.NOTICE)
                ToastHelper.show(box.context, "AppBox: 请求失败 :" + state + ",msg = " + msg);
            }
        });
    }
    /**
     * Delegates to the grid view's hide; it does nothing when the grid was never built.
     */
    public static void hideBox() {
        AppBox box = AppBox.getInstance();
        if (box.appGridView != null) {
            box.appGridView.hide();
        }
    }


    /**
     * Returns the value it stored, so a call can sit inside an expression.
     */
    public static boolean setInRequest(AppBox appBox, boolean b) {
        appBox.inRequest = b;
        return b;
    }

    public static boolean setLoaded(AppBox appBox, boolean b) {
        appBox.loaded = b;
        return b;
    }

}
