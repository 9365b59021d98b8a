/*
 * Robolectric tests that drive the Settings tab of a signed-in MainActivity against the cloud that
 * AppHarness.cloud() serves. Each test starts in setUp as the member Hana with the Settings tab
 * selected. The helpers turn view ids into clicks and text entry, and check the latest toast or
 * the latest dialog's progress text. The firmware tests also connect their own Paho MQTT client to
 * the app's broker and publish device shadow updates as a second phone would. Tests that change
 * Locale restore it in a finally block, so later tests keep the default.
 */
package com.seltedor.opro9home.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.opro9home.AppHarness;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.SplashActivity;
import com.seltedor.opro9home.ui.login.SignInActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The Settings tab's jobs after a sign-in, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The account's sign-in password, and the correct "old password" in the password-change tests.
     */
    private static final String PASSWORD = "secret-123";
    /**
     * Most tests keep the activity from setUp, but the firmware-update test swaps in a relaunched
     * one, and every helper reads this field, so they follow it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.cloud();
        AppHarness.freshInstall();
        main = AppHarness.signedIn("Hana", PASSWORD);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        AppHarness.settle(300);
    }

    /**
     * Tests check this text with contains, not equals, so any words around the name don't matter.
     */
    private String greeting() {
        return ((TextView) main.findViewById(R.id.text_view_hello_user_name)).getText().toString();
    }

    /**
     * Settling after each click lets the click's work run before the next assertion: navigation,
     * validation toasts and dialogs.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        AppHarness.settle(300);
    }

    /**
     * Setting the text doesn't settle; the tap that follows does.
     */
    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast is compared, so a toast with the same text left from an earlier step
     * would pass this at once. It suits answers that come back from the cloud after a delay.
     */
    private void waitForToast(int text) {
        AppHarness.waitUntil(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * Passing 0 asks only whether any dialog is showing. Any other resource id also requires the
     * dialog's progressText to show that string. No dialog at all gives false.
     */
    private boolean dialogShows(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && (text == 0
                || main.getString(text).equals(((TextView) dialog.findViewById(R.id.progressText)).getText().toString()));
    }

    /** Opens the firmware page's row of the named device and waits for its info. */
    private void openUpdateInfo(String name) {
        ListView list = main.findViewById(R.id.list_device_firmware_update);
        // The list must reach exactly two rows, so callers bind two devices first.
        AppHarness.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row whose display name matches is clicked, not just the first.
            if (((BindingDevice) list.getAdapter().getItem(i)).getDisplayName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // An enabled start button is taken as the sign that the device's update info has loaded.
        // The extra settle gives the page more time afterwards.
        AppHarness.waitUntil(() -> main.findViewById(R.id.btn_device_start_update).isEnabled(), 10000);
        AppHarness.settle(1000);
    }

    /**
     * All three fields are filled before the single submit tap, so each call replaces whatever the
     * previous call typed.
     */
    private void changePassword(String old, String update, String again) {
        type(R.id.edit_text_user_old_password_edit, old);
        type(R.id.edit_text_user_new_password_edit, update);
        type(R.id.edit_text_user_new_password_again_edit, again);
        tap(R.id.btn_user_password_edit);
    }

    @Test
    public void greetingShowsTheMembersNameAndFollowsANameChange() throws Exception {
        AppHarness.waitUntil(() -> greeting().contains("Hana"), 10000);

        tap(R.id.text_view_change_name);
        type(R.id.edit_text_user_edit, " ");
        tap(R.id.btn_user_edit);
        // The blank-name toast is asserted right after the tap, with no wait, while the success
        // toast is awaited.
        assertEquals(main.getString(R.string.text_enter_user_name), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_text_user_edit, "Hana Ito");
        tap(R.id.btn_user_edit);
        waitForToast(R.string.text_change_user_name_success);
        AppHarness.waitUntil(() -> greeting().contains("Hana Ito"), 10000);
        AppHarness.png(main, "settings-greeting");
    }

    @Test
    public void passwordChangeChecksItsFieldsAndRefusesAWrongOldPassword() {
        tap(R.id.text_view_change_password);
        changePassword("", "", "");
        assertEquals(main.getString(R.string.text_change_old_password_empty), ShadowToast.getTextOfLatestToast());
        // "short" has 5 characters, below the 8 the app requires.
        changePassword(PASSWORD, "short", "short");
        assertEquals(main.getString(R.string.text_change_new_password_more_than_8), ShadowToast.getTextOfLatestToast());
        changePassword(PASSWORD, "new-secret-1", "new-secret-2");
        assertEquals(main.getString(R.string.text_change_new_password_need_same), ShadowToast.getTextOfLatestToast());
        // New "secret-123 " and repeat "secret-123" differ only by a trailing space, yet the
        // expected toast says the new password equals the old one. So the app's comparison must
        // ignore that space, which also keeps it from reporting a mismatch.
        changePassword(PASSWORD, PASSWORD + " ", PASSWORD);
        assertEquals(main.getString(R.string.text_change_password_same), ShadowToast.getTextOfLatestToast());
        // Asserting again after a pause shows that no later toast replaced the refusal.
        AppHarness.settle(1000);
        assertEquals(main.getString(R.string.text_change_password_same), ShadowToast.getTextOfLatestToast());

        // Only this case reaches the cloud, so its refusal is awaited rather than asserted at
        // once.
        changePassword("not-my-password", "new-secret-1", "new-secret-1");
        waitForToast(R.string.text_change_password_wrong);
    }

    @Test
    public void aGoodPasswordChangeLogsOutAndRestartsAtTheLauncher() throws Exception {
        tap(R.id.text_view_change_password);
        changePassword(PASSWORD, "new-secret-1", "new-secret-1");
        waitForToast(R.string.text_change_password_success);
        // A successful change finishes MainActivity by itself. The launch that follows is read
        // from the application's shadow.
        AppHarness.waitUntil(main::isFinishing, 5000);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Starting the launcher again lands on sign-in, so the change also signed the member out.
        assertEquals(SignInActivity.class, AppHarness.start(next).getClass());
    }

    @Test
    public void userGuideFollowsTheLocale() throws Exception {
        Locale before = Locale.getDefault();
        try {
            // The locale is switched before the tap so the guide page is built in Japanese.
            Locale.setDefault(Locale.JAPAN);
            tap(R.id.ll_user_guide);
            assertEquals(R.id.navigation_user_guide,
                    Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
            String guide = ((TextView) main.findViewById(R.id.text_view_user_guide)).getText().toString();
            // The guide must contain this Japanese word.
            assertTrue(guide.contains("ホーム"));
        } finally {
            Locale.setDefault(before);
        }
        AppHarness.png(main, "user-guide");
    }

    @Test
    public void privacyAndStoreLinksOpenTheBrowser() {
        Locale before = Locale.getDefault();
        try {
            // The locale is pinned to US for the expected privacy-policy address.
            Locale.setDefault(Locale.US);
            tap(R.id.ll_privacy_policy);
            Intent privacy = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, privacy.getAction());
            assertEquals("https://www.opro9.com/privacy-policy/", privacy.getDataString());
            tap(R.id.ll_opro9_store);
            // For the store link only the view action is checked.
            assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void logoutReturnsToTheLauncherAndSignIn() {
        tap(R.id.btn_logout);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = AppHarness.start(next);
        assertEquals(SignInActivity.class, screen.getClass());
    }

    @Test
    public void aPasswordChangeLeftAtOnceStillRestartsAtTheLauncher() {
        tap(R.id.text_view_change_password);
        changePassword(PASSWORD, "new-secret-1", "new-secret-1");
        waitForToast(R.string.text_change_password_success);
        // Leaving the page right after the success toast must not stop the logout and restart.
        tap(R.id.leftImageView);
        AppHarness.waitUntil(main::isFinishing, 5000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firmwareListClosesItsDialogOnAFailedHomeListAndListsTheHomesThatAnswer() throws Exception {
        AppHarness.bind("Cvi-Outlet4a1b27", "20481736");
        String cabin = AppHarness.home("Cabin");
        // The next home-list request fails. The progress dialog must still close.
        AppHarness.cloud().failNext("POST /app/user/home/", "");
        tap(R.id.text_view_firmware_update);
        AppHarness.waitUntil(() -> !dialogShows(0), 10000);

        tap(R.id.leftImageView);
        // This time only the device request for the Cabin home fails. The list should still show
        // the one device from the home that answered, with no dialog left.
        AppHarness.cloud().failNext("POST /app/user/device/", cabin);
        tap(R.id.text_view_firmware_update);
        ListView list = main.findViewById(R.id.list_device_firmware_update);
        AppHarness.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        assertFalse(dialogShows(0));
    }

    @Test
    public void anUpdateStartedFromAnotherPhoneShowsOnlyOnItsDevicesPage() throws Exception {
        String outlet = AppHarness.bind("Cvi-Outlet4a1b27", "20481736");
        AppHarness.bind("Cvi-Lightbulb4a1c58", "57302914");
        // A fresh launch makes MainActivity load the two newly bound devices. The Settings tab is
        // then selected again by hand.
        main = (MainActivity) AppHarness.launch();
        AppHarness.settle(3000);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        AppHarness.settle(300);
        // Reads the same system property as the app's MQTT manager, with the same default, so both
        // clients reach one broker. The nanoTime suffix gives each run its own client id.
        MqttClient phone = new MqttClient(System.getProperty("cviot.mqtt_url", "tcp://127.0.0.1:1883"),
                "another-phone-" + System.nanoTime(), new MemoryPersistence());
        phone.connect();
        // Dashes are dropped from the outlet's id, so an id such as "ab-12" gives
        // "$aws/things/ab12/shadow/update".
        String topic = "$aws/things/" + outlet.replace("-", "") + "/shadow/update";
        byte[] start = "{\"state\":{\"desired\":{\"F2\":true}}}".getBytes(StandardCharsets.UTF_8);

        tap(R.id.text_view_firmware_update);
        openUpdateInfo("Light");
        // The update is for the outlet while the light's page is open. After the pause there must
        // be no dialog and no success toast.
        phone.publish(topic, start, 0, false);
        AppHarness.settle(3500);
        assertFalse(dialogShows(0));
        assertFalse(main.getString(R.string.tip_update_firmware_success).equals(ShadowToast.getTextOfLatestToast()));

        tap(R.id.leftImageView);
        openUpdateInfo("Outlet");
        phone.publish(topic, start, 0, false);
        // With the outlet's page open, the same message must bring up the updating dialog and then
        // the success toast.
        AppHarness.waitUntil(() -> dialogShows(R.string.tip_updating_firmware), 10000);
        waitForToast(R.string.tip_update_firmware_success);
        phone.disconnect();
    }
}
