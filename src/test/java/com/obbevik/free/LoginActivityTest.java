/*
 * Robolectric tests of the sign-in screen against the StubServer panel, which runs for the whole
 * class. Each test launches the manifest's launcher activity and waits for the progress dialog of
 * the update check to close. It then drives the username, password and remember fields and the
 * buttons, and checks the toasts, dialogs, started intents and stored preferences that follow.
 * Tests that change the stub's data or stop the stub restore the default data in a finally block,
 * so later tests get the usual answers.
 */
package com.obbevik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    /**
     * A class rule, so one stub serves every test; the expected URLs below point at this stub.
     */
    @ClassRule
    public static final TestRule SERVER = StubServer.running();

    // starts the launcher activity of the manifest and waits for the update check
    private void launch() throws Exception {
        // Installed first so the provider exists before the activity starts; repeated calls are
        // harmless.
        FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest's launcher is still the login screen.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        activity = controller.get();
        // Polls until no progress dialog is showing, which means the update check has finished and
        // its answer has been handled.
        StubServer.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private void signIn(String username, String password, boolean remember) throws Exception {
        ((EditText) activity.findViewById(R.id.edittext_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkbox_remember)).setChecked(remember);
        // Reset so that the next toast read belongs to this sign-in and not to an earlier one.
        ShadowToast.reset();
        activity.findViewById(R.id.button_signin).performClick();
    }

    private String toastAfterSignIn(String username, String password) throws Exception {
        signIn(username, password, false);
        // The latest toast is null until one is shown after the reset, so this waits for this
        // sign-in's answer.
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void updateCheckStoresThePanelSettings() throws Exception {
        // Cleared first so the asserts prove that the update check fills these static ad unit
        // fields, rather than a value left over from before.
        AppPreferences.banner = "";
        AppPreferences.interstitial = "";
        launch();
        AppPreferences config = new AppPreferences(activity);
        assertEquals("http://localhost:8080", config.getHost());
        assertEquals("http://localhost:8080/signup", config.getSignupPath());
        assertEquals("http://localhost:8080/premium", config.getPremiumIptv());
        assertEquals("http://localhost:8080/facebook", config.getFbPath());
        assertTrue(config.getAboutHtml().contains("Live TV and movies from the stub panel."));
        assertEquals("banner-unit", AppPreferences.banner);
        assertEquals("interstitial-unit", AppPreferences.interstitial);
        // With the stub's default data no AlertDialog appears, so no update prompt was shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void newerVersionAsksToUpdateAndNullValuesAreSkipped() throws Exception {
        // The stub answers with a higher version and a null premium link. The null must be
        // skipped, leaving the stored default in place.
        StubServer.start(StubServer.dataWith("Version=10059", "PremiumIPTV=null"));
        try {
            launch();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("http://portal.example/register//form.php?id=2", new AppPreferences(activity).getPremiumIptv());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the click's handler run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent update = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            assertEquals("http://localhost:8080/download", update.getDataString());
            // Accepting the update opens the download page in a viewer and closes the login
            // screen.
            assertTrue(activity.isFinishing());
        } finally {
            StubServer.start(StubServer.DATA);
        }
    }

    @Test
    public void signInOpensTheMainScreenAndRemembersTheUser() throws Exception {
        launch();
        // The remember box is checked, so the next launch should fill the fields in again.
        signIn("alice", "secret", true);
        StubServer.waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Active", AppData.userInfo.getStatus());
        // The password is kept somewhere, since the next launch fills it in, but its plain text
        // appears in no preference value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getAll().toString().contains("secret"));

        // A second launch builds a new activity on the same preferences, so the filled-in fields
        // come from storage.
        launch();
        assertEquals("alice", ((EditText) activity.findViewById(R.id.edittext_username)).getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.edittext_password)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_remember)).isChecked());

        signIn("alice", "secret", false);
        StubServer.waitFor(() -> activity.isFinishing());
        // Signing in without remember stores an empty username instead of removing the key, since
        // the null default is not what comes back.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("lastUsername", null));
    }

    @Test
    public void refusedSignInsTellWhy() throws Exception {
        launch();
        // A username of only a space counts as empty. Both field layouts show errors and no
        // waiting dialog stays open.
        signIn(" ", "", false);
        assertTrue(((TextInputLayout) activity.findViewById(R.id.textinputlayout_username)).isErrorEnabled());
        assertTrue(((TextInputLayout) activity.findViewById(R.id.textinputlayout_password)).isErrorEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Each stub account answers with a different refusal, and each refusal maps to its own
        // toast. None of them closes the screen.
        assertEquals("invalid username/password", toastAfterSignIn("alice", "wrong"));
        assertEquals("This account has been banned", toastAfterSignIn("bob", "secret"));
        assertEquals("This account has been disabled", toastAfterSignIn("carol", "secret"));
        assertEquals("This account has expired", toastAfterSignIn("dave", "secret"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noAnswerClosesTheWaitDialogAndSaysSo() throws Exception {
        // With the stub stopped, nothing answers on the host.
        StubServer.stop();
        try {
            // The host is set directly because the update check, which normally stores it, gets no
            // answer.
            new AppPreferences(RuntimeEnvironment.getApplication()).setHost("http://localhost:8080");
            launch();
            assertEquals("Could not fetch data. Please check you internet connection and try again",
                    toastAfterSignIn("alice", "secret"));
        } finally {
            StubServer.start(StubServer.DATA);
        }
    }

    @Test
    public void rotationKeepsWhatWasTyped() throws Exception {
        launch();
        ((EditText) activity.findViewById(R.id.edittext_username)).setText("typed");
        ((CheckBox) activity.findViewById(R.id.checkbox_remember)).setChecked(true);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the same instance only when the activity handles orientation changes
        // itself. assertSame checks this, and the typed text and the box survive.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertEquals("typed", ((EditText) activity.findViewById(R.id.edittext_username)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_remember)).isChecked());
    }

    @Test
    public void signUpOpensTheSignupPage() throws Exception {
        launch();
        // The sign-up button starts WebActivity, and that intent is then used to build the
        // activity so its WebView load can be checked.
        activity.findViewById(R.id.button_signup).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Sign up", web.getStringExtra("title"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("Sign up", page.getTitle().toString());
        // WebActivity sets the WebView as its content view, so it is the first child of the
        // content frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8080/signup", shadowOf(webView).getLastLoadedUrl());
    }
}
