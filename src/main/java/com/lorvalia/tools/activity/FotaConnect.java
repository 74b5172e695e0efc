/*
 * Runs the device's side of the update protocol on a background thread and reports the outcome to
 * a Handler as a message code. The first call registers and stores the server's app id, device
 * state and consent flag. Later calls, made once the caller has set AppConfig.ready, send the
 * device values plus any queued reports and save the offered package's details in "checkedState".
 * initialize must run before sendDeviceInfo, because check and post use the context, handler and
 * preferences it sets. Every request goes through post, which frames the JSON with Packet, POSTs
 * it to server/event and unframes the reply.
 */
package com.lorvalia.tools.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lorvalia.tools.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the FOTA server for a new version. Requests and answers are JSON framed with Packet; the
 * server address is the "server_url" setting, or the server_url resource when it is not set.
 */
public class FotaConnect {

    private Context context;
    private Handler handler;
    private SharedPreferences preferences;

    private static void log(String msg) {
        AppConfig.log("FotaConnect", msg);
    }

    public void initialize(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // This is the same "checkedState" file that the screens, InstallPackage and
        // UpdateScheduler read, so anything saved here is visible to them.
        preferences = context.getSharedPreferences("checkedState", Context.MODE_PRIVATE);
    }

    /**
     * Answers the handler, off the main thread, with 0x150 after the first contact, 0x120 when
     * data consent is needed, 0x110 for no new version, 0x111 for a new one, 0x126 on an error.
     */
    public void sendDeviceInfo() {
        // Each call starts a new thread. The handler's looper decides where the result is handled:
        // UpdateScheduler, for example, gets it on the main looper.
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(check());
            }
        }.start();
    }

    private int check() {
        try {
            // Until the caller sets AppConfig.ready, every call only registers. UpdateScheduler
            // sets it on 0x150 and then calls again.
            if (!AppConfig.ready) {
                JSONObject answer = post("register", deviceInfo());
                AppConfig.appId = answer.getInt("app_id");
                AppConfig.stateDevice = answer.getInt("state_device");
                // The values are kept in preferences as well as in AppConfig, so they outlast a
                // restart. is_gdpr decides the consent gate on the next call.
                preferences.edit().putInt("app_id", AppConfig.appId)
                        .putInt("state_device", AppConfig.stateDevice)
                        .putInt("is_gdpr", answer.getInt("is_gdpr")).commit();
                return 0x150;
            }
            // A missing is_gdpr counts as 1. The check is therefore held back until acceptData is
            // stored as true, unless the server sent is_gdpr 0.
            if (preferences.getInt("is_gdpr", 1) != 0 && !preferences.getBoolean("acceptData", false)) {
                return 0x120;
            }
            JSONObject info = deviceInfo();
            info.put("reports", new JSONArray((String) PreferenceUtils.getPreference(context, "reports", "[]")));
            JSONObject answer = post("check", info);
            // The queue is cleared only after post returned a good answer. If post throws, the
            // reports stay queued for the next check.
            PreferenceUtils.putPreference(context, "reports", "[]");
            // has_new 0 means there is nothing to offer; any other value saves the offer.
            if (answer.getInt("has_new") == 0) {
                return 0x110;
            }
            // Every field is read before commit. A missing key throws JSONException before commit
            // runs, so no part of the offer is saved and the result is 0x126.
            preferences.edit().putString("patch_url", answer.getString("patch_url"))
                    .putString("patch_version", answer.getString("patch_version"))
                    .putString("patch_date", answer.getString("patch_date"))
                    .putInt("patch_size", answer.getInt("patch_size"))
                    .putString("patch_intro", answer.getString("patch_intro"))
                    .putInt("patch_type", answer.getInt("patch_type"))
                    .putString("PatchName", answer.getString("PatchName"))
                    .putString("AppStyle", answer.getString("AppStyle"))
                    .putString("patch_md5", answer.getString("patch_md5")).commit();
            return 0x111;
        } catch (Exception e) {
            log("check " + e);
            return 0x126;
        }
    }

    /**
     * Built fresh from AppConfig for each request, so the counters include the increments that
     * post has just made.
     */
    private JSONObject deviceInfo() throws Exception {
        JSONObject info = new JSONObject();
        info.put("softversion", AppConfig.softVersion);
        info.put("project_id", AppConfig.projectId);
        info.put("activate_id", AppConfig.activateId);
        info.put("app_id", AppConfig.appId);
        info.put("platform", AppConfig.platform);
        info.put("mode", AppConfig.mode);
        info.put("state_device", AppConfig.stateDevice);
        info.put("count_start", AppConfig.countStart);
        info.put("count_sent", AppConfig.countSent);
        info.put("count_succ", AppConfig.countSucc);
        return info;
    }

    /**
     * Sends one request, framed and keyed with its event name, and returns the server's answer.
     * count_sent counts the requests and count_succ the answers.
     */
    private JSONObject post(String event, JSONObject message) throws Exception {
        // The count goes up and is stored before the request, so a failed request still counts as
        // sent. count_sent minus count_succ is the number of requests that got no good answer.
        preferences.edit().putInt("count_sent", ++AppConfig.countSent).commit();
        // A saved server_url setting takes precedence over the built-in resource.
        String server = preferences.getString("server_url", context.getString(R.string.server_url));
        // The same event name goes to pack and to unpack below; a null from unpack is treated as a
        // bad packet.
        Packet packet = new Packet((byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 'L', (byte) 'V', event);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + event).openConnection();
        try {
            // Both the connect and each read are limited to 15 s, so a stalled server ends in an
            // exception and therefore in 0x126.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(packet.pack(event, message.toString()));
            out.close();
            // A reply with any status but 200 is treated as an error, and its body is never
            // unpacked.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Reads until the end of the stream, because the reply length is not known in advance.
            while ((length = in.read(buffer)) != -1) {
                reply.write(buffer, 0, length);
            }
            in.close();
            byte[] answer = Packet.unpack(reply.toByteArray(), event, 1, 1, context);
            if (answer == null) {
                throw new IOException("bad packet");
            }
            // This count goes up only after the answer has unpacked, so count_succ counts good
            // frames, even when the JSON inside then fails to parse.
            preferences.edit().putInt("count_succ", ++AppConfig.countSucc).commit();
            return new JSONObject(new String(answer, "UTF-8"));
        } finally {
            // Runs on success and on failure alike, so the connection is released either way.
            connection.disconnect();
        }
    }
}
