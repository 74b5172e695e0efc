/*
 * Fills AppConfig's device values from resources and preferences, and queues reports in the
 * "reports" preference as a JSON array string. FotaConnect attaches that array to the next check
 * and then empties it. saveOldPatch records the running version in "checkedState", so the next
 * start can tell whether an install changed the build.
 */
package com.lorvalia.tools.activity;

import android.content.Context;

import com.lorvalia.tools.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Device values for the update check, and the reports that go to the server with the next one.
 */
public class AppUtils {

    private static void log(String msg) {
        AppConfig.log("AppUtils", msg);
    }

    public static void getProjectId(Context context) {
        // project_id is a build resource, so it is the same value on every device running one
        // build.
        AppConfig.projectId = context.getResources().getInteger(R.integer.project_id);
    }

    /**
     * The activate id is made once and kept, so the server sees one id for this device.
     */
    public static void getPhoneId(Context context) {
        String id = (String) PreferenceUtils.getPreference(context, "activate_id", "");
        if (id.isEmpty()) {
            // A random UUID with its dashes removed gives 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            PreferenceUtils.putPreference(context, "activate_id", id);
        }
        AppConfig.activateId = id;
    }

    /**
     * Keeps a report until FotaConnect has handed it to the server. Types: 10 downloaded, 11
     * download failed, 20 installed (the build changed), 21 install failed (it did not).
     */
    public static void saveReport(Context context, int code, int type) {
        try {
            // Appends to the saved array instead of replacing it, so reports from several events
            // before one check all go out together. The default "[]" makes the first report start
            // a new array.
            JSONArray reports = new JSONArray((String) PreferenceUtils.getPreference(context, "reports", "[]"));
            JSONObject report = new JSONObject();
            report.put("type", type);
            report.put("code", code);
            report.put("softversion", AppConfig.softVersion);
            report.put("time", System.currentTimeMillis());
            reports.put(report);
            PreferenceUtils.putPreference(context, "reports", reports.toString());
        } catch (JSONException e) {
            log("saveReport " + e);
        }
    }

    /**
     * Records the running version before an install, for MainActivity.loadState to compare on the
     * next start.
     */
    public static void saveOldPatch(Context context) {
        try {
            JSONObject ota = new JSONObject();
            ota.put("softversion", AppConfig.softVersion);
            // commit blocks until the value is on disk, so the version is stored before the caller
            // moves on to the install screen.
            context.getSharedPreferences("checkedState", Context.MODE_PRIVATE).edit()
                    .putString("ota_update", ota.toString()).commit();
        } catch (JSONException e) {
            log("saveOldPatch " + e);
        }
    }
}
