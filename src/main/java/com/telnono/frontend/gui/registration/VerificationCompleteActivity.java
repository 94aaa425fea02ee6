/*
 * Shows the last registration screen: a four-page walkthrough pager whose button text tracks the
 * page and setup progress. When doSetup (intent extra, default true) is on, onStart starts the
 * setup chain: register the user unless "isRegistrationNeeded" is false, then the push channel,
 * then contact sync. Outcomes for the register-user, register-channel and cloud-code tasks arrive
 * in reportEvent keyed by task name. A successful cloud code run leads to finalizeAccount, which
 * stores the session token, resets speaker mode, clears the abandoned-registration flag and sets
 * accountCreated. The last page's button opens TelnoNoActivity only once accountCreated is true or
 * when doSetup is off, so the walkthrough is shown without setup.
 */
package com.telnono.frontend.gui.registration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnono.R;
import com.telnono.backend.services.BackendMainService;
import com.telnono.frontend.gui.main.TelnoNoActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.EventReporter;
import unnamed.ParseAccountManager;
import unnamed.PrefsStore;
import unnamed.SoundInfoFragment;
import unnamed.SpeakerNotifier;
import unnamed.UiUtils;
import unnamed.VerificationAdvanceRunnable;
import unnamed.VerificationFinishRunnable;
import unnamed.VerificationPageListener;
import unnamed.MainFragmentAdapter;
import unnamed.VerificationProgressTask;
import unnamed.VerificationStepRunnable;
import unnamed.WalkthroughBobActivatesFragment;
import unnamed.MeetBobFragment;
import unnamed.MeetLyndaFragment;

public class VerificationCompleteActivity extends FragmentActivity implements EventReporter {
    /**
     * Static, so it is shared by all instances; readIntentExtras overwrites it from the "doSetup"
     * extra on every onCreate and onStart.
     */
    private static boolean doSetup = true;
    /**
     * Static guard so VerificationProgressTask is launched only once across instances until
     * restartActivity clears it.
     */
    private static boolean setupStarted = false;
    private String phoneNumber;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView progressPercentText;
    private int pageCount;
    private MainFragmentAdapter pagerAdapter;
    /**
     * Makes the setup chain in onStart begin only once per instance.
     */
    private boolean registrationStarted = false;
    private boolean accountCreated = false;
    /**
     * Makes the soundInfoPage countdown start only once per instance.
     */
    private boolean initialized = false;
    /**
     * Built with the field so that buildPageList and refreshProgressUi use the same instance.
     */
    private SoundInfoFragment soundInfoPage = new SoundInfoFragment();
    private boolean cloudCodeSucceeded = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread here, so posted work runs on the UI thread.
     */
    private Handler uiHandler = new Handler();

    public static TextView getPercentText(VerificationCompleteActivity instance) {
        return instance.progressPercentText;
    }

    public static void setCloudCodeSucceeded(VerificationCompleteActivity instance, boolean value) {
        instance.cloudCodeSucceeded = value;
    }

    public static boolean isCloudCodeSucceeded(VerificationCompleteActivity instance) {
        return instance.cloudCodeSucceeded;
    }

    public static Handler getUiHandler(VerificationCompleteActivity instance) {
        return instance.uiHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnono_vertification_completed);
        // Must run before the doSetup checks below so that this intent's extra decides them.
        readIntentExtras();
        List pages = buildPageList();
        pageCount = pages.size();
        pagerAdapter = new MainFragmentAdapter(this, getSupportFragmentManager(), pages);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        progressBar = (ProgressBar) findViewById(R.id.marker_progress);
        progressText = (TextView) findViewById(R.id.progress_bar_text);
        progressPercentText = (TextView) findViewById(R.id.progress_bar_percentage_complete);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new VerificationPageListener(this));

        // Stays true until finalizeAccount writes false; if the user leaves first, the splash
        // screen sees true and logs out.
        if (doSetup) {
            // Set the default value of this to true. We
            // will set this to false only after the user
            // has successfully completed registration.
            PrefsStore.put(this, "user_stopped_final_regis_activity", true);
        }

        if (doSetup && !setupStarted) {
            setupStarted = true;
            registrationStarted = false;
            accountCreated = false;
            cloudCodeSucceeded = false;
            new VerificationProgressTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
            Analytics.trackEvent("REGISTRATION_BEGIN_VERIFICATION_COMPLETE_ACTIVITY");
        } else if (!doSetup) {
            // Without setup, the progress views are hidden and the labels set right away, since
            // there is nothing to wait for.
            refreshProgressUi();
        }
    }

    private int getButtonState() {
        // Returns 2 on the last page and 1 otherwise; with pageCount 4 and current item 3, 3 + 1
        // == 4 gives 2.
        return viewPager.getCurrentItem() + 1 == pageCount ? 2 : 1;
    }

    public void refreshProgressUi() {
        int currentPage = viewPager.getCurrentItem() + 1;

        // currentPage counts from 1, so 3 is soundInfoPage at index 2. Its countdown starts once
        // per instance.
        if (!initialized && currentPage == 3) {
            initialized = true;
            soundInfoPage.startCountdown();
        }

        // The progress views are hidden once there is nothing left to wait for.
        if (!doSetup || accountCreated) {
            progressBar.setVisibility(View.GONE);
            progressPercentText.setVisibility(View.GONE);
        }

        int buttonState = getButtonState();

        if (buttonState == 2) {
            // On the last page the label reads "initializing" while setup is still running, and
            // "done" once it has finished or when there is no setup.
            if (doSetup && !accountCreated) {
                progressText.setText(getString(R.string.initializing));
            } else {
                progressText.setText(getString(R.string.action_done));
            }
        } else if (buttonState == 1) {
            progressText.setText(getString(R.string.action_next_fragment));
        }
    }

    private List buildPageList() {
        List pages = new ArrayList();
        pages.add(MeetBobFragment.newInstance());
        pages.add(MeetLyndaFragment.newInstance());
        pages.add(soundInfoPage);
        pages.add(WalkthroughBobActivatesFragment.newInstance());
        return pages;
    }

    public void restartActivity() {
        // Clearing the static guard lets the new instance, started with the same intent and
        // extras, launch VerificationProgressTask again.
        setupStarted = false;
        Intent restartIntent = getIntent();
        finish();
        startActivity(restartIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The first onStart plays the alert with false and starts setup if doSetup is on; later
        // onStarts only re-read the extras.
        if (!registrationStarted) {
            SpeakerNotifier.playAlert(this, false);
            readIntentExtras();

            if (doSetup) {
                registrationStarted = true;
                beginAccountSetup();
            }
        } else {
            readIntentExtras();
        }
    }

    private void readIntentExtras() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");

        if (phoneNumber != null) {
            // Removes every plus sign, e.g. "+441234" becomes "441234".
            phoneNumber = phoneNumber.replace("+", "");
        }
        doSetup = getIntent().getBooleanExtra("doSetup", true);
    }

    private void beginAccountSetup() {
        // ActivationCodeActivity passes true; an absent extra also counts as true.
        boolean needRegistration = getIntent().getBooleanExtra("isRegistrationNeeded", true);

        if (needRegistration) {
            ParseAccountManager.registerUserAsync(this, this, phoneNumber);
        } else {
            // With no registration needed, the chain starts directly at push channel registration.
            onAccountReady(this);
        }
    }

    private void onAccountReady(Context context) {
        ParseAccountManager.registerPushChannel(this, this);
    }

    private void onChannelReady(Context context) {
        ParseAccountManager.startContactSync(this, this);
    }

    private void finalizeAccount(Context context) {
        // Stores the session token that the splash screen's becomeUserAsync fallback reads.
        PrefsStore.put(context, "session_token", ParseAccountManager.getSessionToken());
        // Speaker mode is reset to true both in ParseAccountManager and under the preference key
        // that the splash screen reads at launch.
        boolean originalMode = true;
        ParseAccountManager.setSpeakerMode(this, originalMode);
        PrefsStore.put(context, "speaker_outbound_notifications_mode", originalMode);
        ParseAccountManager.updateServerTimeOffset(context);

        // Indicate that the user has actually finished the procedure.
        // This is to tell the splash screen to keep the user logged in.
        PrefsStore.put(this, "user_stopped_final_regis_activity", false);
        accountCreated = true;
        refreshProgressUi();
    }

    private void openMainScreen(Context context) {
        // Don't attempt to open the main screen if we are doing a real
        // setup with these attributes: doSetup == 1 and account_created == 0.
        if (accountCreated || !doSetup) {
            Context appContext = getApplicationContext();

            // Starts the backend service with the "from_main_app" extra only if it is not already
            // running.
            if (!ParseAccountManager.isServiceRunning(appContext, BackendMainService.class)) {
                Intent service = new Intent(appContext, BackendMainService.class);
                service.putExtra("from_main_app", true);
                startService(service);
            }

            if (!doSetup) {
                SpeakerNotifier.playAlert(this, true);
            }
            Intent mainScreen = new Intent(this, TelnoNoActivity.class);
            // NEW_TASK with CLEAR_TASK clears the current task, so Back from the main screen
            // cannot return to registration.
            mainScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainScreen.putExtra("phoneNumber", phoneNumber);
            startActivity(mainScreen);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        int currentPage = viewPager.getCurrentItem();

        // Back steps one page back; on page 0 during setup it does nothing, so setup cannot be
        // left that way, while without setup it plays the alert and leaves.
        if (currentPage > 0) {
            viewPager.setCurrentItem(currentPage - 1, true);
        } else if (!doSetup) {
            SpeakerNotifier.playAlert(this, true);
            super.onBackPressed();
        }
    }

    public void progressBarOnClick(View view) {
        int buttonState = getButtonState();

        // State 1 moves to the next page; state 2 opens the main screen only once setup is done,
        // and otherwise the click is ignored.
        switch (buttonState) {
            case 1:
                Analytics.trackEvent("REGISTRATION_BEGIN_VERIFICATION_COMPLETE_CLICKED_NEXT");
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                break;
            case 2:
                if (!doSetup || accountCreated) {
                    Analytics.trackEvent("REGISTRATION_BEGIN_VERIFICATION_COMPLETE_CLICKED_DONE");
                    openMainScreen(this);
                }
                break;
        }
    }

    @Override
    public void reportEvent(Context context, boolean success, String taskName, String status, String... args) {
        if (taskName.equals("AsyncTask_Parse_RegisterUser")) {
            if (success) {
                onAccountReady(context);
            } else if (status != null && status.equals("PARSE_USER_NAME_TAKEN")) {
                onAccountReady(context);
            } else {
                String msg = getString(R.string.error_register_user);
                UiUtils.showErrorDialog(context, msg, null, new VerificationAdvanceRunnable(this));
            }
        } else if (taskName.equals("AsyncTask_Parse_RegisterChannel")) {
            if (success) {
                onChannelReady(context);
            } else {
                UiUtils.showErrorDialog(context, null, null, new VerificationStepRunnable(this));
            }
        } else if (taskName.equals("AsyncTask_Parse_CloudCode")) {
            if (success) {
                // The flag is set before finalizeAccount runs, which marks the account created and
                // refreshes the progress UI.
                cloudCodeSucceeded = true;
                finalizeAccount(context);
            } else {
                UiUtils.showErrorDialog(context, null, null, new VerificationFinishRunnable(this));
            }
        }
    }
}
