package com.seltedor.opro9home;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.seltedor.iot_lib.api.CviAPI;

/**
 * Base of the app's screens: the shared CviAPI (set up by SplashActivity, rebuilt by the sign-in
 * screen) and the shared toolbar, whose left and right buttons call toolbarClickLeft and
 * toolbarClickRight.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected static CviAPI sharedApi;

    public abstract String logTag();

    public abstract void toolbarClickLeft(View view);

    public abstract void toolbarClickRight(View view);

    /**
     * Colours the status bar with the theme's dark primary colour.
     */
    public void colorStatusBar(Activity activity) {
        TypedValue color = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, color, true);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color.data);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Ends the session: tokens, caches and the broker connection.
     */
    public void logout() {
        sharedApi.logout();
    }
}
