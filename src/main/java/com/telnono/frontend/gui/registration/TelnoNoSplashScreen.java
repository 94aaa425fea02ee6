/*
 * Decides where the app goes at launch. If the "user_stopped_final_regis_activity" flag is still
 * true (VerificationCompleteActivity writes false only when registration completes), the account
 * is logged out first. On the first onResume a logged-in user's session is checked asynchronously,
 * and a user who is not logged in goes to WelcomeActivity. Failures come back through reportEvent,
 * which falls back step by step: the cached session token, then a username login, then an error
 * dialog or cleared preferences. Every other reported event runs initializeAppState, which starts
 * SplashScreenTask.
 */
package com.telnono.frontend.gui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import com.telnono.R;

import unnamed.Analytics;
import unnamed.EventReporter;
import unnamed.ParseAccountManager;
import unnamed.PrefsStore;
import unnamed.SplashScreenFinishRunner;
import unnamed.SplashScreenFinishTask;
import unnamed.SplashScreenTask;
import unnamed.SplashScreenTimer;
import unnamed.UiUtils;

public class TelnoNoSplashScreen extends Activity implements EventReporter {
    /**
     * Passed to splashTimer as both its length and its tick interval.
     */
    private final long splashDurationMs = 3000;
    /**
     * Makes the login check run once per instance even though onResume runs on every return to
     * this screen.
     */
    private boolean started = false;
    /**
     * Username saved while logged in, used later by the logInUserAsync fallbacks.
     */
    private String pendingUsername = null;
    private CountDownTimer splashTimer = null;
    private ProgressBar progressBar = null;

    public static String getPendingUsername(TelnoNoSplashScreen instance) {
        return instance.pendingUsername;
    }

    public static CountDownTimer getSplashTimer(TelnoNoSplashScreen instance) {
        return instance.splashTimer;
    }

    public static ProgressBar getProgressBar(TelnoNoSplashScreen instance) {
        return instance.progressBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnono_splash);
        // A missing flag reads as false, so a first launch does not log anything out.
        boolean cancelled = PrefsStore.get(this, "user_stopped_final_regis_activity", false);

        // Clear the login state if the user
        // canceled the final registration activity.
        if (cancelled) {
            ParseAccountManager.logOut(this);
        }

        started = false;
        progressBar = (ProgressBar) findViewById(R.id.marker_progress);
        splashTimer = new SplashScreenTimer(this, splashDurationMs, splashDurationMs);
        splashTimer.start();
        Analytics.trackAppOpened(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!started) {
            started = true;
            checkLoginAndProceed();
        }
    }

    /**
     * Click handler that opens VerifyPhoneActivity with "getCardInfo" set to true; the splash
     * screen itself stays open.
     */
    public void onConfirm(View view) {
        Intent intent = new Intent(this, VerifyPhoneActivity.class);
        intent.putExtra("getCardInfo", true);
        startActivity(intent);
    }

    private void openWelcomeScreen() {
        startActivity(new Intent(this, WelcomeActivity.class));
        // Finishing keeps Back on the welcome screen from returning to the splash screen.
        finish();
    }

    private void checkLoginAndProceed() {
        if (ParseAccountManager.isLoggedIn(this, true)) {
            pendingUsername = ParseAccountManager.getUsername(this);
            // The result is reported to reportEvent under a task name.
            ParseAccountManager.checkLoggedInAsync(this, this);
        } else {
            openWelcomeScreen();
        }
    }

    private void initializeAppState() {
        // Defaults to true when the preference was never stored.
        boolean speakerModeActive = PrefsStore.get(this, "speaker_outbound_notifications_mode", true);
        ParseAccountManager.setSpeakerMode(this, speakerModeActive);
        new SplashScreenTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    @Override
    public void reportEvent(Context context, boolean success, String taskName, String errorCode, String... params) {
        if (taskName.equals("AsyncTask_Parse_IsUserLogined") && !success) {
            // Only "PARSE_USER_DOESNT_EXIST" sends the user to the welcome screen; any other check
            // failure tries the cached session token.
            boolean tokenExpired = errorCode != null && errorCode.equals("PARSE_USER_DOESNT_EXIST");

            if (tokenExpired) {
                openWelcomeScreen();
            } else {
                String cachedToken = PrefsStore.get(this, "session_token", "");

                // A null or empty cached token skips the token path and logs in by username.
                if (cachedToken != null && !cachedToken.equals("")) {
                    ParseAccountManager.becomeUserAsync(this, this, cachedToken);
                } else {
                    ParseAccountManager.logInUserAsync(this, this, pendingUsername);
                }
            }
        } else if (taskName.equals("AsyncTask_Parse_ImpersonateUser") && !success) {
            // If taking over the session with the token fails, login by username is the next
            // fallback.
            ParseAccountManager.logInUserAsync(this, this, pendingUsername);
        } else if (taskName.equals("AsyncTask_Parse_LoginUser") && !success) {
            if (errorCode != null) {
                boolean networkIssue = errorCode.equals("PARSE_CONNECTION_ERROR");

                if (networkIssue) {
                    String msg = context.getString(R.string.main_login_connection_error_message);
                    UiUtils.showErrorDialog(context, null, msg, new SplashScreenFinishTask(this, this));
                } else {
                    String title = context.getString(R.string.unexpected_error);
                    String body = context.getString(R.string.main_login_unknown_error);
                    UiUtils.showErrorDialog(context, title, body, new SplashScreenFinishRunner(this, this));
                }
            } else {
                // A login failure with no error code wipes all stored preferences before showing
                // the welcome screen.
                PrefsStore.clear(context);
                openWelcomeScreen();
            }
        } else {
            // Reached by every success and by any failure of another task, e.g. a successful
            // "AsyncTask_Parse_IsUserLogined" check goes straight to initializeAppState.
            initializeAppState();
        }
    }
}
