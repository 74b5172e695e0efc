/*
 * A settings screen for update checks, backed by the "checkedState" shared preferences. onCreate
 * opens the preferences and a shared editor, then initViews copies the stored flags into check
 * images and the cycle label. Every click goes through onClick, which re-reads the flags before
 * toggling or writing them. For a manual update, onClick either opens Install at once when
 * /sdcard/ota.zip exists, or first copies ota.zip from the external card on a background thread.
 * The static instance is set in onCreate and cleared in onDestroy, and showAcceptDialog builds its
 * dialog from it.
 */
package com.lorvalia.tools.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalia.tools.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Setting extends Activity implements View.OnClickListener{
	
	private TextView checkTimeView;
	private TextView activateIdView;
	private ImageView wifiOnlyImage;
	private ImageView autoCheckImage;
	private TextView oneWeekView; 
	private TextView twoWeekView; 
	private TextView oneMonthView; 
	private TextView cancelView;
	private RelativeLayout checkTimeLayout, wifiOnlyLayout, autoDownloadLayout, handUpdateLayout;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * These are loaded, with bounds set, only in the check-time case of onClick; the cycle-option
	 * cases reuse them, so that row must be clicked first.
	 */
	private Drawable checkedDrawable;
	private Drawable uncheckedDrawable;
	/**
	 * A new dialog is created on each click of the check-time row; the cancel and cycle-option
	 * cases dismiss whichever one is current.
	 */
	private Dialog checkCycleDialog;
	/**
	 * The label of checkTimeView is compared against these strings to find which cycle is
	 * currently chosen.
	 */
	private String oneWeekText, twoWeeksText, oneMonthText;
	private LinearLayout titleLayout;
	
	private RelativeLayout aboutUsLayout;
	private ImageView aboutUsImage;
	
	/**
	 * Mirrors the stored "acceptData" flag; it is refreshed in initViews and at the start of each
	 * onClick, but the accept dialog's buttons write only the preference.
	 */
	public boolean acceptData = false;

	public static Setting instance = null;

	/**
	 * Streams oldFile into newFile in 1024-byte chunks and returns true after flushing; a missing
	 * source or any IO error prints the stack trace and returns false. Try-with-resources closes
	 * both streams on every path.
	 */
	public static boolean copyFile(File oldFile, File newFile) {
		oldFile.length();
		try (FileInputStream input = new FileInputStream(oldFile);
				FileOutputStream output = new FileOutputStream(newFile)) {
			if (!newFile.exists()) {
				newFile.createNewFile();
			}
			byte[] buffer = new byte[1024];
			int byteRead;
			// read returns -1 at end of file, and only byteRead bytes are written because the last
			// chunk may be partial: a 2500-byte file is written as 1024, 1024, then 452 bytes.
			while((byteRead = input.read(buffer)) != -1){
				output.write(buffer, 0, byteRead);
				log("copy----000");
			}
			log("copy----111");
			output.flush(); 
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			log("copy---333");
			return false;
		}
	}

	
	/**
	 * Reads preferences, so onCreate must assign preferences before calling this.
	 */
	private void initViews(){
		checkTimeLayout = findViewById(R.id.rl_setCheckTime);
		wifiOnlyLayout = findViewById(R.id.rl_wifiOnly);
		autoDownloadLayout = findViewById(R.id.rl_autoDownload);
		handUpdateLayout = findViewById(R.id.rl_handUpdate);
		checkTimeView = findViewById(R.id.tv_checkTime);
		activateIdView = findViewById(R.id.rl_activateid);
		wifiOnlyImage = findViewById(R.id.iv_wifiOnly);
		autoCheckImage = findViewById(R.id.iv_autoCheckCycle);
		titleLayout = findViewById(R.id.ll_title);
		
		aboutUsLayout = findViewById(R.id.rl_about_us);
		aboutUsImage = findViewById(R.id.iv_about_us);
		
		checkTimeLayout.setOnClickListener(this);
		wifiOnlyLayout.setOnClickListener(this);
		autoDownloadLayout.setOnClickListener(this);
		handUpdateLayout.setOnClickListener(this);
		wifiOnlyImage.setOnClickListener(this);
		autoCheckImage.setOnClickListener(this);
		titleLayout.setOnClickListener(this);
		aboutUsLayout.setOnClickListener(this);
		
		oneWeekText = getResources().getString(R.string.oneWeek);
		twoWeeksText = getResources().getString(R.string.twoWeeks);
		oneMonthText = getResources().getString(R.string.oneMonth);
		// The defaults when nothing is stored are: wifi-only on, auto-check off, data acceptance
		// off and is_gdpr 1.
		boolean wifiOnlyFlag = preferences.getBoolean("wifiOnlyFlag", true);
		boolean checkCycleFlag = preferences.getBoolean("autoCheckCycleFlag", false);
		acceptData = preferences.getBoolean("acceptData", false);
		// The GDPR flag goes into the shared AppConfig.gdprFlag; a value of 0 hides the about-us
		// row further down.
		AppConfig.gdprFlag = preferences.getInt("is_gdpr",1);
		// Cycle codes 1, 2 and 3 mean one week, two weeks and one month; any other value leaves
		// the label as the layout set it.
		int checkCycle = preferences.getInt("checkCycle", 1); 
		if(checkCycle == 1){
			checkTimeView.setText(getResources().getString(R.string.oneWeek));
		}else if(checkCycle == 2){
			checkTimeView.setText(getResources().getString(R.string.twoWeeks));
		}else if(checkCycle == 3){
			checkTimeView.setText(getResources().getString(R.string.oneMonth));
		}
		if(wifiOnlyFlag){
			wifiOnlyImage.setImageResource(R.drawable.checked);
		}else{
			wifiOnlyImage.setImageResource(R.drawable.frame);
		}
		if(checkCycleFlag){
			autoCheckImage.setImageResource(R.drawable.checked);
		}else{
			autoCheckImage.setImageResource(R.drawable.frame);
		}
		if(acceptData){
			aboutUsImage.setImageResource(R.drawable.checked);
		}else{
			aboutUsImage.setImageResource(R.drawable.frame);
		}
		if(AppConfig.gdprFlag==0){
			aboutUsLayout.setVisibility(View.GONE);
		}
		else{
			aboutUsLayout.setVisibility(View.VISIBLE);
		}

		// getPhoneId is called before AppConfig.activateId is shown, so keep this order.
		AppUtils.getPhoneId(this);
		activateIdView.setText(AppConfig.activateId);
	}

	/**
	 * This is static so that the static copyFile can log; every message is tagged "Setting".
	 */
	private static void log(String content) {
		AppConfig.log("Setting",content);
	}
	/**
	 * Shows a dialog that cannot be cancelled, so the user must press yes or no. The window's
	 * content view is set after show(), because an AlertDialog installs its own layout when it is
	 * shown.
	 */
	public void showAcceptDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Setting.instance);
		
		final View aboutUsDialog = LayoutInflater.from(Setting.instance).inflate(R.layout.accept_datadialog, null);
		Button no = aboutUsDialog.findViewById(R.id.bt_no);
		Button yes = aboutUsDialog.findViewById(R.id.bt_yes);
	
		final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(aboutUsDialog);
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button commits through a fresh editor, updates the about-us image and
				// closes the dialog.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("acceptData",false);
				editor.commit();
				aboutUsImage.setImageResource(R.drawable.frame);
				dialog.dismiss();
			}
		});; 
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("acceptData",true);
				editor.commit();
				aboutUsImage.setImageResource(R.drawable.checked);
				dialog.dismiss();
			}
		});; 
	

	}
	/**
	 * The flags are read from preferences before the switch, so each toggle inverts the stored
	 * value rather than what the image shows.
	 */
	public void onClick(View view) {
		boolean wifiOnlyFlag = preferences.getBoolean("wifiOnlyFlag", true);
		boolean checkCycleFlag = preferences.getBoolean("autoCheckCycleFlag", false);	
		acceptData = preferences.getBoolean("acceptData", false);
		switch(view.getId()){
			case R.id.rl_about_us:
				try {
					// Any Throwable from building the dialog, such as one caused by a null
					// instance, is logged instead of crashing the screen.
					showAcceptDialog();
				} catch (Throwable t) {
					log("-digi-showProgreassDialog-Throwable="+t);
				}
				break;
			case R.id.rl_setCheckTime:
				// setCompoundDrawables draws nothing unless bounds are set, so each drawable gets
				// its intrinsic minimum size.
				checkedDrawable = getResources().getDrawable(R.drawable.single_checked);
				checkedDrawable.setBounds(0, 0, checkedDrawable.getMinimumWidth(), checkedDrawable.getMinimumHeight());
				uncheckedDrawable = getResources().getDrawable(R.drawable.single_uncheck);
				uncheckedDrawable.setBounds(0, 0, uncheckedDrawable.getMinimumWidth(), uncheckedDrawable.getMinimumHeight());
				View checkTimeDialog = View.inflate(this, R.layout.checkupdate_cycle, null);
				cancelView = checkTimeDialog.findViewById(R.id.cancel);
				oneWeekView = checkTimeDialog.findViewById(R.id.tv_aweek);
				twoWeekView = checkTimeDialog.findViewById(R.id.tv_twoweek);
				oneMonthView = checkTimeDialog.findViewById(R.id.tv_oneMonth);
				// If the label matches none of the three strings, no option is marked.
				if(checkTimeView.getText().equals(oneWeekText)){
					oneWeekView.setCompoundDrawables(null, null, checkedDrawable, null);
					twoWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
					oneMonthView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				}else if(checkTimeView.getText().equals(twoWeeksText)){
					twoWeekView.setCompoundDrawables(null, null, checkedDrawable, null);
					oneWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
					oneMonthView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				}else if(checkTimeView.getText().equals(oneMonthText)){
					oneMonthView.setCompoundDrawables(null, null, checkedDrawable, null);
					twoWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
					oneWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				}
				// The listeners are attached to the newly inflated option views, so later clicks
				// on them come back to this method.
				checkCycleDialog = new Dialog(this, R.style.MyDialog);
				checkCycleDialog.setContentView(checkTimeDialog);
				checkCycleDialog.show();
				cancelView.setOnClickListener(this);
				oneWeekView.setOnClickListener(this);
				twoWeekView.setOnClickListener(this);
				oneMonthView.setOnClickListener(this);
				break;
			// Closes the dialog without saving anything.
			case R.id.cancel:
				checkCycleDialog.dismiss();
				break;
			// Marks the option, updates the label and stores code 1, matching the mapping in
			// initViews; the next two cases store 2 and 3.
			case R.id.tv_aweek:
				oneWeekView.setCompoundDrawables(null, null, checkedDrawable, null);
				twoWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				oneMonthView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				checkTimeView.setText(oneWeekText);
				editor.putInt("checkCycle", 1);
				editor.commit();
				checkCycleDialog.dismiss();
				break;
			case R.id.tv_twoweek:
				twoWeekView.setCompoundDrawables(null, null, checkedDrawable, null);
				oneWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				oneMonthView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				checkTimeView.setText(twoWeeksText);
				editor.putInt("checkCycle", 2);
				editor.commit();
				checkCycleDialog.dismiss();
				break;
			case R.id.tv_oneMonth: 
				oneMonthView.setCompoundDrawables(null, null, checkedDrawable, null);
				twoWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				oneWeekView.setCompoundDrawables(null, null, uncheckedDrawable, null);
				checkTimeView.setText(oneMonthText);
				editor.putInt("checkCycle", 3);
				editor.commit();
				checkCycleDialog.dismiss();
				break;
			// For example, a stored true shows the empty frame and stores false.
			case R.id.rl_wifiOnly:
				if(wifiOnlyFlag){
					wifiOnlyImage.setImageResource(R.drawable.frame);
					editor.putBoolean("wifiOnlyFlag", false);
					editor.commit();
				}else{
					wifiOnlyImage.setImageResource(R.drawable.checked);
					editor.putBoolean("wifiOnlyFlag", true);
					editor.commit();
				}
				break;
			// Turning this on records today's year, month (Calendar.MONTH, which counts from zero)
			// and day, commits them, and only then schedules the alarm. Turning it off just clears
			// the flag.
			case R.id.rl_autoDownload:
				new Intent(this, UpdateScheduler.class);
				if(checkCycleFlag){
					autoCheckImage.setImageResource(R.drawable.frame);
					editor.putBoolean("autoCheckCycleFlag", false);
					editor.commit();
				}else{
					autoCheckImage.setImageResource(R.drawable.checked);
					editor.putBoolean("autoCheckCycleFlag", true);
					Calendar c = Calendar.getInstance();
					int year = c.get(Calendar.YEAR);  
					int month= c.get(Calendar.MONTH);
					int day = c.get(Calendar.DAY_OF_MONTH);
					editor.putInt("year", year);
					editor.putInt("month", month);
					editor.putInt("day", day);
					editor.commit();
					UpdateScheduler.scheduleServiceAlarm(this);
				}
				break;		
			// The back arrow and the title row both close the screen.
			case R.id.iv_arrowLeft4:
			case R.id.ll_title:
				finish();
				break;
			// Handles a manual update: /sdcard/ota.zip is checked first, and the external card's
			// ota.zip is used only when that file is absent.
			case R.id.rl_handUpdate:
				File file = new File("/sdcard/ota.zip");
				String sdRoot = SdCardUtils.getExternalSdPath();
				if(sdRoot != null){
					log("--007-01");
					final String path = sdRoot + "/ota.zip";
					File externalFile = new File(path);
					// If the internal file exists, install starts at once even when an external
					// card is present.
					if(file.exists()){
						log("--007-07");
						AppConfig.installPending = true;
						Intent intent = new Intent();
						intent.setClass(this, Install.class);
						startActivity(intent);
						finish();
						return;
					}
					// The copy runs on its own thread so that the UI thread stays free while the
					// progress dialog is shown.
					if(externalFile.exists()){
						log("--007-02");
						final ProgressDialog progress = new ProgressDialog(this);
						progress.setMessage(getResources().getString(R.string.install_ota_output_copying));
						progress.show();
						progress.setCanceledOnTouchOutside(false);
						// copy the package from the external card to /sdcard before installing
						Thread copyZip = new Thread(){
							public void run(){			
								File srcFile = new File(path);
								File desFile = new File("/sdcard/ota.zip");
								boolean flag = copyFile(srcFile, desFile);
								log("--007-04");
								// On success the install-pending flag is set before Install
								// starts; on failure only the progress dialog is closed.
								if(flag){
									log("--007-05");
									progress.dismiss();
									AppConfig.installPending = true;
									Intent intent = new Intent();
									intent.setClass(Setting.this, Install.class);
									startActivity(intent);
									finish();
								}else{
									log("--007-06");
									progress.dismiss();
								}
							}
						};
						copyZip.start();	
					}else{
						// Neither file was found, so only a hint toast is shown.
						log("--007-08");
						Toast toast=Toast.makeText(this,
								getResources().getString(R.string.manualTip),Toast.LENGTH_SHORT);
								toast.show();
					}
				}else{
					// With no external card path, only the internal file is considered.
					if(file.exists()){
						log("--007-09");
						AppConfig.installPending = true;
						Intent intent = new Intent();
						intent.setClass(this,Install.class);
						startActivity(intent);
						finish();
					}else{
						log("--007-10");
						Toast toast=Toast.makeText(this,
								getResources().getString(R.string.manualTip),Toast.LENGTH_SHORT);
								toast.show();
					}
				}
				break;
		}
	}

	/**
	 * The order matters here: instance, preferences and editor must all be set before initViews
	 * and any click handler read them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		instance = this;
		// MODE_MULTI_PROCESS lets this preference file be shared with other processes.
		preferences = getSharedPreferences("checkedState", Context.MODE_MULTI_PROCESS);
		editor = preferences.edit();
		initViews();
	}

	protected void onDestroy() {
		// Clearing instance stops showAcceptDialog from reusing a destroyed activity.
		instance = null;
		super.onDestroy();
	}
}
