package com.seltedor.opro9home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the manifest's launcher under Robolectric as Android would
 * (or the activity named by -Dstart.activity), follows the activities it starts, prints the screen
 * that shows with its texts and writes its PNG under target/screens/. With -Dstart.press=all it
 * first presses each button of the screen in turn, waiting for the screen to settle after each.
 * The stand-ins it talks to run on their settings' addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "");
        Activity activity = name.isEmpty() ? AppHarness.launch()
                : AppHarness.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), name));
        AppHarness.settle(2000);
        if ("all".equals(System.getProperty("start.press"))) {
            List<Button> buttons = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), buttons);
            for (Button button : buttons) {
                System.out.println("Press: " + button.getText());
                button.performClick();
                waitForScreen(activity);
            }
        }
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : AppHarness.texts(activity)) {
            System.out.println("  " + text);
        }
        System.out.println("PNG: " + AppHarness.png(activity, activity.getClass().getSimpleName()));
    }

    private static void collect(View view, List<Button> buttons) {
        if (view instanceof Button && view.isEnabled() && view.getVisibility() == View.VISIBLE) {
            buttons.add((Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    /** Waits until the screen's texts stay the same for 2 s, at most 15 s. */
    private static void waitForScreen(Activity activity) {
        long end = System.currentTimeMillis() + 15000;
        List<String> before = AppHarness.texts(activity);
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2000) {
            AppHarness.settle(200);
            List<String> now = AppHarness.texts(activity);
            if (!now.equals(before)) {
                before = now;
                stableSince = System.currentTimeMillis();
            }
        }
    }
}
