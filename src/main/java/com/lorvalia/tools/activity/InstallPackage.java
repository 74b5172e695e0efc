/*
 * Wired up after inflation: onFinishInflate looks up cb_verify, tv_paths and confirm_ok, so this
 * view must be inflated from a layout that contains all three. The caller sets the package path
 * before the confirm button is used. On a click the file must exist; then, if the box is checked,
 * its md5 must match patch_md5 from "checkedState"; only then is RecoverySystem asked to install
 * it. Each failure shows a toast and stops there.
 */
package com.lorvalia.tools.activity;

import android.content.Context;
import android.os.RecoverySystem;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalia.tools.R;

import java.io.File;

/**
 * The install dialog's view: installs the package through recovery, first checking it against the
 * md5 that the server gave while the box is checked.
 */
public class InstallPackage extends LinearLayout implements View.OnClickListener {

    private String packagePath;
    private CheckBox verifyBox;
    private TextView pathsView;

    public InstallPackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        verifyBox = findViewById(R.id.cb_verify);
        pathsView = findViewById(R.id.tv_paths);
        findViewById(R.id.confirm_ok).setOnClickListener(this);
    }

    public void setPackagePath(String path) {
        packagePath = path;
    }

    public void setChecked(boolean checked) {
        verifyBox.setChecked(checked);
    }

    public void setPaths(String style, String name) {
        pathsView.setText(style + " / " + name);
    }

    @Override
    public void onClick(View view) {
        File file = new File(packagePath);
        if (!file.exists()) {
            Toast.makeText(getContext(), R.string.install_ota_missing, Toast.LENGTH_LONG).show();
            return;
        }
        String md5 = getContext().getSharedPreferences("checkedState", Context.MODE_PRIVATE)
                .getString("patch_md5", "");
        // The md5 is read at click time, so it is whatever FotaConnect saved for the most recent
        // offer. Verification runs only while the box is checked; with the box unchecked, any
        // existing file goes to recovery.
        if (verifyBox.isChecked() && !Md5Utils.checkFileMd5(file, md5)) {
            Toast.makeText(getContext(), R.string.install_ota_check_failed, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // On success this call reboots into recovery. A failure thrown from it, such as an
            // IOException, is logged and shown as a toast.
            RecoverySystem.installPackage(getContext(), file);
        } catch (Exception e) {
            AppConfig.log("InstallPackage", "installPackage " + e);
            Toast.makeText(getContext(), R.string.install_ota_failed, Toast.LENGTH_LONG).show();
        }
    }
}
