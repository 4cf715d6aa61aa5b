package com.alrebex.redflower.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 100;
    //相机和存储权限只在本次运行中申请一次
    private static boolean permissionAsked = false;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissionsOnce();
    }

    /**
     * Sets the layout, then colours the status bar, e.g. 0xFFFFA940 on the login screen.
     */
    protected void setContentView(int layoutResID, int statusBarColor) {
        setContentView(layoutResID);
        StatusBarUtil.setColor(this, statusBarColor);
    }

    /**
     * Asks for the dangerous permissions that are not granted yet, once per process. A refusal is
     * not asked again until the next start.
     */
    private void requestPermissionsOnce() {
        if (permissionAsked) {
            return;
        }
        permissionAsked = true;
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.size() > 0) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        }
    }
}
