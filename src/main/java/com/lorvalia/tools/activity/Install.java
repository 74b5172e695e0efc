/*
 * Shows the details of a downloaded update, read from the "checkedState" preferences, and lets the
 * user start installing it. onCreate first closes any open FindNewViewsion, Setting or older
 * Install screen and stores itself in the static instance. It then binds the views and fills them
 * from the patch_* preference keys. Clicking install-now checks the battery charge and, at 30% or
 * more, opens a dialog holding an InstallPackage view pointed at /sdcard/ota.zip. Install-later
 * and the left layout close the screen, the settings icon opens Setting, and onDestroy clears
 * instance.
 */
package com.lorvalia.tools.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalia.tools.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @ 介绍            : 升级界面
 */
public class Install extends Activity implements OnClickListener {


    private ImageView settingIcon;
    private TextView installNowView;
    private TextView installLaterView;

    private TextView versionIdView;
    private TextView versionSizeView;
    private TextView updateDateView;
    private TextView installTipView;
    private TextView downloadingView;
    private LinearLayout leftLayout;
    private ListView contentList;
    private SharedPreferences preferences;
    /**
     * Filled only by fillInformation from the preferences; patchSize is read as a number that is
     * divided by 1024 to build patchSizeText for the size label.
     */
    private String patchVersion;
    private String patchDate;
    private int patchSize;
    private String patchIntro;
    private String patchSizeText;

    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy; MainActivity and
     * a newer Install use it to finish this screen.
     */
    public static Install instance;

    private static void logInstall (String info) {
        AppConfig.log ("install", info);
    }

    /**
     * Must run after setContentView, because every lookup searches the install layout; all four
     * clickable views are routed to this activity's onClick.
     */
    private void bindViews () {
        installNowView = findViewById (R.id.tv_installNow);
        installLaterView = findViewById (R.id.tv_installlater);
        settingIcon = findViewById (R.id.iv_set3);
        leftLayout = findViewById (R.id.ll_left);
        versionIdView = findViewById (R.id.tv_versionID);
        versionSizeView = findViewById (R.id.versionSize);
        updateDateView = findViewById (R.id.updateDate);
        downloadingView = findViewById (R.id.tv_downloading);
        installTipView = findViewById (R.id.tv_installTip);
        leftLayout = findViewById (R.id.ll_left);
        contentList = findViewById (R.id.lv_content);

        installNowView.setOnClickListener (this);
        installLaterView.setOnClickListener (this);
        settingIcon.setOnClickListener (this);
        leftLayout.setOnClickListener (this);
    }

    /**
     * Reads patch_version, patch_date, patch_size and patch_intro, writes the three header labels
     * and lists the intro lines in contentList. Missing keys give empty strings and a size of 0,
     * so the size label then reads "0.00MB".
     */
    private void fillInformation () {
        logInstall ("-digi-Install-FillInformation-start-");
        patchVersion = preferences.getString ("patch_version", "");
        patchDate = preferences.getString ("patch_date", "");
        patchSize = preferences.getInt ("patch_size", 0);
        patchIntro = preferences.getString ("patch_intro", "");
        DecimalFormat df = new DecimalFormat ("0.00");//格式化小数

        // The float cast keeps the fraction: patch_size 1536 gives 1.5 and is shown as "1.50MB",
        // where integer division would give 1.
        patchSizeText = df.format ((float) patchSize / 1024);//返回的是String类型的

        String versionIDT = getResources ().getString (R.string.versionID);
        String versionSizeT = getResources ().getString (R.string.versonSize);
        String versionDateT = getResources ().getString (R.string.versionDate);
        versionIdView.setText (versionIDT + "：" + patchVersion);
        versionSizeView.setText (versionSizeT + "：" + patchSizeText + "MB");
        updateDateView.setText (versionDateT + "：" + patchDate);

        List<String> value = new ArrayList<String> ();
        List<String> title = new ArrayList<String> ();
        List<String> sub = new ArrayList<String> ();
        List<String> sub_value = new ArrayList<String> ();
        // The intro is split on newlines, and lines that are blank after trimming are dropped.
        // Kept lines are added untrimmed, so their leading spaces are shown. For example, "Fix A\n
        // \nFix B" gives two rows, and the empty default gives none.
        if (patchIntro != null) {
            String patchIntros[] = patchIntro.split ("\n");
            for (int i = 0; i < patchIntros.length; i++) {
                String truncated = patchIntros[i].trim ();

                if (!TextUtils.isEmpty (truncated)) {
                    if (truncated != null && !"".equals (truncated) && truncated.length () > 0) {
                        value.add (patchIntros[i]);
                    }
                }
            }
        }

        StringListAdapter adapter = new StringListAdapter (value, this);
        contentList.setAdapter (adapter);
        logInstall ("-digi-Install-FillInformation-end-");
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
     * battery intent without subscribing to updates; level divided by scale gives a fraction, for
     * example 45 of 100 gives 0.45.
     */
    public float getBatteryLevel () {
        Intent batteryIntent = registerReceiver (null,
                new IntentFilter (Intent.ACTION_BATTERY_CHANGED));
        float level = (float) batteryIntent.getIntExtra (
                BatteryManager.EXTRA_LEVEL, -1) / batteryIntent.getIntExtra (
                BatteryManager.EXTRA_SCALE, -1);
        logInstall ("file app filename" + level);
        return level;
    }

    @Override
    public void onClick (View view) {

        switch (view.getId ()) {
            case R.id.tv_installNow:
                // Installation is refused below 30% charge: a level of 0.25 shows the battery_low
                // toast, while 0.30 or more builds the install dialog.
                if (getBatteryLevel () < 0.3) {
                    String batteryLow = getResources ().getString (R.string.battery_low);
                    Toast.makeText (this.getApplicationContext (), batteryLow, Toast.LENGTH_LONG).show ();

                } else {
                    final Dialog dialog = new Dialog (this);
                    dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
                    InstallPackage packageView = (InstallPackage) LayoutInflater.from (
                            this).inflate (R.layout.install_ota, null, false);
                    packageView.setPackagePath ("/sdcard/ota.zip");

                    // The package view's checked state is the opposite of AppConfig.checked, which
                    // MainActivity resets to false in its onCreate, so after a fresh main screen
                    // the view starts checked.
                    if (AppConfig.checked)
                        packageView.setChecked (false);
                    else
                        packageView.setChecked (true);
                    // Both path parts come from preferences, and each falls back to "p" when its
                    // key was never saved.
                    String filename = preferences.getString ("PatchName", "p");
                    String style = preferences.getString ("AppStyle", "p");
                    logInstall ("file app filename" + filename);
                    Log.e ("install", "file app AppStyle" + style);
                    packageView.setPaths (style, filename);

                    dialog.setContentView (packageView);
                    // The cancel button is looked up through the dialog after setContentView, so
                    // it must be part of the install_ota layout; its handler re-enables both
                    // action buttons before dismissing.
                    dialog.findViewById (R.id.confirm_cancel).setOnClickListener (new OnClickListener () {
                        @Override
                        public void onClick (View arg0) {

                            installNowView.setEnabled (true);
                            installLaterView.setEnabled (true);
                            dialog.dismiss ();
                        }
                    });
                    dialog.show ();
                    // Touches outside the dialog leave it open, so closing it goes through the
                    // confirm_cancel handler above.
                    dialog.setCanceledOnTouchOutside (false);
                }
                break;
            case R.id.tv_installlater:
                finish ();
                break;
            case R.id.iv_set3: // 转向设置界面
                Intent intent = new Intent ();
                intent.setClass (Install.this, Setting.class);
                Install.this.startActivity (intent);
                break;
            case R.id.ll_left:
                Install.this.finish ();
                break;
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.install);
        // This is the same preferences file that MainActivity reads and writes; it must be
        // assigned before fillInformation reads the patch keys.
        preferences = getSharedPreferences ("checkedState", Context.MODE_PRIVATE);
        if (FindNewViewsion.instance != null) {
            FindNewViewsion.instance.finish ();
        }
        // An older Install is finished before this one is stored, so the static handle always
        // points at the newest screen.
        if (instance != null) {
            instance.finish ();
        }
        instance = this;
        if (Setting.instance != null) {
            Setting.instance.finish ();
        }
        bindViews ();
        fillInformation ();
    }

    @Override
    protected void onDestroy () {
        instance = null;
        super.onDestroy ();
    }
}
