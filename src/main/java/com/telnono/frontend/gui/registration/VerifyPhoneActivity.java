/*
 * Lets the user enter a phone number and asks for a verification SMS to be sent to it. onCreate
 * puts PhoneNumberHelper's dial code on the country button. chooseCountry and onActivityResult
 * replace that code with one picked from the country list. sendCode joins the code with the typed
 * number, and reportEvent opens ActivationCodeActivity once the send task reports success.
 */
package com.telnono.frontend.gui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnono.R;

import unnamed.EventReporter;
import unnamed.PhoneNumberHelper;
import unnamed.PhoneNumberStatus;
import unnamed.UiUtils;
import unnamed.VerificationCodeManager;

/**
 * Phone number entry: the country code (the SIM's by default, or one chosen in
 * CountrySelectionActivity) and the number; Send texts the verification code.
 */
public class VerifyPhoneActivity extends Activity implements EventReporter {
    /**
     * Request code checked in onActivityResult, so results from other started activities are
     * ignored.
     */
    private static final int CHOOSE_COUNTRY = 1;
    /**
     * Current dial code, shown on countryButton and put in front of the typed number; sendCode
     * treats null as empty.
     */
    private String dialCode;
    private Button countryButton;
    private EditText numberInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnono_verify_phone);
        countryButton = (Button) findViewById(R.id.countryCode);
        numberInput = (EditText) findViewById(R.id.phoneNumber);
        errorText = (TextView) findViewById(R.id.errorText);
        dialCode = PhoneNumberHelper.getDialCode(this);
        countryButton.setText(dialCode);
    }

    public void chooseCountry(View view) {
        startActivityForResult(new Intent(this, CountrySelectionActivity.class), CHOOSE_COUNTRY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_COUNTRY && resultCode == RESULT_OK && data != null) {
            // An entry reads "Italy (+39)": the code stands between the parentheses.
            String entry = data.getStringExtra("country");
            // For "Italy (+39)", lastIndexOf('(') + 1 is 7 and lastIndexOf(')') is 10, so dialCode
            // becomes "+39". The entry must hold a '(' before its last ')'.
            dialCode = entry.substring(entry.lastIndexOf('(') + 1, entry.lastIndexOf(')'));
            countryButton.setText(dialCode);
        }
    }

    public void sendCode(View view) {
        // The input is trimmed and joined to the code with no separator, so "+39" and " 3331234567
        // " give "+393331234567".
        String number = (dialCode == null ? "" : dialCode) + numberInput.getText().toString().trim();
        PhoneNumberStatus status = new VerificationCodeManager().sendVerificationCode(this, this, number, false, getString(R.string.sms_verification_message));
        // Any status other than PNU_OK shows the invalid-number text, and PNU_OK clears an earlier
        // message.
        errorText.setText(status == PhoneNumberStatus.PNU_OK ? "" : getString(R.string.error_invalid_number));
    }

    @Override
    public void reportEvent(Context context, boolean success, String taskName, String status, String... args) {
        // Only the send task's event is handled. On success args[0] must hold the number, which
        // goes on to ActivationCodeActivity as phoneNumber.
        if (taskName.equals("AsyncTask_TwoFactor_Auth")) {
            if (success) {
                Intent next = new Intent(this, ActivationCodeActivity.class);
                next.putExtra("phoneNumber", args[0]);
                startActivity(next);
            } else {
                UiUtils.showErrorDialog(context, null, getString(R.string.error_send_sms), null);
            }
        }
    }
}
