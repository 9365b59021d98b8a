/*
 * Lets the user choose how to add a device, both choices opening AddDeviceActivity with this
 * activity's own launch extras copied onto the intent. On creation it asks for camera and location
 * permission. The factory entry adds a "no camera" flag after a one-second notice when camera
 * permission is missing and no rationale should be shown, and the search entry passes "fragment"
 * set to 3. When AddDeviceActivity returns RESULT_OK, this activity returns RESULT_OK too and
 * closes.
 */
package com.seltedor.opro9home.ui.binding;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.seltedor.opro9home.BaseActivity;
import com.seltedor.opro9home.R;

import java.util.Timer;
import java.util.TimerTask;

public class SetupFilterActivity extends BaseActivity {

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorStatusBar(this);
        setContentView(R.layout.activity_binding_setup_choose);
        activity = this;
        int hasCameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // Same permission list and request code as the scan fragment; the answer is not acted
            // on here, only passed to super.
            if (Build.VERSION.SDK_INT > 28) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 999);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION}, 999);
            }
        }

        findViewById(R.id.leftImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.linearFactory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale is false both when the user was never
                    // asked and after "don't ask again", so either case takes the notice path
                    // below.
                    boolean showCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
                    if (!showCameraRationale) {
                        final Dialog dialog = new Dialog(activity);
                        dialog.setContentView(R.layout.view_loading);
                        TextView progressText = dialog.findViewById(R.id.progressText);
                        progressText.setText("將轉至手動綁定頁面");
                        dialog.create();
                        dialog.show();
                        // Timer runs its task on its own background thread after 1000 ms;
                        // cancelling it inside the task ends that thread once the activity is
                        // launched.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, AddDeviceActivity.class);
                                intent.putExtra("no camera", true);
                                // putExtras copies every extra from this activity's launch intent,
                                // so the caller's data reaches AddDeviceActivity; all three
                                // launches use request code 100.
                                startActivityForResult(intent.putExtras(getIntent()), 100);
                                dialog.dismiss();
                                timer.cancel();
                            }
                        }, 1000);
                    } else {
                        Intent intent = new Intent(activity, AddDeviceActivity.class);
                        startActivityForResult(intent.putExtras(getIntent()), 100);
                    }
                } else {
                    Intent intent = new Intent(activity, AddDeviceActivity.class);
                    startActivityForResult(intent.putExtras(getIntent()), 100);
                }
            }
        });

        findViewById(R.id.linearSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AddDeviceActivity.class);
                // Unlike the factory entry, this passes "fragment" set to 3 and never adds the "no
                // camera" flag.
                intent.putExtra("fragment", 3);
                startActivityForResult(intent.putExtras(getIntent()), 100);
            }
        });
    }

    /**
     * Hands AddDeviceActivity's result on to the screen that opened this one, which reloads on
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code isn't checked, so any launched activity's RESULT_OK closes this one;
        // other results leave it open to choose again.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String logTag() {
        return null;
    }

    @Override
    public void toolbarClickLeft(View V) {

    }

    @Override
    public void toolbarClickRight(View V) {

    }

}
