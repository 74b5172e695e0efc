/*
 * Shows the pending update package read from the "checkedState" preferences and drives its
 * download through the shared FotaApplication.downloader. A click on the start button calls
 * downloadNewVersion, which checks storage and network, then on a worker thread replaces the
 * downloader and calls updateProgress to start it. messageHandler is handed to that downloader,
 * and its cases update the progress bar, retry after errors and open Install once the bar is full.
 * NetworkChangeReceiver pauses or resumes the same downloader as connectivity changes. The pause
 * icon itself marks the running state, and the static Downloader.retrying flag lets pause and
 * cancel stop a queued retry.
 */
package com.lorvalia.tools.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalia.tools.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FindNewViewsion extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it refers to this screen only while it is
     * alive.
     */
    public static FindNewViewsion instance;

    /**
     * Passed as the thread count to every FotaApplication.startDownload call made from this
     * screen.
     */
    public static int downloadThreadCount = 3;
    private SharedPreferences prefs;
    private ListView notesListView;
    private List<String> rawNotes;
    private List<String> noteLines;
    private TextView versionIdText;
    private TextView versionSizeText;
    private TextView updateDateText;
    private String versionName;
    private String patchDate;
    private int patchSize;
    private String patchIntro;
    private TextView downloadButton;
    private String savePath;
    private String fileName;
    private String sizeText;
    private String downloadingText;
    private String pausedText;
    private RelativeLayout downloadArea;
    private ImageView cancelButton;
    private ImageView pauseButton;
    private TextView statusText;
    private TextView percentText;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private NetworkChangeReceiver receiver;
    private String downloadUrl;
    private ImageView settingButton;
    private RelativeLayout progressArea;
    private RelativeLayout bottomLayout;
    private LinearLayout leftLayout;
    /**
     * Copied from the "wifiOnlyFlag" preference, which defaults to true when it was never written;
     * downloadNewVersion and the pause button reread it before deciding.
     */
    private boolean wifiOnly;
    private String[] noteArray;
    private TextView newVersionText;
    /**
     * Built in a field initializer without a looper argument, so it runs on the thread that
     * constructs the activity, the main thread, and every case may touch views. Every path returns
     * true, so unknown codes are consumed silently.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        // Counts error messages over the handler's whole life; it returns to 0 only after the
        // sixth error.
        private int retryCount = 0;
        // Counts how often the bar has been seen full; only the first time triggers the finish
        // path, so later progress messages at the maximum do nothing.
        private int spareCount = 0;

        /**
         * @param msg
         * @return true if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            String toastText = "";
            switch (msg.what) {

                // resume downloading and clear the wifi-only flag
                case 296:
                    // Re-enables the button and shows the pause icon, which onClick reads as the
                    // running state.
                    pauseButton.setEnabled(true);
                    pauseButton.setImageResource(R.drawable.pause);
                    statusText.setText(downloadingText);
                    // The stored progress is read back so the bar resumes at the amount already
                    // downloaded rather than at zero.
                    DownloadProgress progress = FotaApplication.downloader
                            .prepare();

                    progressBar.setProgress(progress.getDownloaded());
                    // Written with MODE_MULTI_PROCESS, while the other reads of this file use
                    // MODE_PRIVATE; with the flag false, later checks accept any network.
                    SharedPreferences sp = getSharedPreferences("checkedState",
                            Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("wifiOnlyFlag", false);
                    editor.commit();

                    return true;

                // progress update, arg1 holds the downloaded increment
                case 291:

                    int count = msg.arg1;

                    progressBar.incrementProgressBy(count);
                    DecimalFormat df = new DecimalFormat("#.##");
                    // Bar values are treated as bytes and divided by 1024*1024, with at most two
                    // decimals: progress 5767168 of max 10485760 shows "5.5MB/10MB".
                    String currentSize = df.format(progressBar.getProgress()
                            / (1024d * 1024));
                    String maxSize = df.format(progressBar.getMax()
                            / (1024d * 1024));
                    percentText.setText(currentSize + "MB/" + maxSize + "MB");
                    // Only exact equality with the maximum ends the download, so the increments
                    // must add up to the total that updateProgress set as max.
                    if (progressBar.getProgress() == progressBar.getMax()) {
                        spareCount++;
                        if (spareCount == 1) {
                            // The saved download record is dropped once the file is complete; the
                            // pause button is then rewired to just show a toast, so it no longer
                            // pauses or resumes.
                            FotaApplication.downloader.deleteInfos(downloadUrl);
                            statusText.setText(getResources().getString(
                                    R.string.downloadFinish));
                            pauseButton.setImageResource(R.drawable.pause);
                            pauseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast toastChanged = Toast
                                            .makeText(
                                                    FindNewViewsion.this,
                                                    getResources()
                                                            .getString(
                                                                    R.string.downloadFinished),
                                                    Toast.LENGTH_LONG);
                                    toastChanged.show();
                                }
                            });
                            // Reports success, stores the old patch, opens Install and finishes
                            // this screen, whose onDestroy then pauses and releases the
                            // downloader.
                            AppUtils.saveReport(FindNewViewsion.this, 0, 10);
                            AppUtils.saveOldPatch(FindNewViewsion.this);
                            Intent intent = new Intent();
                            intent.setClass(FindNewViewsion.this, Install.class);
                            startActivity(intent);
                            FindNewViewsion.this.finish();
                            return true;
                        }
                    }

                    return true;
                // shown as downloading
                case 289:
                    pauseButton.setImageResource(R.drawable.pause);
                    statusText.setText(downloadingText);
                    return true;
                // shown as paused
                case 293:
                    pauseButton.setImageResource(R.drawable.c_dowm);
                    statusText.setText(pausedText);

                    return true;
                // download error: retry up to 6 times, then give up
                case 278:
                    // Errors one through five each schedule a retry; the sixth gives up.
                    retryCount++;
                    log("---FindNewViewsion---0x116");
                    // Set before the retry is queued; the pause button, the cancel dialog,
                    // onCreate and downloadNewVersion clear it, which turns the delayed run into a
                    // no-op.
                    Downloader.retrying = true;
                    if (retryCount < 6) {
                        log("---FindNewViewsion--00--");
                        FotaApplication.downloader.pause();
                        // The next try starts three seconds later, without holding up the screen,
                        // unless the user paused or cancelled meanwhile.
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry runs only if nobody cleared retrying, the downloader
                                // still exists and getProgress() is 0; showCancelDialog calls
                                // setProgress(1) before showing, so a retry checked against that
                                // value is skipped.
                                if (Downloader.retrying && FotaApplication.downloader != null
                                        && FotaApplication.downloader.getProgress() == 0) {
                                    log("---FindNewViewsion--11--");
                                    DownloadProgress progress1 = FotaApplication.downloader
                                            .prepare();
                                    // Because && binds tighter than ||, this reads total <= 0 ||
                                    // (isFirst false && no file at savePath): an unknown size, or
                                    // a saved record whose partial file is gone, deletes the
                                    // record and prepares again from scratch.
                                    if (progress1.getTotal() <= 0
                                            || (!FotaApplication.downloader
                                            .isFirst(FindNewViewsion.this.downloadUrl))
                                            && !new File(FindNewViewsion.this.savePath)
                                            .exists()) {
                                        log("---FindNewViewsion--11--");
                                        FotaApplication.downloader
                                                .deleteInfos(FindNewViewsion.this.downloadUrl);
                                        progress1 = FotaApplication.downloader
                                                .prepare();
                                    }
                                    // Same order as updateProgress and the resume paths: bar to
                                    // the stored amount, clearError, then start.
                                    progressBar.setProgress(progress1.getDownloaded());
                                    FotaApplication.downloader.clearError();
                                    FotaApplication.downloader.start();
                                }
                            }
                        }, 3000);

                        return true;
                    }
                    // Reached on the sixth error: the counter resets, the screen shows paused, the
                    // download is paused, and a server error toast and report follow; only a press
                    // on the pause button resumes it.
                    if (retryCount == 6) {
                        log("---FindNewViewsion--33--");
                        retryCount = 0;
                        pauseButton.setImageResource(R.drawable.c_dowm);
                        statusText.setText(pausedText);
                        FotaApplication.downloader.pause();
                        toastText = getResources().getString(R.string.serverError);
                        Toast toast = Toast.makeText(FindNewViewsion.this,
                                toastText, Toast.LENGTH_LONG);
                        toast.show();
                        AppUtils.saveReport(FindNewViewsion.this, 11001, 11);
                    }
                    return true;

                // not enough free space
                case 290:
                    log("--2018--0x122-02");
                    toastText = getResources().getString(
                            R.string.freeSizeNotEnough);
                    Toast toast = Toast.makeText(FindNewViewsion.this,
                            toastText, Toast.LENGTH_SHORT);
                    toast.show();
                    AppUtils.saveReport(FindNewViewsion.this, 11100, 11);
                    return true;

                // download finished, go to install
                case 280:
                    // Unlike the full-bar path, this opens Install without finishing this screen.
                    AppUtils.saveReport(FindNewViewsion.this, 0, 10);
                    AppUtils.saveOldPatch(FindNewViewsion.this);
                    Intent intent = new Intent();
                    intent.setClass(FindNewViewsion.this, Install.class);
                    startActivity(intent);

                    return true;

                // no network available
                case 311:
                    toastText = FindNewViewsion.this.getResources()
                            .getString(R.string.tipcontent1);
                    toast = Toast.makeText(FindNewViewsion.this, toastText,
                            Toast.LENGTH_LONG);
                    toast.show();
                    return true;

                // server error
                case 281:
                    toastText = FindNewViewsion.this.getResources()
                            .getString(R.string.serverError);
                    toast = Toast.makeText(FindNewViewsion.this, toastText,
                            Toast.LENGTH_SHORT);
                    toast.show();
                    AppUtils.saveReport(FindNewViewsion.this, 11001, 11);
                    return true;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * All log output goes through AppConfig.log with this class name as tag.
     */
    private static void log(String message) {
        AppConfig.log("FindNewViewsion", message);
    }

    /**
     * Must run before showVersionInfo, which writes into these views; every clickable view gets
     * this activity as listener, and onClick dispatches by view id.
     */
    private void initViews() {
        leftLayout = this.findViewById(R.id.ll_left);
        settingButton = this.findViewById(R.id.iv_set2);
        versionIdText = this.findViewById(R.id.tv_versionID);
        versionSizeText = this.findViewById(R.id.versionSize);
        updateDateText = this.findViewById(R.id.updateDate);
        notesListView = this.findViewById(R.id.lv_content);
        downloadButton = this
                .findViewById(R.id.downloadNewVersion);
        statusText = this.findViewById(R.id.tv_downloading);
        percentText = this.findViewById(R.id.tv_downloadpercent);
        progressBar = this.findViewById(R.id.progressBar1);
        pauseButton = this.findViewById(R.id.iv_downLoadPause);
        cancelButton = this.findViewById(R.id.iv_downLoadCancel);
        downloadArea = this.findViewById(R.id.downloadArea);
        progressArea = this
                .findViewById(R.id.rl_DownloadProgress);
        bottomLayout = this.findViewById(R.id.bottom_content);
        newVersionText = this.findViewById(R.id.tv_newVersion);

        // The two status strings are cached because the handler, onClick and the receiver switch
        // between them repeatedly.
        pausedText = FindNewViewsion.this.getResources().getString(
                R.string.downloadPausee);
        downloadingText = FindNewViewsion.this.getResources().getString(
                R.string.downloading);
        leftLayout.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    /**
     * Reads the patch details stored under the "patch_*" keys; a missing key gives an empty string
     * or a size of 0, and the URL read here is what every later download uses.
     */
    private void showVersionInfo() {
        downloadUrl = prefs.getString("patch_url", "");

        versionName = prefs.getString("patch_version", "");

        patchDate = prefs.getString("patch_date", "");

        patchSize = prefs.getInt("patch_size", 0);

        patchIntro = prefs.getString("patch_intro", "");

        DecimalFormat df = new DecimalFormat("0.00");
        // patch_size is divided by 1024 and shown with an MB suffix, so it is read as kilobytes:
        // 204800 becomes "200.00".
        float f = (float) patchSize / 1024;

        sizeText = df.format(f);

        String versionID = FindNewViewsion.this.getResources().getString(
                R.string.versionID);

        String versionSize = FindNewViewsion.this.getResources().getString(
                R.string.versonSize);
        String versionDate = FindNewViewsion.this.getResources().getString(
                R.string.versionDate);

        versionIdText.setText(versionID + "：" + versionName);
        versionSizeText.setText(versionSize + "：" + sizeText + "MB");
        updateDateText.setText(versionDate + "：" + patchDate);


        if (patchIntro != null) {
            rawNotes = new ArrayList<String>();
            noteLines = new ArrayList<String>();
            // Each intro line becomes one list row; lines that are blank after trimming are
            // dropped, but kept lines keep their original spacing, so "a\n\n  b" gives the rows
            // "a" and "  b".
            noteArray = patchIntro.split("\n");
            for (int i = 0; i < noteArray.length; i++) {
                String rawStr = noteArray[i].trim();
                if (!TextUtils.isEmpty(rawStr) && rawStr != null
                        && !"".equals(rawStr) && rawStr.length() > 0) {
                    noteLines.add(noteArray[i]);
                }

            }
            StringListAdapter adapter = new StringListAdapter(noteLines,
                    FindNewViewsion.this);
            notesListView.setAdapter(adapter);
        }

    }

    /**
     * Order matters: storage first, then the connecting dialog, then the network; the no-network
     * and Wi-Fi-only exits dismiss the dialog directly, while the starting branches leave that to
     * updateProgress.
     */
    public void downloadNewVersion() {
        log("--digi-FindNewVersion--DownloadNewVersionButton()-start-");
        try {
            // Clears any retry queued by the handler so it cannot restart the download alongside
            // this new one.
            Downloader.retrying = false;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcardDir.getPath());
                long blockSize = sf.getBlockSize();

                long availableBlocks = sf.getAvailableBlocks();
                // Free space is computed in kilobytes (block size times free blocks, divided by
                // 1024) and compared with patchSize in the same unit; equal counts as too little.
                // With 4096-byte blocks and 51200 free blocks that is 204800 KB, so a patch of
                // 204800 is refused.
                if (patchSize >= (blockSize * availableBlocks) / 1024) {
                    log("--digi-FindNewVersion--DownloadNewVersionButton()-(blockSize * availableBlocks) / 1024-"
                            + (blockSize * availableBlocks) / 1024);

                    Toast toast = Toast.makeText(FindNewViewsion.this,
                            getResources()
                                    .getString(R.string.freeSizeNotEnough),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
            } else {
                log("-digi-FindNewVersion--DownloadNewVersionButton-nosdcard-");
                Toast toast = Toast.makeText(FindNewViewsion.this, getResources()
                        .getString(R.string.nosdcard), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            progressDialog = new ProgressDialog(FindNewViewsion.this);
            progressDialog.setMessage(getResources().getString(
                    R.string.connecting));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            prefs = getSharedPreferences("checkedState",
                    Context.MODE_PRIVATE);
            // The flag defaults to true, so until something writes false only Wi-Fi starts a
            // download.
            wifiOnly = prefs.getBoolean("wifiOnlyFlag", true);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active or available network the user is warned, the dialog closes and the
            // start button stays visible.
            if (networkInfo == null || !networkInfo.isAvailable()) {
                String toastText = this.getResources().getString(
                        R.string.tipcontent1);
                Toast toast = Toast.makeText(getApplicationContext(), toastText,
                        Toast.LENGTH_LONG);
                toast.show();
                progressDialog.dismiss();
            } else if (!wifiOnly) {
                downloadButton.setVisibility(View.GONE);
                downloadArea.setVisibility(View.VISIBLE);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // Posting the downloading state first lets the main thread show it while
                        // this thread does the blocking setup.
                        messageHandler
                                .sendEmptyMessageDelayed(
                                        289, 0);
                        // The text after the last slash; with no slash lastIndexOf gives -1 and
                        // the whole URL is kept. It is only logged.
                        fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1,
                                downloadUrl.length());
                        log("-digi-nowifi-fileName=" + fileName);
                        // Replaces the shared downloader, discarding any earlier one, and hands it
                        // messageHandler so its messages reach the cases above.
                        FotaApplication.startDownload(downloadUrl, savePath,
                                FindNewViewsion.downloadThreadCount,
                                FindNewViewsion.this, messageHandler, "activity");
                        // If the fresh downloader already reports downloading, the rest of the
                        // setup is skipped.
                        if (FotaApplication.downloader.isDownloading()) {
                            return;
                        }
                        DownloadProgress progress = FotaApplication.downloader.prepare();
                        // Same reset rule as the retry path: an unknown total, or a stale record
                        // without its file, is deleted and prepared again.
                        if (progress.getTotal() <= 0
                                || (!FotaApplication.downloader
                                .isFirst(downloadUrl))
                                && !new File(savePath).exists()) {
                            FotaApplication.downloader.deleteInfos(downloadUrl);
                            progress = FotaApplication.downloader.prepare();
                        }
                        // Runs on this worker thread; it sets the bar range, starts the downloader
                        // and closes the connecting dialog.
                        updateProgress(progress.getTotal(),
                                progress.getDownloaded());
                    }
                };
                thread.start();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                downloadButton.setVisibility(View.GONE);
                downloadArea.setVisibility(View.VISIBLE);
                receiver = new NetworkChangeReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(receiver, filter);

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        messageHandler
                                .sendEmptyMessageDelayed(
                                        289, 0);
                        fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1,
                                downloadUrl.length());
                        log("-digi-fileName=" + fileName);
                        FotaApplication.startDownload(downloadUrl, savePath,
                                FindNewViewsion.downloadThreadCount,
                                FindNewViewsion.this, messageHandler, "activity");
                        if (FotaApplication.downloader.isDownloading()) {
                            return;
                        }
                        // downloadInProgress is true only while prepare and any record reset run,
                        // and only in this branch.
                        FotaApplication.downloadInProgress = true;
                        DownloadProgress progress = FotaApplication.downloader.prepare();
                        if (progress.getTotal() <= 0
                                || (!FotaApplication.downloader.isFirst(downloadUrl))
                                && !new File(savePath).exists()) {
                            FotaApplication.downloader.deleteInfos(downloadUrl);
                            progress = FotaApplication.downloader.prepare();
                        }
                        FotaApplication.downloadInProgress = false;
                        updateProgress(progress.getTotal(),
                                progress.getDownloaded());
                    }
                };

                thread.start();

            } else {
                String toastText = FindNewViewsion.this.getResources().getString(R.string.wifiOnlyTip);
                Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                toast.show();
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * max is the total and progress the downloaded amount from DownloadProgress; setting max first
     * keeps progress within the new range.
     */
    public void updateProgress(int max, int progress) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        FotaApplication.downloader.clearError();
        FotaApplication.downloader.start();
        progressDialog.dismiss();
    }

    /**
     * Asks before discarding the download; only the positive button changes anything.
     */
    public void showCancelDialog() {
        String textTips = getString(R.string.tip);
        String textContent = getString(R.string.confirmcancel);
        String textOk = getString(R.string.ok);
        String textCancel = getString(R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                FindNewViewsion.this);
        builder.setTitle(textTips);
        builder.setMessage(textContent);
        builder.setCancelable(false);
        builder.setPositiveButton(textOk, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores the start button and zeroes the bar and its text so a new start begins
                // from an empty display.
                downloadButton.setVisibility(View.VISIBLE);
                downloadArea.setVisibility(View.GONE);
                progressBar.setProgress(0);
                progressBar.incrementProgressBy(0);
                percentText.setText("0MB/0MB");
                log("--FindNewViewsion--00--");
                // Unregistered and nulled so onDestroy does not unregister it a second time.
                if (receiver != null) {
                    unregisterReceiver(receiver);
                    receiver = null;
                    log("--FindNewViewsion--11--");
                }
                // Clears retrying so a queued retry finds nothing to restart, then drops the saved
                // record and resets and releases the shared downloader.
                if (FotaApplication.downloader != null) {
                    log("--FindNewViewsion--22--");
                    Downloader.retrying = false;
                    FotaApplication.downloader.deleteInfos(downloadUrl);
                    FotaApplication.downloader.reset();
                    FotaApplication.downloader = null;
                }
                log("--FindNewViewsion--33--");
                // The partial file at savePath is deleted as well, so the next start cannot resume
                // from it.
                File uploadFile = new File(savePath);
                if (uploadFile.exists()) {
                    log("--FindNewViewsion--44--");
                    uploadFile.delete();
                }
            }
        });
        builder.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        // Called before the dialog shows; the queued retry runs only while getProgress() is 0.
        FotaApplication.downloader.setProgress(1);
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloadNewVersion:
                downloadNewVersion();
                break;
            case R.id.ll_left:
                finish();
                break;
            case R.id.iv_set2:
                Intent intent = new Intent();
                intent.setClass(FindNewViewsion.this, Setting.class);
                startActivity(intent);
                break;
            case R.id.iv_downLoadCancel:
                showCancelDialog();
                break;
            case R.id.iv_downLoadPause:
                try {
                    // Any press clears retrying so a queued retry does not override the user's
                    // choice.
                    Downloader.retrying = false;
                    wifiOnly = prefs.getBoolean("wifiOnlyFlag", true);
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager
                            .getActiveNetworkInfo();
                    // Blocked only when Wi-Fi-only is set and an available non-Wi-Fi network is
                    // active; with no network at all the toggle still runs.
                    if (!wifiOnly
                            || !(networkInfo != null
                            && networkInfo.isAvailable() && networkInfo
                            .getType() != ConnectivityManager.TYPE_WIFI)) {
                        // The current icon is the state: the pause icon means running, so the
                        // press pauses; any other icon means paused, so it resumes. Each branch
                        // sets the icon for the next press.
                        if (pauseButton
                                .getDrawable()
                                .getConstantState()
                                .equals(getResources().getDrawable(
                                                R.drawable.pause)
                                        .getConstantState())) {
                            pauseButton.setImageResource(R.drawable.c_dowm);
                            statusText.setText(pausedText);
                            FotaApplication.downloader.pause();

                        } else {
                            pauseButton.setImageResource(R.drawable.pause);

                            statusText.setText(downloadingText);
                            // Resuming applies the same reset rule as downloadNewVersion, then
                            // puts the bar at the stored downloaded amount before restarting.
                            DownloadProgress progress = FotaApplication.downloader
                                    .prepare();
                            if (progress.getTotal() <= 0
                                    || (!FotaApplication.downloader
                                    .isFirst(downloadUrl))
                                    && !new File(savePath).exists()) {
                                FotaApplication.downloader
                                        .deleteInfos(downloadUrl);
                                progress = FotaApplication.downloader.prepare();
                            }
                            progressBar.setProgress(progress.getDownloaded());
                            FotaApplication.downloader.clearError();
                            FotaApplication.downloader.start();

                        }
                    } else {
                        String toastText = FindNewViewsion.this.getResources()
                                .getString(R.string.wifiOnlyTip);
                        Toast toast = Toast.makeText(getApplicationContext(),
                                toastText, Toast.LENGTH_LONG);
                        toast.show();
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Registered only by the Wi-Fi branch of downloadNewVersion and removed by the cancel dialog
     * or onDestroy; each connectivity broadcast is checked against the shared downloader.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is reread on every broadcast, so a change made elsewhere takes effect at
            // the next network change; this also replaces the activity's prefs field.
            prefs = getSharedPreferences("checkedState",
                    Context.MODE_PRIVATE);
            boolean wifiOnlyFlag = prefs.getBoolean("wifiOnlyFlag",
                    true);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // After cancel or destroy the downloader is null and broadcasts are ignored.
            if (FotaApplication.downloader == null) {
                return;
            }
            // Losing the network always warns through the handler and pauses a running download,
            // whatever the flag says.
            if (networkInfo == null || !networkInfo.isAvailable()) {

                messageHandler.sendEmptyMessage(311);

                if (FotaApplication.downloader.isDownloading()) {
                    FotaApplication.downloader.pause();
                    pauseButton.setImageResource(R.drawable.c_dowm);
                    pauseButton.setEnabled(true);
                    statusText.setText(pausedText);
                }

            } else {

                // Wi-Fi-only: Wi-Fi resumes a paused download, while any other network pauses a
                // running one.
                if (wifiOnlyFlag) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (FotaApplication.downloader.isPaused()) {
                            pauseButton.setEnabled(true);
                            pauseButton.setImageResource(R.drawable.pause);
                            statusText.setText(downloadingText);
                            DownloadProgress progress = FotaApplication.downloader
                                    .prepare();

                            progressBar.setProgress(progress.getDownloaded());

                            FotaApplication.downloader.clearError();
                            FotaApplication.downloader.start();
                        }
                    } else if (FotaApplication.downloader.isDownloading()) {
                        FotaApplication.downloader.pause();
                        pauseButton.setImageResource(R.drawable.c_dowm);
                        statusText.setText(pausedText);
                    }
                } else {
                    if (FotaApplication.downloader.isPaused()) {
                        pauseButton.setEnabled(true);
                        pauseButton.setImageResource(R.drawable.pause);
                        statusText.setText(downloadingText);
                        DownloadProgress progress = FotaApplication.downloader
                                .prepare();
                        progressBar.setProgress(progress.getDownloaded());

                        FotaApplication.downloader.clearError();
                        FotaApplication.downloader.start();
                    }
                }

            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closing the Install and Setting screens if they are open leaves this as the only one of
        // the three.
        if (Install.instance != null) {
            Install.instance.finish();
        }
        if (Setting.instance != null) {
            Setting.instance.finish();
        }
        setContentView(R.layout.new_version);
        instance = this;
        log("----FindNewViewsion.minstalce=" + instance);
        Downloader.retrying = false;
        prefs = getSharedPreferences("checkedState", Context.MODE_PRIVATE);
        // Fixed target used by every start, by the reset checks and by the cancel dialog's file
        // deletion.
        savePath = "/sdcard/ota.zip";
        log("----FindNewViewsion.minstalce  savePath ="
                + savePath);
        initViews();

        showVersionInfo();
    }

    @Override
    protected void onDestroy() {
        // Non-null only while registered and not yet removed by the cancel dialog.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // The shared downloader is paused, then after a 500 ms sleep on the main thread the
        // reference is dropped, so the receiver and later callers see null.
        if (FotaApplication.downloader != null) {
            FotaApplication.downloader.pause();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            FotaApplication.downloader = null;
        }
        instance = null;
        super.onDestroy();
    }

}
