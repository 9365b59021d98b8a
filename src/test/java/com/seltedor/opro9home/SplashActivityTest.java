package com.seltedor.opro9home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.seltedor.opro9home.ui.login.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.freshInstall();
    }

    @Test
    public void launcherOpensSignInWithoutSession() {
        Activity screen = AppHarness.launch();

        assertEquals(SignInActivity.class, screen.getClass());
        assertTrue(AppHarness.texts(screen).contains("title: " + screen.getString(R.string.text_login)));
    }
}
