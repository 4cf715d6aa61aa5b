/*
 * Checks the server for a newer build and, if one is offered, downloads and installs it.
 * doInBackground sends the installed versionCode to CHECKVERSION. A reply with error 0 and a
 * non-empty tag is treated as the APK location; the APK is downloaded to temp.apk at the external
 * storage root, and the byte count is returned. onPostExecute installs only when that count is
 * positive and the archive matches this app's package name and signatures. Otherwise it shows the
 * up-to-date toast. onProgressUpdate turns status codes into toasts on the UI thread.
 */
package com.alrebex.redflower.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AppVersionUtil extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG=AppVersionUtil.class.getSimpleName();
    private Context mContext = null;
    /**
     * Installed version code, read in the constructor. It stays 0 if the package lookup fails.
     */
    public int versionCode = 0;

    /**
     * Fixed download target that every check overwrites.
     */
    private static String fileSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "temp.apk";

    private String schoolId;
    public AppVersionUtil(Context c,String schoolId) {
        this.schoolId = schoolId;
        mContext = c;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (packageInfo != null && packageInfo.versionCode >= 0) {
                versionCode = packageInfo.versionCode;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 1001, 1002 and 1003 select the download-started, parse-error and already-latest
     * toasts; any other value shows nothing.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (values[0] == 1001) {
            Toast.makeText(mContext, "正在下载新版本...", Toast.LENGTH_LONG).show();
        }
        else if (values[0] == 1002) {
            Toast.makeText(mContext, "版本号解析错误", Toast.LENGTH_LONG).show();
        }
        else if (values[0] == 1003) {
            Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Sends the version as a query parameter, for example "?apkVersion=12" appended to
        // CHECKVERSION.
        String url= String.format("%s?apkVersion=%d", UrlUtil.CHECKVERSION,versionCode);
        final String response= HttpUtil.PostData(url);
        if (!TextUtils.isEmpty(response)){
            Log.i(TAG, "response:"+response);
            BaseModel model=new BaseModel().fromJson(response);

            long fileLen = 0;
            String filepath = getApkSavePath();
            // A relative tag is prefixed with HOST_ADDRESS, while an http or https URL is used as
            // it is.
            if (model.error==0&&!TextUtils.isEmpty(model.tag)){
                String path=model.tag;
                if (!path.startsWith("http://") && !path.startsWith("https://")){
                    path=UrlUtil.HOST_ADDRESS+path;
                }
                publishProgress(1001);
                fileLen=downApk(path, filepath);
            }
            // The saved length is cast to int. A result of 0 (no update offered, or nothing saved)
            // makes onPostExecute report the app as current.
            return (int)fileLen;
        }
        else {
            return 0;
        }
    }


    /**
     * Creates the parent directory of the download target if it is missing, then returns the fixed
     * path.
     */
    private static String getApkSavePath() {
        File temp = new File(fileSavePath);
        if (!temp.getParentFile().exists()) {
            temp.getParentFile().mkdirs();
        }
        return fileSavePath;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result>0) {
            try {
                if (isSignedAsInstalledApp(mContext, fileSavePath)) {
                    install(mContext, fileSavePath);
                }
                else {
                    Log.w(TAG, "downloaded apk does not match installed package signature");
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            Toast.makeText(mContext, "已是最新版本!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only if the archive parses, has this app's package name, and has a signature
     * set equal to the installed one. Comparing sets ignores order and duplicates. Any exception
     * or missing signature array gives false, so nothing is installed.
     */
    private static boolean isSignedAsInstalledApp(Context context, String filePath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveSigs))
                    .equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private long downApk(String path, String filepath) {
        return HttpUtil.saveToFile(path, filepath);
    }
    /**
     * Starts the package installer on the file, and returns quietly if the file is missing.
     * NEW_TASK is needed because the context may not be an Activity. The read grant lets the
     * installer open a FileProvider URI.
     */
    public static void install(Context context, String filePath) {
        File file = new File(filePath);
        if (!file.exists()){
            return;
        }
        Uri uri=null;
        // 注意：为了兼容7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri=FileProvider.getUriForFile(context, "com.alrebex.redflower.fileprovider", file);
        }else{
            uri=Uri.fromFile(file);
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
