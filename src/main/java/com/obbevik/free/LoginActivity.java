/*
 * Shows a sign-in screen that checks a username and password against a configurable server and
 * opens MainActivity for an active account. On start, onCreate fetches a remote JSON record that
 * can prompt for an update and overwrite the host, signup path, ad ids and other settings in
 * AppPreferences. bindViews wires the form and must run after prefs and config exist. Both
 * requests go through the shared AppData.requestQueue, and one ProgressDialog is shown before each
 * request and dismissed by its response or error listener. Results are reported with toasts.
 */
package com.obbevik.free;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextInputLayout usernameLayout;
    private EditText usernameInput;
    private TextInputLayout passwordLayout;
    private EditText passwordInput;
    private Button signInButton;
    private Button signUpButton;
    /**
     * Holds the most recent login request; a new instance replaces it on each valid sign-in click.
     */
    private StringRequest loginRequest;
    private ProgressDialog progressDialog;
    /**
     * Set on each sign-in click and read later by the login response listener when saving
     * remembered credentials.
     */
    private String username;
    private String password;
    private CheckBox rememberCheckBox;
    private SharedPreferences prefs;
    AppPreferences config;

    /**
     * Called from onCreate and again after a configuration change, so it rebinds every view and
     * listener from the current layout; it reads prefs, so prefs must be assigned before the first
     * call.
     */
    private void bindViews(Bundle savedInstanceState) {
        usernameLayout = findViewById(R.id.textinputlayout_username);
        usernameInput = findViewById(R.id.edittext_username);
        passwordLayout = findViewById(R.id.textinputlayout_password);
        passwordInput = findViewById(R.id.edittext_password);
        signInButton = findViewById(R.id.button_signin);
        signUpButton = findViewById(R.id.button_signup);
        rememberCheckBox = findViewById(R.id.checkbox_remember);

        // A null bundle means a fresh start, so the form is filled from the remembered login;
        // otherwise the keys written by onConfigurationChanged are restored.
        if (savedInstanceState == null) {
            String lastUsername = prefs.getString("lastUsername", "");
            // The stored password goes through AppPreferences.decrypt, matching the encrypt call
            // used when it is saved after a successful login.
            String lastPassword = AppPreferences.decrypt(prefs.getString("lastPassword", ""));
            usernameInput.setText(lastUsername);
            passwordInput.setText(lastPassword);

            // A non-empty remembered username means the fields are already filled, so the keyboard
            // stays hidden and focus goes to the sign-in button for a single tap.
            if (lastUsername.isEmpty()) {
                rememberCheckBox.setChecked(false);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                rememberCheckBox.setChecked(true);
                signInButton.requestFocus();
            }
        } else {
            usernameInput.setText(savedInstanceState.getString("username"));
            passwordInput.setText(savedInstanceState.getString("password"));
            rememberCheckBox.setChecked(savedInstanceState.getBoolean("remember"));
        }

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is read at click time, so a MainURL applied by the update check is used
                // even when it arrives after the screen is shown; "a" becomes "a/" so the endpoint
                // name appends as a path segment.
                String host = config.getHost();
                if (! host.endsWith("/")) {
                    host = host + "/";
                }
                // The username is trimmed but the password is not, so "  bob " is sent as "bob"
                // while spaces in a password are kept.
                username = usernameInput.getText().toString().trim();
                password = passwordInput.getText().toString();

                // Both fields are checked before deciding, so one click marks every empty field
                // rather than stopping at the first.
                if (username.isEmpty()) {
                    usernameLayout.setErrorEnabled(true);
                    usernameLayout.setError("Please Enter Username");
                    usernameLayout.setHapticFeedbackEnabled(true);
                    usernameLayout.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } else {
                    usernameLayout.setErrorEnabled(false);
                }

                if (password.isEmpty()) {
                    passwordLayout.setErrorEnabled(true);
                    passwordLayout.setError("Please Enter Password");
                    usernameLayout.setHapticFeedbackEnabled(true);
                    usernameLayout.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } else {
                    passwordLayout.setErrorEnabled(false);
                }

                // The error-enabled flags set just above act as the validation result; the request
                // is built only when neither field is flagged.
                if (!usernameLayout.isErrorEnabled() && !passwordLayout.isErrorEnabled()) {

                    username = usernameInput.getText().toString().trim();
                    password = passwordInput.getText().toString();

                    // Both values are URL-encoded so characters such as "&" or spaces in them
                    // cannot break the query string.
                    String loginUrl = host + "panel_api.php?mode=live&username=" +
                            URLEncoder.encode(username) + "&password=" +
                            URLEncoder.encode(password);

                    loginRequest = new StringRequest(Request.Method.GET, loginUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (progressDialog != null)
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            // The raw body is cached before parsing, so even a response that later
                            // fails to parse is stored under dataCache.
                            prefs.edit().putString("dataCache", AppPreferences.encrypt(response)).apply();
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                JSONObject userInfo = responseJson.getJSONObject("user_info");
                                AppData.userInfo = new UserInfo(userInfo);
                                // Only auth values 0 and 1 are handled; any other value falls
                                // through with no message, after the dialog has already been
                                // dismissed.
                                int authStatus = AppData.userInfo.getAuth();
                                if (authStatus == 0) {
                                    Toast.makeText(LoginActivity.this, "invalid username/password", Toast.LENGTH_LONG).show();
                                } else if (authStatus == 1) {
                                    String userStatus = AppData.userInfo.getStatus();
                                    // The status match ignores case, so "Active" and "ACTIVE" both
                                    // pass; any status other than active, banned or disabled is
                                    // reported as expired.
                                    if (userStatus.toLowerCase().equals("active")) {
                                        // The remembered username is what bindViews later uses to
                                        // decide whether to prefill the form.
                                        if (rememberCheckBox.isChecked()) {
                                            prefs.edit()
                                                    .putString("lastUsername", username)
                                                    .putString("lastPassword", AppPreferences.encrypt(password))
                                                    .putLong("lastLogin", System.currentTimeMillis())
                                                    .apply();
                                        } else {
                                            // Unchecking remember clears any earlier saved
                                            // credentials but still records the login time.
                                            prefs.edit()
                                                    .putString("lastUsername", "")
                                                    .putString("lastPassword", "")
                                                    .putLong("lastLogin", System.currentTimeMillis())
                                                    .apply();
                                        }

                                        // finish removes this screen from the back stack, so Back
                                        // from MainActivity does not return to the login form.
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                        finish();
                                    } else if (userStatus.toLowerCase().equals("banned")) {
                                        Toast.makeText(LoginActivity.this, "This account has been banned", Toast.LENGTH_LONG).show();
                                    } else if (userStatus.toLowerCase().equals("disabled")) {
                                        Toast.makeText(LoginActivity.this, "This account has been disabled", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(LoginActivity.this, "This account has expired", Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                // A body without a user_info object lands here and is reported as
                                // a connection problem.
                                e.printStackTrace();
                                Toast.makeText(LoginActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Dismissing on error as well keeps the non-cancelable dialog from
                            // blocking the screen after a failed request.
                            if (progressDialog != null)
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();
                        }
                    });
                    // The queue is created lazily on the application context and kept in AppData,
                    // so whichever request runs first builds it and later ones reuse it.
                    if (AppData.requestQueue == null) {
                        AppData.requestQueue = Volley.newRequestQueue(getApplicationContext());
                    }
                    progressDialog.show();
                    AppData.requestQueue.add(loginRequest);
                }
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception while launching WebActivity is only logged, leaving the login
                    // screen as it was.
                    startActivity(new Intent(LoginActivity.this, WebActivity.class).putExtra("link", config.getSignupPath()).putExtra("title", "Sign up"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-inflates the layout and rebinds the views, packing the current field values into a bundle
     * first so bindViews restores them instead of reloading the remembered login.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Bundle bundle = new Bundle();
        bundle.putString("username", usernameInput.getText().toString());
        bundle.putString("password", passwordInput.getText().toString());
        bundle.putBoolean("remember", rememberCheckBox.isChecked());
        // The old view references become stale after setContentView, which is why the values are
        // read before this call.
        setContentView(R.layout.activity_login);
        bindViews(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // config and prefs must be set before bindViews at the end of this method, since its
        // prefill branch and its click listeners use them.
        config = new AppPreferences(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialog is not cancelable, so it stays until one of the request listeners dismisses
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);

        // The update check uses the one-argument StringRequest constructor, which issues a GET to
        // the path in the update_check_path string resource.
        StringRequest updateRequest = new StringRequest(getString(R.string.update_check_path), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    Log.i("mytag", "response: " + response);

                    // A missing DATA array or an empty one throws here, so none of the settings
                    // below are applied.
                    JSONObject fullResponse = new JSONObject(response);
                    JSONArray dataArray = fullResponse.getJSONArray("DATA");
                    JSONObject data = dataArray.getJSONObject(0);

                    try {
                        // Problems reading the update fields show a short "error" toast but do not
                        // stop the settings below from being applied.
                        final int version = data.getInt("Version");
                        int myVersion = 10058;

                        // The dialog appears only when the server's Version is greater than the
                        // fixed value in myVersion; equal or lower values skip it.
                        if (version > myVersion) {
                            String updateMsg = data.getString("Message");
                            final String updateUrl = data.getString("UrlUpdate");
                            String buttonName =  data.getString("BtName");

                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setTitle("Important!")
                                    .setMessage(updateMsg)
                                    .setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // throws if the update link is not a valid URL
                                                new URL(updateUrl);
                                                // Opening the link finishes this activity, so the
                                                // user leaves the login screen for the update page;
                                                // an invalid link is only logged and the dialog
                                                // closes.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }catch (Exception e) {
                        Toast.makeText(LoginActivity.this, "error", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    Log.i("mytag", "update not required");

                    // Each getString throws if its key is absent, which skips every later key in
                    // this sequence, so their order matters.
                    String mainUrl = data.getString("MainURL");
                    if (mainUrl != null) {
                        // A JSON null comes back from getString as the text "null", so this check
                        // leaves the current host unchanged when the server sends null.
                        if (!mainUrl.equalsIgnoreCase("null")) {
                            config.setHost(mainUrl.trim());
                        }
                    }

                    String signupPath = data.getString("SignupURL");
                    if (signupPath != null) {
                        if (!signupPath.equalsIgnoreCase("null")) {
                            config.setSignupPath(signupPath.trim());
                        }
                    }

                    String banner = data.getString("Banner");
                    if (banner != null) {
                        if (!banner.equalsIgnoreCase("null")) {
                            // Banner and interstitial are stored in static AppPreferences fields,
                            // so they last only for the process, unlike the values passed to
                            // config setters.
                            AppPreferences.banner = banner;
                        }
                    }

                    String interstitial = data.getString("Interstitial");
                    if (interstitial != null) {
                        if (!interstitial.equalsIgnoreCase("null")) {
                            AppPreferences.interstitial = interstitial;
                        }
                    }

                    String premiumIptv = data.getString("PremiumIPTV");
                    if (premiumIptv != null) {
                        if (!premiumIptv.equalsIgnoreCase("null")) {
                            config.setPremiumIptv(premiumIptv.trim());
                        }
                    }

                    String fbPath = data.getString("Facebook");
                    if (fbPath != null) {
                        if (!fbPath.equalsIgnoreCase("null")) {
                            config.setFbPath(fbPath.trim());
                        }
                    }

                    String appDesc = data.getString("AboutMSG");
                    if (appDesc != null) {
                        if (!appDesc.equalsIgnoreCase("null")) {
                            config.setAppDescription(appDesc);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only the dialog is dismissed on failure; the host, signup path and other
                // settings keep their stored values.
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("mytag", "failed to fetch data");
            }
        });
        // The dialog is shown before the request is queued so that a quick response cannot dismiss
        // it before it appears.
        progressDialog.show();
        if (AppData.requestQueue == null) {
            AppData.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        AppData.requestQueue.add(updateRequest);
        // Views are bound after the update request is queued, so the form is usable while the
        // check is still pending, though the dialog covers it.
        bindViews(savedInstanceState);
    }
}
