/*
 * Runs each account job from the launcher activity against AppHarness.cloud: registering, signing
 * in, checking the sign-in form, choosing a server, resetting a password and keeping a session.
 * The form helpers set field text directly, so validation runs as it would when typing. Server
 * answers arrive asynchronously and are awaited through AppHarness.waitUntil. Delayed finishes are
 * reached by advancing the main looper's clock instead of sleeping. setUp leaves a fresh install
 * with no session, so AppHarness.launch opens the sign-in screen, except where a test signs in
 * first.
 */
package com.seltedor.opro9home.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seltedor.opro9home.AppHarness;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.ui.main.MainActivity;
import com.seltedor.opro9home.ui.register.RegisterActivity;
import com.seltedor.opro9home.utils.AppSP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The account jobs, each from the app's launcher against the cloud stand-in: register, sign in,
 * forgot password and the session across starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * One password serves every account created here; it passes the sign-in form's checks, as the
     * tests below assume.
     */
    private static final String PASSWORD = "secret-123";

    @Before
    public void setUp() throws Exception {
        AppHarness.cloud();
        AppHarness.freshInstall();
    }

    /**
     * setText fires the field's text watchers, which is how the form errors and button states
     * asserted below are produced.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns as soon as the login click is made, so callers wait for its toast or for the
     * activity to finish.
     */
    private static Activity signIn(String email, String password) {
        Activity signIn = AppHarness.launch();
        type(signIn, R.id.account, email);
        type(signIn, R.id.password, password);
        signIn.findViewById(R.id.login).performClick();
        return signIn;
    }

    @Test
    public void registerCreatesAnAccountAndRefusesATakenEmail() throws Exception {
        Activity signIn = AppHarness.launch();
        signIn.findViewById(R.id.register).performClick();
        // The register button starts another activity; AppHarness.open brings up the started
        // intent so it can be driven.
        Activity register = AppHarness.open(AppHarness.nextStarted());
        assertEquals(RegisterActivity.class, register.getClass());
        Button button = register.findViewById(R.id.btn_register);
        String email = AppHarness.newEmail();

        type(register, R.id.input_name, "Amy");
        // An address ending in @ is rejected while typed, with an error on the field and the
        // button disabled.
        type(register, R.id.input_email, "amy@");
        assertFalse(button.isEnabled());
        assertEquals(register.getString(R.string.invalid_account), ((EditText) register.findViewById(R.id.input_email)).getError());
        type(register, R.id.input_email, email);
        type(register, R.id.input_password, PASSWORD);
        assertTrue(button.isEnabled());
        button.performClick();
        TextView message = register.findViewById(R.id.register_text_input_error);
        AppHarness.waitUntil(() -> message.getVisibility() == View.VISIBLE, 10000);
        assertEquals(register.getString(R.string.tip_register_success), message.getText().toString());
        AppHarness.png(register, "register-success");
        // Advances the main looper by four seconds, enough for the success message to be followed
        // by the screen closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(register.isFinishing());

        // Reopens the register screen with the same intent to try the address that is now taken.
        Activity again = AppHarness.open(register.getIntent());
        type(again, R.id.input_name, "Amy");
        type(again, R.id.input_email, email);
        type(again, R.id.input_password, PASSWORD);
        again.findViewById(R.id.btn_register).performClick();
        TextView error = again.findViewById(R.id.register_text_input_error);
        AppHarness.waitUntil(() -> error.getVisibility() == View.VISIBLE, 10000);
        // The refusal shows a non-empty message that differs from the success text, without
        // relying on its exact wording.
        assertFalse(error.getText().toString().equals(again.getString(R.string.tip_register_success)));
        assertFalse(error.getText().toString().isEmpty());
    }

    @Test
    public void signInOpensTheMainScreenAndRefusesAWrongPassword() throws Exception {
        String email = AppHarness.newEmail();
        AppHarness.account(email, PASSWORD, "Ben");

        Activity signIn = signIn(email, "wrong-pass");
        // Waits for any toast, then checks that it is the login failure.
        AppHarness.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(signIn.getString(R.string.text_login_failed), ShadowToast.getTextOfLatestToast());
        // No activity is started after a wrong password, so the user stays on sign-in.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        AppHarness.png(signIn, "sign-in-failed");

        type(signIn, R.id.password, PASSWORD);
        signIn.findViewById(R.id.login).performClick();
        // A right password on the same screen finishes sign-in and starts MainActivity.
        AppHarness.waitUntil(signIn::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInChecksTheFormBeforeEnablingLogin() {
        Activity signIn = AppHarness.launch();
        Button login = signIn.findViewById(R.id.login);
        EditText account = signIn.findViewById(R.id.account);
        EditText password = signIn.findViewById(R.id.password);

        // A value with an @ but no domain ending is flagged as an invalid username.
        type(signIn, R.id.account, "ann@example");
        assertEquals(signIn.getString(R.string.invalid_username), account.getError());
        type(signIn, R.id.account, "ann");
        // Eight characters ending in a space are refused, while the eight digits below enable the
        // login button.
        type(signIn, R.id.password, "1234567 ");
        assertEquals(signIn.getString(R.string.invalid_password), password.getError());
        assertFalse(login.isEnabled());
        type(signIn, R.id.password, "12345678");
        assertTrue(login.isEnabled());
    }

    @Test
    public void longPressOnLoginPicksTheServerForTheNextLogin() throws Exception {
        String email = AppHarness.newEmail();
        AppHarness.account(email, PASSWORD, "Cai");
        Activity signIn = AppHarness.launch();

        signIn.findViewById(R.id.login).performLongClick();
        // Long-pressing the login button opens a list dialog of servers.
        ListView servers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Idling lets the dialog's list lay out its rows; getChildAt only returns rows that have
        // been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        servers.performItemClick(servers.getChildAt(3), 3, 3);
        // The chosen row index is saved as the server number before any login is made.
        assertEquals(3, AppSP.getInstance(signIn).getServerNumber());

        type(signIn, R.id.account, email);
        type(signIn, R.id.password, PASSWORD);
        signIn.findViewById(R.id.login).performClick();
        AppHarness.waitUntil(signIn::isFinishing, 10000);
        MainActivity main = (MainActivity) AppHarness.open(shadowOf(signIn).getNextStartedActivity());
        // After logging in with server 3, the version that MainActivity reports ends in -rc.
        assertTrue(main.getSDKVersion().endsWith("-rc"));
    }

    @Test
    public void forgotPasswordAnswersForKnownAndUnknownEmails() throws Exception {
        String email = AppHarness.newEmail();
        AppHarness.account(email, PASSWORD, "Dan");
        Activity signIn = AppHarness.launch();
        signIn.findViewById(R.id.forgotPwd).performClick();
        Activity forgot = AppHarness.open(AppHarness.nextStarted());
        TextView message = forgot.findViewById(R.id.textinput_error);

        type(forgot, R.id.email, "dan@");
        // A malformed address is refused at once, with no request, so its message is checked
        // without waiting.
        forgot.findViewById(R.id.confirm).performClick();
        assertEquals(forgot.getString(R.string.text_email_form_wrong), message.getText().toString());

        // A new address has no account, so the answer is the invalid-account message.
        type(forgot, R.id.email, AppHarness.newEmail());
        forgot.findViewById(R.id.confirm).performClick();
        AppHarness.waitUntil(() -> message.getText().toString().equals(forgot.getString(R.string.invalid_account)), 10000);
        AppHarness.png(forgot, "forgot-unknown");

        type(forgot, R.id.email, email);
        forgot.findViewById(R.id.confirm).performClick();
        AppHarness.waitUntil(() -> message.getText().toString().equals(forgot.getString(R.string.text_verification_sent)), 10000);
        AppHarness.png(forgot, "forgot-sent");
        // After the sent message the screen closes once 1500 ms of main looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aSessionOpensTheMainScreenUntilLogout() throws Exception {
        String email = AppHarness.newEmail();
        AppHarness.account(email, PASSWORD, "Eve");
        Activity signIn = signIn(email, PASSWORD);
        AppHarness.waitUntil(signIn::isFinishing, 10000);

        // A new launch after a finished sign-in skips the sign-in screen.
        Activity restart = AppHarness.launch();
        assertEquals(MainActivity.class, restart.getClass());

        ((MainActivity) restart).logout();
        // After logout the next launch returns to the sign-in screen.
        Activity afterLogout = AppHarness.launch();
        assertEquals(SignInActivity.class, afterLogout.getClass());
        assertNotNull(afterLogout.findViewById(R.id.login));
    }
}
