/*
 * Acts as a launcher for a signage app on a rooted device. On start it checks whether the package
 * in appPackage has a launcher activity. If it is missing, it waits for internet access, downloads
 * an APK through DownloadManager and installs it with the root shell. If it is present, it reads
 * an upgrade JSON from the displayImages folder on external storage and installs a local APK when
 * the versions differ; otherwise it starts WakeUpService. An install-attempt counter in shared
 * preferences ties these paths together: each attempt raises it before starting, and every outcome
 * resets it to zero. Static and instance fields carry state between the lifecycle callbacks, the
 * download receiver and the AsyncTasks, which end with System.exit after an install.
 */
package com.syrerix.launcher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.ixlazo.home.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Lint's NewApi check is suppressed for the whole class, so calls above the minimum API level rely
 * on the SDK_INT checks written inline rather than on compiler warnings.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {

    /**
     * Holds the id returned by DownloadManager.enqueue in DownloadApp; downloadReceiver filters
     * its query by this id so it only reacts to the APK download. Being static, it is shared by
     * every instance of the activity in the process.
     */
    private static long downloadId;
    /**
     * Set to 1 while the missing app is being fetched and installed. It decides whether onResume,
     * onPause and onBackPressed register or unregister downloadReceiver, and whether the receiver
     * acts at all. restartApp and the install tasks set it back to 0.
     */
    private static int AppDownload = 0;
    private static int DOWNLOAD_NONE_STATUS =   0;
    /**
     * Starts at DOWNLOAD_NONE_STATUS and is read only in log messages.
     */
    private static int CurrentAppDownloadStatus       = DOWNLOAD_NONE_STATUS;
    /**
     * Set true at the end of the installed-app branch of onCreate. Because it is static, a later
     * onCreate in the same process skips the upgrade check and goes straight to starting
     * WakeUpService.
     */
    private static boolean firsttimeStatus     = false;
    /**
     * Static and created once by ProgressBarShow; it is never reset to null, so after its single
     * run later ProgressBarShow calls do nothing.
     */
    private static  Timer timer = null;
    /**
     * Assigned in DownloadApp before the download is enqueued; downloadReceiver queries through
     * it, so the receiver relies on DownloadApp having run first.
     */
    DownloadManager dManager;
    private Button hiddenExitButton;
    /**
     * The package that is checked for installation, relaunched when it is not in the foreground,
     * and started after a failed upgrade.
     */
    String appPackage = "com.blynkmedia.yoosme";

    /**
     * CurrVersionNum, NewVersionNum and firmwarePath are filled from the currversion, newversion
     * and upgradepath keys of the upgrade JSON. Each reader of that file overwrites them in turn.
     */
    String CurrVersionNum = null;
    String NewVersionNum = null;
    String firmwarePath  = null;

    private String TAG = "SignageLauncher";
    /**
     * True while an upgrade install started from onCreate or CheckSignageUpdates is running. It
     * stops onResume and onBackPressed from re-checking or relaunching the app during the install.
     */
    public boolean      AppInstallProgress = false;
    /**
     * Despite the name, holds the full path of an APK file: either the DownloadManager destination
     * or the local upgrade file. That path is passed to the install tasks.
     */
    String saveFolderPath = null;
    /**
     * Name of the upgrade JSON, always looked up under the displayImages folder at the external
     * storage root.
     */
    private String SettingsfileName = "signageupgrade.json";
    /**
     * Shared dialog shown during download and install. The tasks dismiss it and set it to null, so
     * code that uses it later must check for null.
     */
    ProgressDialog installprogress = null;
    private int     kioskMode = 1;
    /**
     * kioskLoad and kioskStarted are set to 1 only by the ProgressBarShow timer.
     */
    private int     kioskLoad = 0;
    private int     kioskStarted = 0;


    /**
     * Chooses one of three start paths: first download when appPackage has no launcher entry, a
     * local upgrade when the JSON versions differ and the APK is present, or a normal start of
     * WakeUpService. The first and third paths are worked out here. The download itself continues
     * asynchronously through ApkDownloadTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "oncreate ");
        Log.d(TAG, "MainActivity Launcher: on create ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, root access is requested only until RequestRootPermissionTask
            // completes once. Its onPostExecute stores the first-boot flag that this check reads.
            if (!GetFirstTimeReady()) {
                RequestRootPermissionTask rootTask = new RequestRootPermissionTask();
                rootTask.execute();
            }

            // Ready_Status in the Signage_APK_Status preferences is only logged here; the counter
            // this class updates lives under Signage_APK instead.
            Integer retVal = getSharedPreferences("Signage_APK_Status", MODE_PRIVATE).getInt("Ready_Status", 0);
            Log.d(TAG, "Splash: CheckSignageInstallReady : " + retVal);

            // The AppOpsManager is fetched only to log when it is null; nothing else here uses it.
            AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            if (appOps == null) {
                Log.d(TAG, "AppsOpsManager is null");
            }
        }
        Log.d(TAG, "MainActivity Launcher: before CHeckSignageUpdates ");
        // Records the launcher's own versionName in a text file before any install path runs.
        SaveLauncherVersion();
        if (!GetInstalledAppList()) {
            Log.d(TAG, "Signage Package is not installed ");
            // AppDownload must be 1 before onResume runs, which Android calls after onCreate;
            // onResume then registers downloadReceiver for ACTION_DOWNLOAD_COMPLETE.
            AppDownload = 1;
            installprogress = new ProgressDialog(MainActivity.this);
            installprogress.setMessage("Signage App Checking Internet for App Download ...");
            installprogress.setCancelable(false);
            installprogress.show();
            ApkDownloadTask downloadTask = new ApkDownloadTask();
            // saveFolderPath is still null at this point, and ApkDownloadTask ignores its
            // argument; DownloadApp later sets the real destination path.
            downloadTask.execute(saveFolderPath);
        }
        else {
            AppDownload = 0;

            Log.d(TAG, "Signage Package is installed ");
            String filePath = Environment.getExternalStorageDirectory() + "/displayImages/" + SettingsfileName;
            Log.d(TAG, "file name is " + filePath);
            // Out of 3 time failure, we have to stop upgrading
            Integer lastCount = CheckSignageInstallReady();
            Log.d(TAG, "Last continous installation count " + lastCount);
            // firsttimeStatus is static, so it is true only when this activity already ran
            // onCreate earlier in the same process.
            if (firsttimeStatus) {
                Log.d(TAG, "First time installation already completed ");
            } else {
                if (lastCount >= 3) {
                    Log.d(TAG, "Last 2 times Upgrade was failure Resetting Instal Ready as zero ");
                    SetSignageInstallReady(0);
                } else {
                    if (checkFileExists(filePath)) {
                        Log.d(TAG, "Software Upgrade Config File exists " + filePath);
                        String retVal = readJSONFile(filePath);
                        if (retVal != null) {
                            try {
                                JSONObject jsonListObj = new JSONObject(retVal);
                                // optString with a null fallback returns null for a missing key. A
                                // file without any of the three keys therefore falls through to
                                // the "Version mismatch" log instead of installing.
                                CurrVersionNum = jsonListObj.optString("currversion", null);
                                NewVersionNum = jsonListObj.optString("newversion", null);
                                firmwarePath = jsonListObj.optString("upgradepath", null);
                            } catch (Exception e) {
                                // Only CurrVersionNum is cleared on a parse error, so the
                                // three-way null test below rejects the file even if the other
                                // fields keep values from an earlier read.
                                CurrVersionNum = null;
                            }
                            Log.d(TAG, "Curr Version is " + CurrVersionNum + " New Version " + NewVersionNum + " firwarepath " + firmwarePath);
                            Log.d(TAG, "Firmware version " + CurrVersionNum + " New version is " + NewVersionNum);
                            if ((CurrVersionNum != null) && (NewVersionNum != null) && (firmwarePath != null)) {
                                // Versions are compared as plain strings, so any difference, for
                                // example "1.2" against "1.20", counts as an upgrade.
                                if (!NewVersionNum.equals(CurrVersionNum)) {
                                    Log.d(TAG, "There is Mismatch in the Version Number -- Going for upgrade ");
                                    // Storing the upgrade path lets a later first-download run
                                    // fall back to it through getSignageApkPath.
                                    SetSignageApkPath(firmwarePath);
                                    // Keeps the text after the last slash, so "a/b/App.apk" gives
                                    // "App.apk". With no slash, lastIndexOf returns -1 and the
                                    // whole string is kept.
                                    String fileName = firmwarePath.substring(firmwarePath.lastIndexOf("/") + 1);
                                    String upgradeFilePath = Environment.getExternalStorageDirectory() + "/displayImages/" + fileName;
                                    Log.d(TAG, "FileName is " + upgradeFilePath);
                                    File fp = new File(upgradeFilePath);
                                    // This path never downloads. The APK named by upgradepath must
                                    // already sit in displayImages, or the upgrade is skipped and
                                    // the normal start follows below.
                                    if (!fp.exists()) {
                                        AppInstallProgress = false;
                                        Log.d(TAG, "File not there dont dont go for install  " + filePath);
                                    } else {
                                        saveFolderPath = upgradeFilePath;
                                        Log.d(TAG, " Going for showing Progress ");
                                        AppInstallProgress = true;
                                        try {
                                            installprogress = new ProgressDialog(MainActivity.this);
                                            installprogress.setMessage("Signage New Update loading ...");
                                            installprogress.setCancelable(false);
                                            installprogress.show();
                                        } catch (Exception ex) {
                                            Log.d(TAG, "Got exception while showing progress bar ");
                                        }
                                        // The counter is raised before the task starts, so a crash
                                        // during install is still counted on the next start.
                                        Integer lastCount1 = CheckSignageInstallReady();
                                        Log.d(TAG, "Last Count status is " + lastCount1 + 1);
                                        SetSignageInstallReady(lastCount1 + 1);
                                        Log.d(TAG, "App Downoad status is " + AppDownload);
                                        // The task waits for internet access, installs through
                                        // root and then either exits the process or launches
                                        // appPackage.
                                        InternetCheckandInstallApkTask installTask = new InternetCheckandInstallApkTask();
                                        installTask.execute(saveFolderPath);
                                    }
                                }
                            } else {
                                Log.d(TAG, "Version mismatch ");
                            }
                        }
                    }
                }
            }
            // Reached whenever no upgrade was started. A leftover non-zero counter is cleared so
            // failed attempts stop counting once a start runs normally.
            if (!AppInstallProgress) {
                AppInstallProgress = false;
                Log.d(TAG, "MainActivity checking CheckSignageInstallReady ");
                Integer lastCount1 = CheckSignageInstallReady();
                Log.d(TAG, "Count is " + lastCount);
                if (lastCount1 > 0) {
                    Log.d(TAG, "Resetting Instal Ready as zero ");
                    SetSignageInstallReady(0);
                }

                Log.d(TAG, "WakeUp Service started from Activity");
                Intent service = new Intent(MainActivity.this, WakeUpService.class);
                startService(service);
            } else {
                Log.d(TAG, "Going for software upgrade ");
            }
            // Set whether or not an upgrade was started, so later onCreate calls in this process
            // skip the upgrade check entirely.
            firsttimeStatus = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Got onDestroy got called ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "On Pause ");
        // Unregistering here pairs with the registration in onResume while AppDownload is 1.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        if (AppDownload == 1) {
            Log.d(TAG, "SPlash on Pause");
            unregisterReceiver(downloadReceiver);
        }

    }

    @Override
    public void onResume () {
        super.onResume();
        Log.d(TAG, "On Resume " + AppInstallProgress);
        // Registers downloadReceiver each time the activity resumes during the first download, so
        // completion is delivered while the activity is in front.
        if (AppDownload == 1) {
            Log.d(TAG, "SPlash on Resume");
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(downloadReceiver, intentFilter);
        }
        else {
            if (AppInstallProgress) {
                Log.d(TAG, "App Install Progress is " + AppInstallProgress );
            }
            else {
                // The result is only logged; onResume never launches the app itself.
                if (!GetInstalledAppList()) {
                    Log.d(TAG, "signageapp is not installed ");
                }
            }
        }
    }

    /**
     * super.onBackPressed runs first; while no download or install is in progress and appPackage
     * is installed, handleSignage then checks for updates or brings the app back to the front.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "On Back Pressed ");
        if (AppDownload == 1) {
            Log.d(TAG, "SPlash on Back");
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(downloadReceiver, intentFilter);
        }
        else {
            if (AppInstallProgress) {
                Log.d(TAG, "App Install Progress is " + AppInstallProgress );
            }
            else {
                if (!GetInstalledAppList())
                {
                    Log.d(TAG, "signageapp is not installed ");

                }
                else {
                    handleSignage();
                }
            }
        }
    }

    /**
     * Checks for an upgrade via CheckSignageUpdates first. Only when none is started does it
     * relaunch appPackage, and only if appPackage is not already in the foreground.
     */
    private void handleSignage() {
        Log.d(TAG, "Handle Signage ");
        if (!CheckSignageUpdates()) {
            AppInstallProgress = false;
            Log.d(TAG, "No Updating, checking the Activity and starting ");
            if (isInBackground()) {
                restoreApp();
            }
        }
        else {
            Log.d(TAG, "Upgrade is in progres");

        }
    }

    /**
     * Returns true whenever the foreground package differs from appPackage. On API 21 and later
     * the answer comes from usage stats; below that, from the top activity of the newest running
     * task.
     */
    private boolean isInBackground() {
        String pkg = appPackage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //If android version is lolipop or > then
            Log.d(TAG, "isInBackground above Lolipop release ");
            // GetForegroundTask returns "NULL" when no usage stats are found; that never equals
            // appPackage, so this case counts as background.
            String runningPackage = GetForegroundTask();
            runningPackage = runningPackage.trim();
            Log.d(TAG, "isInBackground Running Package is " +  runningPackage);
            if ((runningPackage.length() == pkg.length()) && pkg.equals(runningPackage)) {
                Log.d("Main Launcher", "Package running no need to start ");
                return false;
            }
            Log.d("Main Launcher","Package is in the background - starte");
            return true;
        }
        else {
            Log.d(TAG, "isInBackground below Lolipop release ");
            ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks(1) yields at most the most recent task; get(0) assumes the list is
            // not empty.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;

            Log.d("MainActivity", " Background Component Activity Package Name " + componentInfo.getPackageName());
            String runningPackage = componentInfo.getPackageName().trim();
            Log.d("Main Laucher", "Package is " + pkg + " Length is " + pkg.length());
            Log.d("Main Launcher", "Package is " + runningPackage + " Length is " + runningPackage.length());
            if ((runningPackage.length() == pkg.length()) && pkg.equals(runningPackage)) {
                Log.d("Main Launcher", "Package running no need to start ");
                return false;
            }
            Log.d("Main Launcher","Package is in the background - starte");
            return true;
        }
    }

    /**
     * Starts appPackage through its launch intent. Any exception from startActivity is printed and
     * otherwise ignored.
     */
    private void restoreApp() {
        String pkg = appPackage;
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        try {
            Log.d("Main Launcher","Restore Signage Project " + pkg);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if startActivity for the TV settings package did not throw.
     */
    private boolean StarttvSettingsApp() {
        String pkg = "com.android.tv.settings";
        boolean retVal = false;
        Log.d(TAG, "Initiate " + pkg);
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        try {
            Log.d("Main Launcher","Restore Signage Project " + pkg);
            startActivity(intent);
            retVal = true;
        } catch (Exception e) {
            e.printStackTrace();
            retVal = false;
        }
        return retVal;
    }

    /**
     * Like CheckSignageUpdates, but first returns false when an appPackage process is running, and
     * also applies the three-attempt limit. AppInstallProgress is set true on entry; in this
     * method only the missing-APK branch clears it.
     */
    private boolean CheckSignageUpdatesOld() {
        Log.d(TAG, "in CheckSignageUpdates ");
        AppInstallProgress  = true;
        if (CheckisPackageRunning()) {
            Log.d(TAG, "Package is already running dont go for Installation ");
            return false;
        }
        else {
            String filePath = Environment.getExternalStorageDirectory() + "/displayImages/" + SettingsfileName;
            Log.d(TAG, "file name is " + filePath);
            // Out of 3 time failure, we have to stop upgrading
            Integer lastCount = CheckSignageInstallReady();
            Log.d(TAG, "Last continous installation count " + lastCount);
            // At 3 or more unfinished attempts the counter is reset and no upgrade is tried,
            // matching the limit in onCreate.
            if (lastCount >= 3) {
                Log.d(TAG, "Last 2 times Upgrade was failure Resetting Instal Ready as zero ");
                SetSignageInstallReady(0);
                return false;
            } else {
                if (checkFileExists(filePath)) {
                    String retVal = readJSONFile(filePath);
                    if (retVal != null) {
                        try {
                            JSONObject jsonListObj = new JSONObject(retVal);
                            CurrVersionNum = jsonListObj.optString("currversion");
                            NewVersionNum = jsonListObj.optString("newversion");
                            firmwarePath = jsonListObj.optString("upgradepath");
                        } catch (Exception e) {
                            CurrVersionNum = null;
                        }
                        Log.d(TAG, "Curr Version is " + CurrVersionNum + " New Version " + NewVersionNum + " firwarepath " + firmwarePath);
                        Log.d(TAG, "Firmware version " + CurrVersionNum + " New version is " + NewVersionNum);
                        if (CurrVersionNum == null || NewVersionNum == null || firmwarePath == null) {
                            Log.d(TAG, "No mismatch on the version" + CurrVersionNum + " New Version " + NewVersionNum);
                        }
                        else {
                            if (NewVersionNum.equals(CurrVersionNum)) {
                                Log.d(TAG, "Both Versions same  " + NewVersionNum + " old " + CurrVersionNum);
                            } else {
                                Log.d(TAG, "There is Mismatch in the Version Number -- Going for upgrade ");
                                String fileName = firmwarePath.substring(firmwarePath.lastIndexOf("/") + 1);
                                String upgradeFilePath = Environment.getExternalStorageDirectory() + "/displayImages/" + fileName;
                                Log.d(TAG, "FileName is " + upgradeFilePath);
                                File fp = new File(upgradeFilePath);
                                if (!fp.exists()) {
                                    AppInstallProgress = false;
                                    Log.d(TAG, "File not there dont dont go for install  " + filePath);
                                    return false;
                                } else {
                                    saveFolderPath = upgradeFilePath;
                                    Log.d(TAG, " Going for showing Progress ");
                                    try {
                                        installprogress = new ProgressDialog(MainActivity.this);
                                        installprogress.setMessage("Signage New Update loading ...");
                                        installprogress.setCancelable(false);
                                        installprogress.show();
                                    } catch (Exception ex) {
                                        Log.d(TAG, "Got exception while showing progress bar ");
                                    }
                                    Integer lastCount1 = CheckSignageInstallReady();
                                    Log.d(TAG, "Last Count status is " + lastCount1 + "1");
                                    SetSignageInstallReady(lastCount1 + 1);
                                    Log.d(TAG, "App Downoad status is " + AppDownload);
                                    InternetCheckandInstallApkTask installTask = new InternetCheckandInstallApkTask();
                                    installTask.execute(saveFolderPath);
                                    // Returning true tells the caller an install task is running,
                                    // so it must not relaunch the app.
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "File not there going normally ");
                }
                return false;
            }
        }
    }


    /**
     * Returns true only when it has started InternetCheckandInstallApkTask for a local APK. Every
     * other case returns false, and handleSignage then goes on to relaunch appPackage. Unlike
     * onCreate, this method does not check the attempt limit.
     */
    private boolean CheckSignageUpdates() {
        Log.d(TAG, "in CheckSignageUpdates ");
        String filePath = Environment.getExternalStorageDirectory() + "/displayImages/" + SettingsfileName;
        Log.d(TAG, "file name is " + filePath);
        if (checkFileExists(filePath)) {
            String retVal = readJSONFile(filePath);
            if (retVal != null) {
                try {
                    JSONObject jsonListObj = new JSONObject(retVal);
                    // optString without a fallback returns an empty string for a missing key. The
                    // null test below is then reached only after a parse error; a missing key
                    // compares as "".
                    CurrVersionNum = jsonListObj.optString("currversion");
                    NewVersionNum = jsonListObj.optString("newversion");
                    firmwarePath = jsonListObj.optString("upgradepath");
                } catch (Exception e) {
                    CurrVersionNum = null;
                }
                Log.d(TAG, "Curr Version is " + CurrVersionNum + " New Version " + NewVersionNum + " firwarepath " + firmwarePath);
                Log.d(TAG, "Firmware version " + CurrVersionNum + " New version is " + NewVersionNum);
                if (CurrVersionNum == null || NewVersionNum == null || firmwarePath == null) {
                    Log.d(TAG, "No mismatch on the version" + CurrVersionNum + " New Version " + NewVersionNum);
                }
                else {
                    if (NewVersionNum.equals(CurrVersionNum)) {
                        Log.d(TAG, "Both Versions same  " + NewVersionNum + " old " + CurrVersionNum);
                    } else {
                        Log.d(TAG, "There is Mismatch in the Version Number -- Going for upgrade ");
                        // The APK file name is taken from upgradepath the same way as in onCreate
                        // and looked up under displayImages.
                        String fileName = firmwarePath.substring(firmwarePath.lastIndexOf("/") + 1);
                        String upgradeFilePath = Environment.getExternalStorageDirectory() + "/displayImages/" + fileName;
                        Log.d(TAG, "FileName is " + upgradeFilePath);
                        File fp = new File(upgradeFilePath);
                        if (!fp.exists()) {
                            AppInstallProgress = false;
                            Log.d(TAG, "File not there dont dont go for install  " + filePath);
                            return false;
                        } else {
                            // The local file path becomes the install source, and the dialog
                            // blocks the screen until the task ends.
                            saveFolderPath = upgradeFilePath;
                            Log.d(TAG, " Going for showing Progress ");
                            AppInstallProgress = true;
                            try {
                                installprogress = new ProgressDialog(MainActivity.this);
                                installprogress.setMessage("Signage App New Update in Progress ...");
                                installprogress.setCancelable(false);
                                installprogress.show();
                            } catch (Exception ex) {
                                Log.d(TAG, "Got exception while showing progress bar ");
                            }
                            // Raised before the task starts, so the three-attempt check in
                            // onCreate counts this attempt even if the process dies.
                            Integer lastCount1 = CheckSignageInstallReady();
                            Log.d(TAG, "Last Count status is " + lastCount1 + "1");
                            SetSignageInstallReady(lastCount1 + 1);
                            Log.d(TAG, "App Downoad status is " + AppDownload);
                            InternetCheckandInstallApkTask installTask = new InternetCheckandInstallApkTask();
                            installTask.execute(saveFolderPath);
                            return true;
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "File not there going normally ");
        }
        return false;
    }

    /**
     * Returns false both when the file is absent and when File.exists throws.
     */
    private boolean checkFileExists(String filename) {
        Log.d(TAG, "Check  File current " + filename );
        try {
            File f = new File(filename);
            if (f.exists()) {
                Log.d(TAG, " File is there " + filename);
                return true;
            }
        } catch (Exception e) {

        }
        Log.d(TAG, "File not there ");
        return false;
    }

    /**
     * Reads the install-attempt counter, returning 0 when it has never been written.
     */
    private int CheckSignageInstallReady () {
        int retVal = getSharedPreferences("Signage_APK", MODE_PRIVATE).getInt("Install_Status", 0);
        Log.d(TAG, "Splash: CheckSignageInstallReady : " + retVal);

        return retVal;

    }

    /**
     * Handles DownloadManager completion broadcasts. It looks up the stored downloadId and acts
     * only while AppDownload is 1. Success moves on to InstallTask with saveFolderPath; failure
     * resets the counter and restarts the launcher; any other status is ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            Log.d(TAG, "Testg" + AppDownload);
            Log.d(TAG, "Splash On Receive Broadcast Receiver " + CurrentAppDownloadStatus);
            Cursor cursor    = dManager.query(q);
            // moveToFirst is false when the id is unknown to DownloadManager, in which case
            // nothing happens apart from closing the cursor.
            if (cursor.moveToFirst() && AppDownload == 1) {
                int status  = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Log.d(TAG, "Downloading of App completed Response is " + status);
                if(status == DownloadManager.STATUS_SUCCESSFUL) {
                    // installprogress was created in onCreate before the download started;
                    // InstallTask later dismisses it.
                    installprogress.setMessage("Signage App Installation ... ");
                    installprogress.show();

                    Log.d(TAG, "Going for App Installation " + saveFolderPath);
                    new InstallTask().execute(saveFolderPath);

                }
                else if (status == DownloadManager.STATUS_FAILED) {
                    Log.d(TAG, "App DOwnloading failed  " + saveFolderPath);
                    installprogress.dismiss();
                    installprogress = null;
                    SetSignageInstallReady(0);
                    try {
                        // This sleep runs on the main thread and briefly blocks the UI before the
                        // relaunch.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    restartApp();
                }
            }
            cursor.close();
        }
    };

    /**
     * Starts the APK download for the missing app. Path is used when non-empty; otherwise a
     * built-in address is used. The file is saved under displayImages with the name taken from the
     * URL. Completion arrives at downloadReceiver, which uses the id stored in downloadId.
     */
    @SuppressLint({ "NewApi", "InlinedApi" })
    private void DownloadApp(String Version, String Path) {
        Log.d(TAG, "In DownoadAPp ");
        // This extra registration happens only when AppDownload is already 1 on entry. It listens
        // for media mount-state actions on file URIs with the same downloadReceiver.
        if (AppDownload == 1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addDataScheme("file");
            registerReceiver(downloadReceiver, filter);
        }

        AppDownload = 1;
        if (installprogress != null) {
            installprogress.setMessage("Signage App Downloading ...");
            installprogress.show();
        }
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
            }
        }, 800);
        dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        String firmwareUpgradeurlString ;
        // An empty Path, for example an upgradepath missing from the JSON, falls back to the
        // default address.
        if (Path.length() > 0) {
            firmwareUpgradeurlString = Path;
        }
        else {
            firmwareUpgradeurlString = "http://downloads.example/mobileapi/media/SignageApp.apk";
        }
        Log.d(TAG, "Firware upgrade URL Path is " + firmwareUpgradeurlString);
        if (!firmwareUpgradeurlString.equals("")) {
            try {
                String fileName = firmwareUpgradeurlString.substring(firmwareUpgradeurlString.lastIndexOf("/") + 1);
                Log.d(TAG, "Splash Download: " + firmwareUpgradeurlString + " fileName" + fileName);
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(firmwareUpgradeurlString));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDescription("Download " + fileName + " from " + firmwareUpgradeurlString);
                request.setTitle(fileName);
                // saveFolderPath is set here so that the receiver and InstallTask read the same
                // destination path.
                saveFolderPath = Environment.getExternalStorageDirectory()+ "/displayImages/" + fileName;

                File fp = new File(saveFolderPath);
                // A file left over from an earlier run is deleted, so the new download is written
                // at the exact path the install step will read.
                if (fp.exists()) {
                    fp.delete();
                }
                Log.d(TAG, " Folder Path " + saveFolderPath);
                request.setDestinationUri(Uri.parse("file://" + saveFolderPath));

                IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                registerReceiver(downloadReceiver, intentFilter);
                Log.d(TAG, "Currnt APp status " + CurrentAppDownloadStatus);
                // enqueue returns immediately. The id is stored so the receiver can match the
                // completion broadcast.
                downloadId = dManager.enqueue(request);
                Log.d(TAG, "Going for the Downloading ");
            } catch (Exception ee) {
                Log.d(TAG, "Exception while downloading ");
            }
        }
    }


    /**
     * Deletes the file only if it exists; the result of delete is not checked.
     */
    private void removeFile(String filename) {
        Log.d(TAG, "Remove File " + filename);
        File f = new File(filename);
        if (f.exists()) {
            Log.d(TAG, "Removing File " + filename);
            f.delete();
        }
    }

    /**
     * Returns the app-specific external files directory when external storage is mounted, and the
     * internal files directory otherwise.
     */
    private String getFolderPath(Context context, String filename) {
        String filePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(TAG, "Splash getFolderPath 2 " + context.getExternalFilesDir(null));
            File base =    context.getExternalFilesDir(null);
            filePath = base.getAbsolutePath();
            Log.d(TAG, "Splash getFolderPath 3 " + base.getAbsolutePath());
        }
        else {
            Log.d(TAG, "Splash getFolderPatha second " + context.getFilesDir());
            File base =  context.getFilesDir();
            filePath = base.getAbsolutePath();
        }
        Log.d(TAG, "File Path is " + filePath);
        return filePath ;
    }

    /**
     * Writes the three strings to the Mungu_Firmware_details preferences with commit, which writes
     * synchronously.
     */
    private void SaveFirmwareDetails(String ScreenID, String FirmwareVersion, String FirmwarePath) {
        Log.d("My Service", "Setting Screen ID " + ScreenID);
        Log.d("My Service", "Setting FirmwareVersion " + FirmwareVersion);
        Log.d("My Service", "Setting FirmwarePath " + FirmwarePath);
        SharedPreferences.Editor editor = getSharedPreferences("Mungu_Firmware_details", MODE_PRIVATE).edit();
        editor.putString("ScreenID", ScreenID);
        editor.putString("FirmwareVersion", FirmwareVersion);
        editor.putString("FirmwarePath", FirmwarePath);
        editor.commit();
    }

    /**
     * Unregisters downloadReceiver, which must be registered at this point, clears AppDownload and
     * relaunches this app's own launch intent. FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP
     * start it fresh after finish() closes this instance.
     */
    private void restartApp() {
        unregisterReceiver(downloadReceiver);
        AppDownload = 0;
        Log.d(TAG, "Restarting App ");
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(i);
    }

    /**
     * Runs reboot through su and waits for the command to end, then blocks the calling thread for
     * 10 s.
     */
    private void rebootdevice () {
        Log.d(TAG, "Rebooting the system ");
        try {
            Process proc = Runtime.getRuntime()
                    .exec(new String[]{"su","-c","reboot"});
            proc.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Log.d(TAG, "Going for Sleep");
            Thread.sleep(10000);
        } catch (Exception e) {
            Log.d(TAG, "Got Exception while showing settings ");

        }

    }

    /**
     * commit writes synchronously, so the counter is on disk before the install tasks call
     * System.exit right afterwards.
     */
    private void SetSignageInstallReady(int flag){
        Log.d(TAG, "Splash: SetSignageInstallReady " + flag);
        SharedPreferences.Editor editor = getSharedPreferences("Signage_APK", MODE_PRIVATE).edit();
        editor.putInt("Install_Status", flag);
        editor.commit();
    }

    /**
     * Stores the upgrade APK address in Signage_ApkPath so a later first download can reuse it.
     */
    private void SetSignageApkPath(String path){
        Log.d(TAG, "Splash: SetSignageApkPath download path is " + path);
        SharedPreferences.Editor editor = getSharedPreferences("Signage_ApkPath", MODE_PRIVATE).edit();
        editor.putString("Apk_Path", path);
        editor.commit();
    }

    /**
     * Returns the stored APK address, or the built-in default address when none has been saved.
     */
    private String getSignageApkPath(){
        Log.d(TAG, "Splash: getSignageApkPath download path");
        String retVal = getSharedPreferences("Signage_ApkPath", MODE_PRIVATE).getString("Apk_Path", "http://downloads.example/mobileapi/media/SignageApp.apk");
        Log.d(TAG, "Splash: getSignageApkPath : " + retVal);
        return retVal;
    }

    /**
     * Installs a local upgrade APK once the network is reachable. doInBackground returns "Ready"
     * only after a successful root install; onPostExecute either exits the process or falls back
     * to launching appPackage. Both outcomes reset the attempt counter.
     */
    private	class InternetCheckandInstallApkTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String installPath = params[0];
            Log.d(TAG, "Internet Check Task  - inBackgroud " + installPath);
            File fp = new File(installPath);
            if (fp.exists()) {
                Log.d(TAG, "Going for Sleep");
                Integer status = 0; /// By default no Internet
                // Polls at most six times, sleeping 5 s before each check. Each check can also
                // spend up to its connect and read timeouts, so the wait is about 30 s plus
                // network time.
                for (Integer i = 0; i < 6; i++) {
                    try {
                        Log.d(TAG, "Going for Sleep");
                        Thread.sleep(5000);
                        Log.d(TAG, "Got up from sleep ");
                        if (isConnected()) {
                            Log.d(TAG, "Internet is there returning Ready");
                            status = 1;
                            break;
                        }
                        else {
                            Log.d(TAG, "Internet not responding ");
                            Log.d(TAG, "Going to sleep ");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Got Timer Exception");
                    }
                    Log.d(TAG, "Coming out of Sleep");
                }
                Log.d(TAG, "Internet status is " + status);
                if (status != 0) {
                    Log.d(TAG, "Internet is there " + installPath);
                    File apkFile = new File(installPath);
                    if (apkFile.exists()) {
                        publishProgress("Installation Started ");
                        boolean installed;
                        // On API 21 and below, the package in startUnInstall is removed first and
                        // a plain pm install follows. Later releases use pm install -r, which
                        // replaces the existing app in place.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                            startUnInstall(); // Now going for unistall
                            Log.d(TAG, "Going for Installing Before Marshmallow");
                            installed = startInstall(installPath);
                        }
                        else {
                            Log.d(TAG, "Going for Installing AFter Marshmallow");
                            installed = startInstallWithReplace(installPath);
                        }
                        // A non-zero pm exit code gives "NotAvailable". onPostExecute then treats
                        // it like a missing network and starts the existing app.
                        if (!installed) {
                            Log.d(TAG, "Installation failed " + installPath);
                            return "NotAvailable";
                        }
                        publishProgress("Installation completed ");
                        return "Ready";
                    } else {
                        Log.d(TAG, "Install Path not exists " + installPath);
                        return "NotAvailable";
                    }
                }
                else {
                    Log.d(TAG, "Internet is not there coming out of installation ");
                    return "NotAvailable";
                }
            }
            else {
                Log.d(TAG, "install Path file not exists ");
                return "NotAvailable";
            }
        }

        /**
         * Runs on the main thread for each publishProgress call and shows the message as a long
         * toast.
         */
        protected void onProgressUpdate(String... message) {
            Toast.makeText(getBaseContext(), message[0], Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPostExecute(String result){
            if ((result != null) && result.equals("Ready")) {
                Log.d(TAG, "Installation is complete and restarting the App ");
                try {
                    if (installprogress != null) {
                        installprogress.setMessage("Signage App Update Successful  ");
                        installprogress.show();
                        installprogress.dismiss();
                        installprogress = null;
                    }
                }
                catch (Exception ex) {}
                SetSignageInstallReady(0);
                String filePath = Environment.getExternalStorageDirectory() + "/displayImages/" + SettingsfileName;
                removeFile(filePath);
                Log.d(TAG, "Going for rebooting ");
                try {
                    Thread.sleep(5000);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                AppDownload = 0;
                AppInstallProgress = false;
                // Ends the whole process, so no code after this runs and the launcher starts from
                // a fresh onCreate the next time it is launched.
                System.exit(0);
            }
            else {
                AppDownload = 0;
                Log.d(TAG, "No Internet - Starting normal Package ");
                AppInstallProgress = false;
                SetSignageInstallReady(0);
                if (installprogress != null) {
                    installprogress.dismiss();
                    installprogress = null;
                }
                PackageManager pm = getPackageManager();
                try {
                    // getPackageInfo throws NameNotFoundException when appPackage is absent; the
                    // catch then skips the launch, and WakeUpService is still started.
                    pm.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
                    Intent launchIntent = pm.getLaunchIntentForPackage(appPackage);
                    startActivity(launchIntent);
                } catch (PackageManager.NameNotFoundException e) {

                }
                Log.d(TAG, "Wakeup service started   onPostExecute ");
                startService(new Intent(MainActivity.this, WakeUpService.class));
            }
        }
    }

    /**
     * Installs the freshly downloaded APK after downloadReceiver reports success. It always
     * uninstalls the package in startUnInstall first and then runs a plain pm install.
     * onPostExecute runs whatever the install result, cleaning up and exiting the process.
     */
    private	class InstallTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String installapkpath = params[0];
            Log.d(TAG, "UnInstall & Install Task  - inBackgroud " + installapkpath);
            File apkFile = new File(installapkpath);
            if (apkFile.exists()) {
                publishProgress("Installation Started ");
                startUnInstall(); // Now going for unistall
                Log.d(TAG, "Going for Installing ");
                // The completion toast appears only when pm exits with 0; a failed install reaches
                // the same exit path below without it.
                if (startInstall(installapkpath)) {
                    publishProgress("Installation completed ");
                }
            } else {
                Log.d(TAG, "Installation failed - as no proper file " + installapkpath);
            }
            return null;
        }

        protected void onProgressUpdate(String... message) {
            Toast.makeText(getBaseContext(), message[0], Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPostExecute(String result){
            Log.d(TAG, "INstall task completed");
            // installprogress must be non-null here; it was created in onCreate and shown again by
            // the receiver before this task started.
            installprogress.dismiss();
            installprogress = null;
            SetSignageInstallReady(0);
            String filePath = Environment.getExternalStorageDirectory() + "/displayImages/" + SettingsfileName;
            // Deleting the upgrade JSON keeps the next start from treating a stale version
            // mismatch as a new upgrade.
            removeFile(filePath);
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            AppDownload = 0;
            System.exit(0);
        }
    }

    /**
     * Runs a listing command through su in the background, which blocks that worker thread for 10
     * s afterwards. Once it finishes, it stores the first-boot flag so onCreate does not start
     * this task on later launches.
     */
    private	class RequestRootPermissionTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            Log.d(TAG, "RequestRootPermissionTask");
            RequestRootPermissions();
            return null;
        }

        protected void onProgressUpdate(String message) {
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPostExecute(String result){
            Log.d(TAG, "First Time Boot Status is true ");
            // The flag is written whether or not su succeeded, because RequestRootPermissions
            // reports no result.
            SetFirstTimeReady(true);
        }
    }

    /**
     * Installs the APK through the root shell and returns true only when pm exits with 0.
     * Afterwards, whatever the result, the thread sleeps 15 s and the APK file is deleted. A
     * failed install therefore needs the file downloaded or copied again.
     */
    private boolean startInstall(String installPath) {
        boolean installed = false;
        Log.d(TAG, "Start Install " + installPath);
        try {
            Log.d(TAG, "APK Path is " + installPath);
            // The path is single-quoted so the root shell treats it as one literal argument
            String command = "pm install   '" + installPath.replace("'", "'\\''") + "'";
            Log.d(TAG, " install is " + command);
            Process proc = Runtime.getRuntime().exec
                    (new String[]{"su", "-c", command});
            try {
                installed = proc.waitFor() == 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.d(TAG, "Got exception ");
            e.printStackTrace();
        }
        try {
            Log.d(TAG, "Going for Sleep");
            Thread.sleep(15000);
        } catch (Exception e) {
            Log.d(TAG, "Got Exception while showing settings ");

        }
        removeFile(installPath);
        Log.d(TAG, "Completed installation");
        return installed;
    }

    /**
     * Same as startInstall but with pm install -r, which replaces an installed app and keeps its
     * data instead of requiring a prior uninstall.
     */
    private boolean startInstallWithReplace(String installPath) {
        boolean installed = false;
        Log.d(TAG, "Start Install " + installPath);
        try {
            Log.d(TAG, "APK Path is " + installPath);
            // The path is single-quoted so the root shell treats it as one literal argument
            String command = "pm install -r   '" + installPath.replace("'", "'\\''") + "'";
            Log.d(TAG, " install is " + command);
            Process proc = Runtime.getRuntime().exec
                    (new String[]{"su", "-c", command});
            try {
                installed = proc.waitFor() == 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.d(TAG, "Got exception ");
            e.printStackTrace();
        }
        try {
            Log.d(TAG, "Going for Sleep");
            Thread.sleep(15000);
        } catch (Exception e) {
            Log.d(TAG, "Got Exception while showing settings ");

        }
        removeFile(installPath);
        Log.d(TAG, "Completed installation");
        return installed;
    }

    /**
     * Uninstalls the fixed package in packageName, which is a different package from appPackage.
     * The exit code is not checked, and the thread then sleeps 10 s.
     */
    private void startUnInstall() {
        String packageName = "com.blynkdigitalsignage";
        Log.d(TAG, "Start UnInstall ");
        try {
            Log.d(TAG, "APK Path is " + saveFolderPath);
            String command = "pm uninstall " + packageName;
            Log.d(TAG, " uninstall is " + command);
            Process proc = Runtime.getRuntime().exec
                    (new String[]{"su", "-c", command});
            try {
                proc.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.d(TAG, "Got exception ");
            e.printStackTrace();
        }
        try {
            Log.d(TAG, "Going for Sleep");
            Thread.sleep(10000);
        } catch (Exception e) {
            Log.d(TAG, "Got Exception while showing settings ");

        }

        Log.d(TAG, "Completed Uninstallation");

    }

    /**
     * Reads the whole file in one buffer sized by available() and decodes it as UTF-8. Returns
     * null on any IOException, and callers treat null as "no upgrade config".
     */
    private String readJSONFile(String fileName) {
        String json = null;

        try {
            Log.d("ContactsAll", "in readJSONFile " + fileName);
            InputStream is = new FileInputStream(fileName);

            int size = is.available();
            Log.d("ContactsAll", "Size of the JSON is " + size);

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        Log.d("ContactsAll", "Coming out of readJSONFile ");

        return json;

    }

    /**
     * Requests a fixed public web address with 1.5 s connect and read timeouts. Returns true only
     * on HTTP 200; any other code or an exception counts as offline.
     */
    public boolean isConnected(){
        try
        {
            Log.d(TAG, "Before Open Connection ");
            HttpURLConnection urlc = (HttpURLConnection)(new URL("http://www.google.com")
                    .openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.setReadTimeout(1500);
            Log.d(TAG, "Before Ur connect ");
            urlc.connect();
            Log.d(TAG, "After connect ");
            int responseCode = urlc.getResponseCode();
            urlc.disconnect();
            if (responseCode == 200)
            {
                Log.d(TAG, "Got response for ");
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "isConnected Got Exception ");
            return false;
        }
        Log.d(TAG, "Failure ");
        return false;
    }

    /**
     * Deletes every file ending in .apk directly inside the given directory; subfolders and other
     * files are left alone, and a path that is not a directory is ignored.
     */
    private void RemoveUnsedFiles(String oldFilePath) {
        File dir = new File(oldFilePath);
        Log.d(TAG, "In RemoveUnsedFiles" + oldFilePath);
        if (dir.isDirectory())
        {
            String[] filesnames = dir.list();
            Log.d(TAG, "Number of files in directory " + filesnames.length);
            if (filesnames.length == 0) {
                Log.d(TAG, "The directory is empty");
            }
            else {
                Log.d(TAG, "Count of files " + filesnames.length);
                for (String aFile : filesnames) {
                    Log.d(TAG, "File on the devices is " + aFile);
                    if (aFile.endsWith(".apk")) {
                        Log.d(TAG, "Deleting file is " + oldFilePath + "/" +  aFile);
                        removeFile(oldFilePath + "/" +  aFile);
                    }
                    else {
                        Log.d(TAG, "File not ending with apk" + aFile);
                    }
                }
            }

        }

    }

    /**
     * Returns true when any running process name equals appPackage exactly.
     */
    private boolean CheckisPackageRunning() {
        String pkg = appPackage;
        ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();

        for ( ActivityManager.RunningAppProcessInfo app : appList ) {

            Log.d(TAG, "Process names " +  app.processName );
            if (pkg.equals(app.processName)) {
                Log.d("Main Launcher", "Package is running ");
                return true;
            }
        }
        Log.d("Main Launcher", "Package is not running ");
        return false;
    }

    /**
     * Walks the top activity of every running task and returns true when one belongs to
     * appPackage.
     */
    private boolean CheckisPackageRunningOld() {
        String pkg = appPackage;
        ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > runningtaskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        for (int index = 0; index < runningtaskInfo.size(); index++) {
            ComponentName componentInfo = runningtaskInfo.get(index).topActivity;

            String runningPackage = componentInfo.getPackageName().trim();
            Log.d("MainActivity", " Background Component Activity Package Name " + componentInfo.getPackageName());

            Log.d("Main Laucher", "Package is " + pkg + " Length is " + pkg.length());
            Log.d("Main Launcher", "Package is " + runningPackage + " Length is " + runningPackage.length());
            if (pkg.equals(runningPackage)) {
                Log.d("Main Launcher", "Package is running ");
                return true;
            }
        }
        Log.d("Main Launcher", "Package is not running ");
        return false;

    }

    /**
     * Counts appPackage as installed only if it has an activity matching ACTION_MAIN with
     * CATEGORY_LAUNCHER. The loop keeps scanning after a match, but the result stays true once
     * set.
     */
    private boolean GetInstalledAppList () {
        String pkg = appPackage;
        boolean status = false;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allApps = getPackageManager().queryIntentActivities(mainIntent, 0);
        Log.d(TAG, "GetInstalledAppList ");
        for(ResolveInfo ri : allApps) {
            String strPackageName = ri.activityInfo.applicationInfo.packageName;

            if (strPackageName.equals(pkg)) {
                Log.d(TAG, " There is matching package and it is installed " + pkg);
                status = true;
            }

        }

        return status;
    }

    /**
     * Returns the package used most recently according to usage stats, or "NULL" when there are no
     * entries. Below API 21 it returns the name of the first running process instead.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private String GetForegroundTask() {
        String currentApp = "NULL";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // The window is the last 1,000,000 ms, which is 1,000 s, or about 16 minutes 40
            // seconds, before now.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000000, time);
            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    // Keyed by last-used time, so the TreeMap's last key is the latest use. If two
                    // entries share a time, the later one in the list replaces the earlier.
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            List< ActivityManager.RunningAppProcessInfo > tasks = am.getRunningAppProcesses();
            currentApp =  tasks.get(0).processName;
        }

        Log.e(TAG, "Current App in foreground is: " + currentApp);
        return currentApp;
    }


    /**
     * Runs a directory listing through su and waits for it to end, then sleeps 10 s. Its only
     * visible effect is that su has been invoked once.
     */
    private void RequestRootPermissions() {
        Log.d(TAG, "RequestRootPermissions");
        try {
            String command = "ls -l   ";

            Log.d(TAG, " install is " + command);
            Process proc = Runtime.getRuntime().exec
                    (new String[]{"su", "-c", command});
            try {
                proc.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.d(TAG, "Got exception ");
            e.printStackTrace();
        }
        Log.d(TAG, "Going for rebooting ");
        try {
            Thread.sleep(10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void SetFirstTimeReady(boolean flag){
        Log.d(TAG, "Splash: SetFirstTimeReady " + flag);
        SharedPreferences.Editor editor = getSharedPreferences("Signage_APK_FIRST_BOOT", MODE_PRIVATE).edit();
        editor.putBoolean("Boot_Status", flag);
        editor.commit();
    }

    /**
     * Returns false until RequestRootPermissionTask has completed once.
     */
    private boolean GetFirstTimeReady() {
        Log.d(TAG, "Splash: GetFirstTimeReady ");
        boolean  retVal  = getSharedPreferences("Signage_APK_FIRST_BOOT", MODE_PRIVATE).getBoolean("Boot_Status", false);

        return retVal;
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, final Intent data) {
        // Every result, whatever its request or result code, switches WakeUpService into active
        // mode.
        Log.d(TAG, "Got onActivityResult ");

        WakeUpService.SignageActiveMode = true;
    }

    /**
     * Schedules a one-shot job. After 5 s it posts to the UI thread to switch WakeUpService into
     * active mode and set the kiosk flags, then cancels the timer, so the 30 s period never fires
     * a second time.
     */
    private void ProgressBarShow() {

        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    Log.d("MainActivity", "Timer expired ");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MainActivity", "Running ");
                            WakeUpService.SignageActiveMode = true;
                            Log.d("MainActivity", "Setting done");
                            kioskLoad = 1;
                            kioskStarted = 1;
                        }
                    });
                    timer.cancel();
                }
            }, 5000, 30000);

        }


    }

    /**
     * Writes this launcher's versionName to signagelauncherversion.txt at the external storage
     * root, but only when it differs from what getLauncherVersion reads back. Write errors are
     * silently ignored.
     */
    private void SaveLauncherVersion() {

        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String currVersion = getLauncherVersion();
        if ((currVersion != null) && (currVersion.equals(version))) {
            Log.d(TAG, "Both Versions are same ");
        }
        else {
            try {
                Log.d(TAG, "Launcher Version is " + version);
                File myFile = new File(Environment.getExternalStorageDirectory() + File.separator + "signagelauncherversion.txt");
                myFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(myFile);
                OutputStreamWriter myOutWriter =
                        new OutputStreamWriter(fOut);
                myOutWriter.append(version);
                myOutWriter.close();

                fOut.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Reads every line of the version file, joining them with newlines and trimming the result.
     * Returns null when the file cannot be read.
     */
    private String getLauncherVersion() {
        String verVal = null;
        try {
            File myFile = new File(Environment.getExternalStorageDirectory() + File.separator + "signagelauncherversion.txt");
            FileInputStream fIn = new FileInputStream(myFile);
            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));
            String aDataRow = "";
            String aBuffer = "";
            while ((aDataRow = myReader.readLine()) != null) {
                aBuffer += aDataRow + "\n";
            }
            verVal = aBuffer.trim();
            Log.d(TAG, "Reading Launcher Version from sdfile is " + verVal);
            myReader.close();
        }
        catch (Exception ex) {
            Log.d(TAG, "Got exception while reading Launcher version file");
        }
        return verVal;

    }

    /**
     * Waits for internet access and then starts the first download of the missing app. The APK
     * address comes from the upgrade JSON when it parses, else from the stored address or the
     * default.
     */
    private	class ApkDownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            Log.d(TAG, "For App Update: Internet Check Task  - inBackgroud ");
            Log.d(TAG, "Internet Verification task Task  - inBackgroud ");
            Integer status = 0; /// By default no Internet
            // Checks every 5 s with no effective limit: Integer.MAX_VALUE tries of 5 s each would
            // take about 340 years. The task therefore ends only once isConnected succeeds.
            for (Integer i = 0; i < Integer.MAX_VALUE; i++) {
                try {
                    Log.d(TAG, "Going for Sleep");
                    Thread.sleep(5000);
                    Log.d(TAG, "Got up from sleep ");
                    Log.d(TAG, "Check is Connected  ");
                    if (isConnected()) {
                        Log.d(TAG, "Internet is there returning Ready");
                        status = 1;
                        break;
                    }
                    else {
                        Log.d(TAG, "Internet not responding ");
                        Log.d(TAG, "Going to sleep ");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Got Timer Exception");
                }
                Log.d(TAG, "Coming out of Sleep");
            }
            Log.d(TAG, "Came out of the loop" + status);
            if (status == 1) {
                return "Ready";
            }
            else {
                return "notavailable";
            }
        }


        protected void onProgressUpdate(String message) {

        }

        @Override
        protected void onPostExecute(String result){
            // With "Ready", the address choice below decides where DownloadApp fetches the APK
            // from.
            if ((result != null) && (result.equals("Ready"))) {
                Log.d(TAG, "Internet is Available");
                String filePath = Environment.getExternalStorageDirectory() + "/displayImages/" + SettingsfileName;
                if (checkFileExists(filePath)) {
                    Log.d(TAG, "Software Upgrade Config File exists " + filePath);
                    String retVal = readJSONFile(filePath);
                    if (retVal != null) {
                        try {
                            JSONObject jsonListObj = new JSONObject(retVal);
                            CurrVersionNum = jsonListObj.optString("currversion");
                            NewVersionNum = jsonListObj.optString("newversion");
                            firmwarePath = jsonListObj.optString("upgradepath");
                        }
                        catch (Exception ex) {
                            CurrVersionNum = null;
                        }
                        Log.d(TAG, "Curr Version is " + CurrVersionNum + " New Version " + NewVersionNum + " firwarepath " + firmwarePath);
                    }
                    Log.d(TAG, "Go for download " + NewVersionNum + "  FirmwarePath " + firmwarePath);
                    // CurrVersionNum is non-null only when the JSON parsed. upgradepath is then
                    // used and stored even if empty, and an empty path makes DownloadApp fall back
                    // to its default address.
                    if (CurrVersionNum != null) {
                        SetSignageApkPath(firmwarePath);
                        DownloadApp(NewVersionNum, firmwarePath);
                    } else {
                        // Without a usable config, the address saved by an earlier upgrade is
                        // used, or the default when none was saved. The version argument is a
                        // fixed string here.
                        String path = getSignageApkPath();
                        Log.d(TAG, "Download Path is " + path);
                        if ((path != null) && (path.length() != 0)) {
                            DownloadApp("1.10", path);
                        }
                        else {
                            DownloadApp("1.10", "http://downloads.example/mobileapi/media/SignageApp.apk");
                        }
                    }
                }
                else {
                    Log.d(TAG, "Upgrade file not exists ");
                    String path = getSignageApkPath();
                    Log.d(TAG, "Download Path is " + path);
                    if ((path != null) && (path.length() != 0)) {
                        DownloadApp("1.10", path);
                    }
                    else {
                        DownloadApp("1.10", "http://downloads.example/mobileapi/media/SignageApp.apk");
                    }

                }

            }
            else {
                // Nothing else runs here: no download starts and the progress dialog created in
                // onCreate stays up.
                Log.d(TAG, "Internet is not available wont be continuing");
            }
        }
    }

}
