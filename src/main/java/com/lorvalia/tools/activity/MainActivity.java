/*
 * Runs the main update-check screen. onCreate finishes any open FindNewViewsion, Install or
 * Setting screen and loads the build version and saved counters into AppConfig. If a patch URL is
 * saved and /sdcard/ota.zip exists, it then jumps straight to Install or FindNewViewsion. Pressing
 * check-update tests for an active network and calls startDetection, which hands messageHandler to
 * a FotaConnect. The replies come back as message codes that decide between a toast,
 * FindNewViewsion, a data-consent dialog or another detection run. The "checkedState" preferences
 * are shared with Install and hold the patch details, counters and consent flags.
 */
package com.lorvalia.tools.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalia.tools.R;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    private TextView okView;   //TextView 确定
    private TextView checkUpdateView;   //TextView 检测更新
    private TextView currentVersionView;   //TextView 当前版本
    private ImageView arrowLeftIcon;   //ImageView 左箭头
    private ImageView settingsIcon;   //ImageView 设置
    private LinearLayout leftLayout;   //ImagelinearLayout 返回
    /**
     * Built anew each time the no-network tip is shown; the tv_ok click dismisses whichever tip
     * dialog was built last.
     */
    private Dialog tipDialog;    //提示对话框

    private String nowVersion;
    private String patchUrl;
    /**
     * Created and released inside judgeOtaPackage only when a patch URL is saved.
     */
    private InfoDao checker;
    private ProgressDialog progressDialog;
    /**
     * Both are set by getSoftVersion from the build time properties and feed the suffix of
     * AppConfig.softVersion.
     */
    private Date buildDate;
    private String formattedBuildDate;
    public AlertDialog dataDialog;
    private SharedPreferences preferences;
    /**
     * Set first thing in onCreate, and used by showAcceptDataDialog as the dialog context;
     * onDestroy clears it only when it still points at this object, so an older screen's destroy
     * cannot unset a newer one.
     */
    public static MainActivity instance;   //主界面
    private boolean settingsOpened = false;

    private static void logMain (String message) {
        AppConfig.log ("MainActivity", message);
    }

    /**
     * Receives the results that FotaConnect posts after startDetection. Every branch first
     * dismisses the progress dialog that startDetection showed, so no reply code leaves the
     * spinner on screen. Returning true marks each message as handled.
     */
    private Handler messageHandler = new Handler (new Handler.Callback () {
        @Override
        public boolean handleMessage (Message msg) {
            switch (msg.what) {
                case 0x110:
                    progressDialog.dismiss ();
                    String findNo = getResources ().getString (R.string.detectedNoNewVersion);
                    Toast.makeText (MainActivity.this, findNo, Toast.LENGTH_SHORT).show ();
                    logMain ("-digi-MainActivity-showProgreassDialog-没有新版本-0x110-");
                    break;
                // Opens FindNewViewsion and finishes this screen, so back does not return here.
                case 0x111:
                    progressDialog.dismiss ();
                    // 转向发现新版本界面
                    Intent intent = new Intent ();
                    intent.setClass (MainActivity.this, FindNewViewsion.class);
                    MainActivity.this.startActivity (intent);
                    MainActivity.this.finish ();
                    logMain ("-digi-MainActivity-showProgreassDialog-发现新版本-0x111-");
                    break;
                // Shows the consent dialog, whose yes button calls startDetection again.
                case 0x120:
                    progressDialog.dismiss ();
                    showAcceptDataDialog ();
                    break;
                case 0x126: {
                    progressDialog.dismiss ();
                    String serverError = getResources ().getString (R.string.serverError);
                    Toast.makeText (MainActivity.this, serverError, Toast.LENGTH_SHORT).show ();
                    break;
                }
                // Marks AppConfig.ready before starting detection again, so the next run goes
                // ahead with that flag set.
                case 0x150:
                    progressDialog.dismiss ();
                    AppConfig.ready = true;
                    startDetection ();
                    break;
                default:
                    progressDialog.dismiss ();
                    break;
            }

            return true;
        }
    });

    /**
     * The version label combines the nowVersion text and AppConfig.softVersion on two lines, so
     * refreshVersion must run before this, as onCreate does.
     */
    private void bindViews () {
        checkUpdateView = findViewById (R.id.checkUpdate);
        arrowLeftIcon = findViewById (R.id.iv_arrowLeft);
        settingsIcon = findViewById (R.id.iv_set);
        leftLayout = findViewById (R.id.ll_left);

        settingsIcon.setOnClickListener (this);
        leftLayout.setOnClickListener (this);
        checkUpdateView.setOnClickListener (this);
        currentVersionView = findViewById (R.id.current_version);
        nowVersion = getResources ().getString (R.string.nowVersion);
        currentVersionView.setText (nowVersion + "\n" + AppConfig.softVersion);
    }

    // 立即检测
    private void startDetection () {
        // Relies on progressDialog having been built in onCreate. It resets AppConfig.projectId to
        // 1, shows the spinner and sends the device info, and the reply then arrives at
        // messageHandler. Any Throwable here is caught and ignored.
        try {
            logMain ("-digi-GetProjectId-start=");
            AppConfig.projectId = 1;
            progressDialog.show ();
            FotaConnect fotaConnect = new FotaConnect ();
            fotaConnect.initialize (MainActivity.this, messageHandler);
            fotaConnect.sendDeviceInfo ();
        } catch (Throwable thr) {
        }
    }

    /**
     * Acts only when patch_url is saved and /sdcard/ota.zip exists. While
     * FotaApplication.downloadInProgress is set it opens FindNewViewsion. Otherwise it opens
     * Install when InfoDao reports saved info for the URL, and FindNewViewsion when it does not.
     * In each branch this screen is finished.
     */
    private void judgeOtaPackage () {
        logMain ("-digi-JudgeOTAPackage-");
        patchUrl = preferences.getString ("patch_url", null);
        logMain ("-digi-patchURL-" + patchUrl);
        if (!TextUtils.isEmpty (patchUrl)) {
            checker = new InfoDao (MainActivity.this);
            checker.isHasInfos (patchUrl);
            File localFile = new File ("/sdcard/ota.zip");

            if (FotaApplication.downloadInProgress) {
                if (localFile.exists ()) {
                    Intent intent = new Intent (MainActivity.this, FindNewViewsion.class);
                    finish ();
                    startActivity (intent);
                }
            } else {
                if (checker.isHasInfos (patchUrl)) {
                    if (localFile.exists ()) {
                        // 转向升级界面
                        Intent intent = new Intent ();
                        intent.setClass (MainActivity.this, Install.class);
                        MainActivity.this.startActivity (intent);
                        finish ();
                    }
                } else {
                    if (localFile.exists ()) {
                        Intent intent = new Intent (MainActivity.this, FindNewViewsion.class);
                        finish ();
                        startActivity (intent);
                    }
                }
            }
            // Runs on every path where a URL was found, after any screen switch has been
            // requested.
            checker.release ();
        }

    }

    // 获取软件版本，系统时间等
    public void refreshVersion () {
        logMain ("-digi-MainActivity-getVersion-Start-");
        getSoftVersion ();
        loadState ();
        AppUtils.getProjectId (MainActivity.this);
        AppUtils.getPhoneId (MainActivity.this);
    }

    // 获取软件版本号

    public String getSoftVersion () {
        logMain ("-digi-MainActivity-GetSoftVersion-Start-");
        // The version is the display id with all spaces removed, a dot, and the build time in
        // angle brackets. For example, "ABC 1.0" becomes "ABC1.0.<yyyyMMdd_HHmm>", with the time
        // formatted in the Asia/Shanghai zone.
        AppConfig.softVersion = SystemProperties.get ("ro.build.display.id", "");
        AppConfig.softVersion = AppConfig.softVersion.replaceAll (" ", "");
        AppConfig.softVersion = AppConfig.softVersion + ".";

        // ro.build.date.utc is read as seconds, and multiplying by 1000 gives the milliseconds
        // Date expects.
        buildDate = new Date (Long.parseLong (SystemProperties.get ("ro.build.date.utc", "")) * 1000);

        SimpleDateFormat buildVersionFormat = new SimpleDateFormat ("yyyyMMdd_HHmm", Locale.US);
        buildVersionFormat.setTimeZone (TimeZone.getTimeZone ("Asia/Shanghai"));

        formattedBuildDate = buildVersionFormat.format (buildDate);
        formattedBuildDate = "<" + formattedBuildDate;
        formattedBuildDate = formattedBuildDate + ">";

        AppConfig.softVersion = AppConfig.softVersion + formattedBuildDate;

        logMain ("-digi-MainActivity-GetSoftVersion-FoUtility.softversion=" + AppConfig.softVersion);
        return AppConfig.softVersion;
    }

    /**
     * Copies the saved counters and the patch type into AppConfig and fixes platform at 1 and mode
     * at 0. count_start defaults to 1 and is incremented before saving, so the first run stores 2
     * and the next stores 3.
     */
    public void loadState () {
        AppConfig.stateDevice = preferences.getInt ("state_device", 0);
        AppConfig.appId = preferences.getInt ("app_id", 0);
        AppConfig.platform = 1;
        AppConfig.mode = 0;

        AppConfig.countSucc = preferences.getInt ("count_succ", 0);
        AppConfig.countSent = preferences.getInt ("count_sent", 0);
        AppConfig.countStart = preferences.getInt ("count_start", 1);
        AppConfig.countStart++;

        FotaApplication.buildType = preferences.getInt ("patch_type", 1);

        SharedPreferences.Editor editor = preferences.edit ();

        String otaString = preferences.getString ("ota_update", null);
        logMain ("ota_updae " + otaString);
        // When ota_update holds JSON with a softversion, AppUtils.saveReport gets code 20 if the
        // running version differs and 21 if it matches. The key is then removed, so each saved
        // entry is reported once. If the JSON fails to parse, the key stays for the next start.
        if (otaString != null) {
            try {
                JSONObject ota = new JSONObject (otaString);
                if (!ota.isNull ("softversion")) {
                    String version = ota.getString ("softversion");
                    logMain ("softversion " + version);
                    if (!AppConfig.softVersion.equals (version)) {
                        logMain ("softversion 1111" + version);
                        AppUtils.saveReport (this, 0, 20);
                    } else {
                        AppUtils.saveReport (this, 0, 21);
                    }
                    editor.remove ("ota_update");
                }
            } catch (JSONException e) {
                e.printStackTrace ();
            }
        }
        editor.putInt ("count_start", AppConfig.countStart);
        // A single commit writes both the ota_update removal and the new start count.
        editor.commit ();
    }

    /**
     * Marks acceptDataDialog true before the dialog opens, and either button clears it again. No
     * stores acceptData false and shows the no-new-version toast; yes stores acceptData true and
     * calls startDetection. The dialog can't be cancelled by back or an outside touch, so one of
     * the two buttons must be pressed.
     */
    public void showAcceptDataDialog () {
        try {
            SharedPreferences.Editor editor = preferences.edit ();
            editor.putBoolean ("acceptDataDialog", true);
            editor.commit ();
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder (MainActivity.instance);

            View view = LayoutInflater.from (MainActivity.instance).inflate (R.layout.accept_datadialog, null);
            Button bt_no = view.findViewById (R.id.bt_no);
            Button bt_yes = view.findViewById (R.id.bt_yes);
            dataDialog = builder.create ();
            dataDialog.setCancelable (false);
            dataDialog.setCanceledOnTouchOutside (false);
            dataDialog.show ();
            dataDialog.getWindow ().setContentView (view);
            //重要提醒，部分dialog需要如下的语句，否则不能是否点击事件
            bt_no.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    SharedPreferences.Editor editor = preferences.edit ();
                    editor.putBoolean ("acceptData", false);
                    editor.putBoolean ("acceptDataDialog", false);
                    editor.commit ();
                    dataDialog.dismiss ();
                    String findNo = getResources ().getString (R.string.detectedNoNewVersion);
                    Toast.makeText (MainActivity.this, findNo, Toast.LENGTH_SHORT).show ();

                }
            });
            bt_yes.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    SharedPreferences.Editor editor = preferences.edit ();
                    editor.putBoolean ("acceptData", true);
                    editor.putBoolean ("acceptDataDialog", false);
                    editor.commit ();
                    dataDialog.dismiss ();

                    startDetection ();
                }
            });

        } catch (Throwable error) {
            logMain ("-digi-acceptDataDialog-Throwable=" + error);
        }


    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        instance = this;
        logMain ("onCreate -------");
        // verifyDisabled becomes true only when FotaApplication.downloader exists and reports it
        // is downloading; AppConfig.checked is reset here, which Install reads when it builds its
        // package view.
        FotaApplication.verifyDisabled = false;
        AppConfig.checked = false;
        if (null != FotaApplication.downloader) {
            if (FotaApplication.downloader.isDownloading ()) {
                FotaApplication.verifyDisabled = true;
            }
        }
        // The other screens are finished before super.onCreate, so at most this screen remains
        // from that group.
        if (FindNewViewsion.instance != null) {
            FindNewViewsion.instance.finish ();
        }
        if (Install.instance != null) {
            Install.instance.finish ();
        }
        if (Setting.instance != null) {
            Setting.instance.finish ();
        }
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_main);
        // Order matters here. refreshVersion fills AppConfig before bindViews shows the version,
        // and judgeOtaPackage may finish this screen and start another while the rest still runs.
        // progressDialog is built last, before any click can call startDetection.
        try {
            preferences = getSharedPreferences ("checkedState", Context.MODE_PRIVATE);
            refreshVersion ();
            judgeOtaPackage ();

            bindViews ();
            logMain ("digi-MainActivity-showProgreassDialog-Start");
            progressDialog = new ProgressDialog (MainActivity.this);
            progressDialog.setMessage (MainActivity.this.getResources ()
                    .getString (R.string.detecting1));
        } catch (Throwable thr) {
        }

    }

    // 关闭程序时
    @Override
    protected void onDestroy () {
        super.onDestroy ();
        progressDialog.dismiss ();
        // The comparison keeps a newer MainActivity's handle intact when an older instance is
        // destroyed later.
        if (instance == this) {
            instance = null;
        }
        logMain ("onDestroy------------");
    }

    @Override
    protected void onStart () {
        super.onStart ();
        logMain ("onstart------------");
    }

    /*
     * 各项功能 的点击事件响应
     */
    @Override
    public void onClick (View view) {
        Intent intent;

        switch (view.getId ()) {
            // This id belongs to the tip dialog's OK button, whose listener is set when the
            // no-network tip is built below.
            case R.id.tv_ok:   //提示对话框的确定按钮
                tipDialog.dismiss ();
                break;

            case R.id.checkUpdate:
                try {
                    logMain ("-digi-MainActivity-onClick-checkUpdate-start-");
                    // 判断网络连接
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo ();
                    // A null network info or one that is not available shows the tipnet dialog in
                    // the MyDialog style instead of starting detection.
                    if (activeNetInfo == null || !activeNetInfo.isAvailable ()) {//无网，提示窗口
                        logMain ("-digi-MainActivity-onClick-checkUpdate-wifiOnly03-未联网-");
                        View viewTipNet = View.inflate (MainActivity.this, R.layout.tipnet,
                                null);

                        okView = viewTipNet.findViewById (R.id.tv_ok);
                        tipDialog = new Dialog (MainActivity.this, R.style.MyDialog);
                        tipDialog.setContentView (viewTipNet);
                        tipDialog.show ();
                        okView.setOnClickListener (this);
                    } else {
                        startDetection ();

                    }

                } catch (Throwable thr) {
                }
                break;

            case R.id.iv_set: // 转向设置界面
                try {
                    settingsOpened = true;
                    intent = new Intent ();
                    intent.setClass (MainActivity.this, Setting.class);
                    MainActivity.this.startActivity (intent);
                } catch (Throwable thr) {
                }
                break;


            case R.id.ll_left:
                logMain ("-digi-MainActivity-点击返回-");
                MainActivity.this.finish ();
                break;


            default:
                break;
        }
    }
}
