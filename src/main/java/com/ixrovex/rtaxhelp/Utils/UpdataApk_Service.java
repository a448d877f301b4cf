/*
 * Downloads an update APK with the system DownloadManager and, once complete, installs it if its
 * package name and signatures match the running app. The URL and file name come from
 * UpdateChecker's static fields, so checkUpdate must succeed before the service starts; each start
 * enqueues a new download and replaces the completion receiver.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.ixrovex.rtaxhelp.BaseClass.AppManager;
import com.ixrovex.rtaxhelp.BaseClass.BaseApplication;

import java.io.File;
import java.util.Arrays;

public class UpdataApk_Service extends Service {
    DownloadManager downloadManager;
    DownloadReceiver downloadReceiver;

    private void startDownload() {
        if (UpdateChecker.updateUrl != null && UpdateChecker.updateUrl.length() > 0) {
            downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
            // Unregistering first keeps a repeated start from leaving an earlier receiver
            // registered alongside the new one.
            if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
            downloadReceiver = new DownloadReceiver();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(UpdateChecker.updateUrl));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);//网络类型
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);//通知栏可见
            request.setVisibleInDownloadsUi(true);
            // Saves into the app's own external files Downloads folder under apkFileName, the same
            // path installApk looks up afterwards.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, UpdateChecker.apkFileName);
            downloadManager.enqueue(request);
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } else {
            ToastUtils.show(this, "未获取到更新地址,请重试!");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDownload();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is used only by starting it, so binding gets no
        // interface.
        return null;
    }

    //下载完成的广播
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Uri uri = downloadManager.getUriForDownloadedFile(id);
                installApk(uri);
                // stopSelf runs after installApk whether or not an installer was launched, and the
                // resulting onDestroy unregisters the receiver.
                stopSelf();
            }
        }

        /**
         * 下载完成之后自动安装apk
         *
         * @param uri
         */

        private void installApk(Uri uri) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Rebuilds the path from apkFileName rather than from uri, so apkFileName must not
            // change between enqueue and completion.
            File file = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + UpdateChecker.apkFileName);
            if (!matchesInstalledApp(file)) {
                ToastUtils.show(UpdataApk_Service.this, "更新包校验失败,请重试!");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                // setFlags replaces all flags, so it must come before addFlags or it would wipe
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                // 从Service启动Activity需要新任务栈
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri = FileProvider.getUriForFile(BaseApplication.appContext, "com.ixrovex.rtaxhelp.fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                startActivity(intent);
            } else {
                if (file != null) {
                    // Older versions accept a plain file URI; right after launching the installer
                    // the app finishes through AppManager and kills its own process.
                    Uri apkUri = Uri.parse("file://" + file.getAbsolutePath());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    AppManager.getInstance().exitApp();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

        }

        /**
         * Accepts the APK only if it is a regular file whose package name equals this app's and
         * whose signature array equals the installed one element by element, in order; a failed
         * lookup yields false.
         */
        private boolean matchesInstalledApp(File apk) {
            if (apk == null || !apk.isFile()) return false;
            try {
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                if (archive == null || !getPackageName().equals(archive.packageName)) return false;
                PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                return own.signatures != null && archive.signatures != null
                        && Arrays.equals(own.signatures, archive.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

}
