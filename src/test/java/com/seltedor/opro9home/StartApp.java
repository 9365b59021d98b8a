package com.seltedor.opro9home;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the manifest's launcher under Robolectric as Android would
 * (or the activity named by -Dstart.activity), follows the activities it starts, prints the screen
 * that shows with its texts and writes its PNG under target/screens/. The stand-ins it talks to
 * run on their settings' addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "");
        Activity activity = name.isEmpty() ? AppHarness.launch()
                : AppHarness.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), name));
        AppHarness.settle(2000);
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : AppHarness.texts(activity)) {
            System.out.println("  " + text);
        }
        System.out.println("PNG: " + AppHarness.png(activity, activity.getClass().getSimpleName()));
    }
}
