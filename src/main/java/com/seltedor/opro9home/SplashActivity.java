package com.seltedor.opro9home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.opro9home.mvc.API;
import com.seltedor.opro9home.mvc.SavedData;
import com.seltedor.opro9home.ui.login.SignInActivity;
import com.seltedor.opro9home.ui.main.MainActivity;
import com.seltedor.opro9home.utils.AppSP;

/**
 * The launcher: sets up the shared CviAPI, the API facade and SavedData, then opens the main
 * screen when a session is stored, else the sign-in screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    public String logTag() {
        return SplashActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedApi = new CviAPI(getApplicationContext(), AppSP.getInstance(this).getServerNumber());
        API.getInstance(sharedApi);
        SavedData.getInstance(getApplicationContext());

        Intent next = new Intent(this, sharedApi.isLogin() ? MainActivity.class : SignInActivity.class);
        startActivity(next);
        finish();
    }

    @Override
    public void toolbarClickLeft(View view) {}

    @Override
    public void toolbarClickRight(View view) {}
}
