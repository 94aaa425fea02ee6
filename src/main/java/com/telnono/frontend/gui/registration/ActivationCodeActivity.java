/*
 * Asks the user for the SMS activation code sent to the number in the "phoneNumber" extra. A
 * resend countdown (60 s by default, or the remainingMillis left over) hides the resend button
 * while it runs; it is cancelled in onStop and onPause and restarted in onStart and onResume. An
 * SMS broadcast receiver is registered only between onResume and onPause. A resend goes through
 * VerificationCodeManager, whose "AsyncTask_TwoFactor_Auth" outcome arrives in reportEvent and
 * restarts a full countdown. A matching code clears the stored code and moves on to
 * VerificationCompleteActivity with isRegistrationNeeded set to true.
 */
package com.telnono.frontend.gui.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnono.R;

import unnamed.ActivationCodeEditorListener;
import unnamed.ActivationCountdownTimer;
import unnamed.Analytics;
import unnamed.EventReporter;
import unnamed.PhoneNumberHelper;
import unnamed.SmsReceiver;
import unnamed.UiUtils;
import unnamed.VerificationCodeManager;

public class ActivationCodeActivity extends Activity implements EventReporter {
    /**
     * A single lock object for all instances, handed out by getSharedLock.
     */
    private static final Object sharedLock = new Object();
    private String phoneNumber;
    private EditText codeInput;
    private TextView resendCountdownText;
    private Button resendButton;
    private CountDownTimer resendTimer = null;
    /**
     * Milliseconds left on the resend countdown, written through setRemainingMillis; 0 or less
     * means the next resumed countdown runs the full 60000 ms.
     */
    private long remainingMillis = 0;
    /**
     * Becomes true only after checkVerificationCode accepts the entered code, and false again
     * after a rejected one.
     */
    private boolean verified = false;
    final SmsManager smsManager = SmsManager.getDefault();
    /**
     * Registered in onResume and unregistered in onPause; the pair must stay balanced, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private BroadcastReceiver smsReceiver = new SmsReceiver(this);

    public static EditText getCodeInput(ActivationCodeActivity instance) {
        return instance.codeInput;
    }

    public static TextView getCountdownText(ActivationCodeActivity instance) {
        return instance.resendCountdownText;
    }

    public static Button getResendButton(ActivationCodeActivity instance) {
        return instance.resendButton;
    }

    public static void setRemainingMillis(ActivationCodeActivity instance, long value) {
        instance.remainingMillis = value;
    }

    public static Object getSharedLock() {
        return sharedLock;
    }

    public static boolean isVerified(ActivationCodeActivity instance) {
        return instance.verified;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnono_activation_code);
        bindCodeInputListener();
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phoneNumber");
        // Needs phoneNumber from the line above; the two views found next must be set before
        // onStart, whose startCountdown uses them.
        appendPhoneNumberHint();
        resendCountdownText = (TextView) findViewById(R.id.countdownTimerResendSMS);
        resendButton = (Button) findViewById(R.id.resendSMSButtom);
        Analytics.trackEvent("REGISTRATION_BEGIN_ACTIVATION_CODE_ACTIVITY");
    }

    private void appendPhoneNumberHint() {
        TextView prompt = (TextView) findViewById(R.id.enterActivationCode);
        String currentText = (String) prompt.getText();
        // Appends a space and the internationally formatted number to the prompt text from the
        // layout; it runs once, from onCreate.
        prompt.setText(new StringBuilder(String.valueOf(currentText)).append(" ").append(PhoneNumberHelper.formatInternational(phoneNumber)).toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and then onResume both call this; the second call cancels the first timer and
        // starts another for the same remaining time.
        startCountdown(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (resendTimer != null) {
            // Cancelling leaves remainingMillis untouched, so the next startCountdown(true)
            // continues from the last value set from outside.
            resendTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCountdown(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (resendTimer != null) {
            resendTimer.cancel();
        }
        unregisterReceiver(smsReceiver);
    }

    /**
     * With resume true the timer continues from remainingMillis if positive; with false it always
     * restarts at 60000 ms. Example: remainingMillis 23000 and resume true gives a 23 s timer
     * ticking every 1000 ms.
     */
    private void startCountdown(boolean resume) {
        resendCountdownText.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);

        if (!resume) {
            remainingMillis = 0;
        }

        // Cancels any running timer first so two countdowns never drive the same views at once.
        if (resendTimer != null) {
            resendTimer.cancel();
        }

        long duration = resume && remainingMillis > 0 ? remainingMillis : 60000;
        resendTimer = new ActivationCountdownTimer(this, duration, 1000);
        resendTimer.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void reEnterPhoneNumber(View view) {
        NavUtils.navigateUpFromSameTask(this);
    }

    private void bindCodeInputListener() {
        codeInput = (EditText) findViewById(R.id.activationCode);
        codeInput.setOnEditorActionListener(new ActivationCodeEditorListener(this));
    }

    public void resendVerficationCode(View view) {
        VerificationCodeManager manager = new VerificationCodeManager();
        // Makes sure the number starts with a plus sign, e.g. "441234" becomes "+441234"; a number
        // that already has one is passed unchanged.
        String formattedNumber = phoneNumber.startsWith("+") ? phoneNumber : "+" + phoneNumber;
        // This activity is passed as the EventReporter, so the outcome reaches reportEvent below.
        manager.sendVerificationCode(view.getContext(), this, formattedNumber, true, getString(R.string.sms_verification_message));
    }

    public void verifyActivationCode(View view) {
        codeInput = (EditText) findViewById(R.id.activationCode);
        // Leading and trailing whitespace is trimmed before comparing.
        String userCode = codeInput.getText().toString().trim();
        VerificationCodeManager manager = new VerificationCodeManager();
        TextView errorLabel = (TextView) findViewById(R.id.errorText);

        if (manager.checkVerificationCode(this, userCode)) {
            errorLabel.setText("");

            if (resendTimer != null) {
                resendTimer.cancel();
            }
            // Clears the stored code once it has matched; finish() below keeps Back from returning
            // to this screen.
            manager.clearVerificationCode(this);
            verified = true;
            Intent nextScreen = new Intent(this, VerificationCompleteActivity.class);
            nextScreen.putExtra("phoneNumber", phoneNumber);
            nextScreen.putExtra("isRegistrationNeeded", true);
            startActivity(nextScreen);
            finish();
        } else {
            // A wrong code leaves the countdown running and only shows the error text.
            verified = false;
            TextView message = (TextView) findViewById(R.id.errorText);
            message.setText(getString(R.string.error_wrong_activation_code));
        }
    }

    @Override
    public void reportEvent(Context context, boolean success, String taskName, String status, String... args) {
        // Only this task name is handled; on success and on failure alike the countdown restarts
        // from the full 60 s, because startCountdown(false) zeroes remainingMillis.
        if (taskName.equals("AsyncTask_TwoFactor_Auth")) {
            if (!success) {
                UiUtils.showErrorDialog(context, null, getString(R.string.error_send_sms), null);
            } else {
                Analytics.trackEvent("REGISTRATION_ACTIVATION_CODE_RESEND_SMS");
            }
            startCountdown(false);
        }
    }
}
