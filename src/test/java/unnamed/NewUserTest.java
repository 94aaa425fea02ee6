/*
 * Robolectric tests of registering by phone number, from the splash and welcome screens through
 * the number screen and the SMS code screen to the completion screen. Sent codes are read from
 * JSON lines in sms-outbox.jsonl. A test notes the file's size before sending, waits for a new
 * line and then takes the five-digit code from the latest body. follow builds each newly started
 * activity from its intent, so the flow moves screen by screen. Code entry is tested both by
 * typing and by a simulated incoming SMS whose PDU is built by deliverPdu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnono.R;
import com.telnono.frontend.gui.registration.ActivationCodeActivity;
import com.telnono.frontend.gui.registration.CountrySelectionActivity;
import com.telnono.frontend.gui.registration.TelnoNoSplashScreen;
import com.telnono.frontend.gui.registration.VerificationCompleteActivity;
import com.telnono.frontend.gui.registration.VerifyPhoneActivity;
import com.telnono.frontend.gui.registration.WelcomeActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NewUserTest extends AppTestSupport {

    /**
     * Waits until from has started an activity and checks its class. It then builds that class
     * from the same intent so the extras carry over, and setup() takes it through start-up.
     */
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** From the launcher to the code screen with the number typed into VerifyPhoneActivity. */
    private ActivationCodeActivity registerNumber(String localNumber) throws Exception {
        TelnoNoSplashScreen splash = Robolectric.buildActivity(TelnoNoSplashScreen.class).setup().get();
        WelcomeActivity welcome = follow(splash, WelcomeActivity.class);
        welcome.findViewById(R.id.getStarted).performClick();
        VerifyPhoneActivity verify = follow(welcome, VerifyPhoneActivity.class);
        ((EditText) verify.findViewById(R.id.phoneNumber)).setText(localNumber);
        // The line count is taken before sending, so the wait below ends only on a message sent by
        // this click.
        int sent = lines("sms-outbox.jsonl").size();
        verify.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> lines("sms-outbox.jsonl").size() > sent);
        return follow(verify, ActivationCodeActivity.class);
    }

    private String lastCode() throws Exception {
        java.util.List<JSONObject> sms = lines("sms-outbox.jsonl");
        // Takes the code from the last outbox line, the most recent message: the five digits after
        // the fixed text.
        Matcher m = Pattern.compile("Your TelnoNo code is (\\d{5})").matcher(sms.get(sms.size() - 1).getString("body"));
        assertTrue(m.find());
        return m.group(1);
    }

    private void typeCode(ActivationCodeActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.activationCode)).setText(code);
        // Calls the verify handler directly with a null view instead of clicking a button.
        activity.verifyActivationCode(null);
    }

    @Test
    public void newUserRegistersTheirNumberWithTheSmsCode() throws Exception {
        ActivationCodeActivity activation = registerNumber("2015550111");
        JSONObject sms = lines("sms-outbox.jsonl").get(lines("sms-outbox.jsonl").size() - 1);
        // The typed local number gets the default +1. That makes +12015550111 the SMS recipient
        // and puts the formatted number on the code screen.
        assertEquals("+12015550111", sms.getString("to"));
        assertTrue(((TextView) activation.findViewById(R.id.enterActivationCode)).getText().toString().endsWith("+1 201-555-0111"));
        typeCode(activation, lastCode());
        Intent next = shadowOf(activation).getNextStartedActivity();
        assertEquals(VerificationCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+12015550111", next.getStringExtra("phoneNumber"));
        // The extra is read with a default of false, so true shows the flag was set.
        assertTrue(next.getBooleanExtra("isRegistrationNeeded", false));
    }

    @Test
    public void chosenCountryCodeIsUsedForTheNumber() throws Exception {
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        // +1 is the country code before any choice is made.
        assertEquals("+1", ((Button) verify.findViewById(R.id.countryCode)).getText().toString());
        verify.findViewById(R.id.countryCode).performClick();
        // The country-code button starts the chooser for a result. The same intent builds the
        // country screen and later carries the result back.
        Intent chooser = shadowOf(verify).getNextStartedActivityForResult().intent;
        CountrySelectionActivity countries = Robolectric.buildActivity(CountrySelectionActivity.class, chooser).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.countryCodesContainer);
        // The row is found by the entry's index in the country_codes array, and that index is used
        // as the clicked list position.
        int italy = java.util.Arrays.asList(countries.getResources().getStringArray(R.array.country_codes)).indexOf("Italy (+39)");
        shadowOf(list).performItemClick(italy);
        assertTrue(countries.isFinishing());
        shadowOf(verify).receiveResult(chooser, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("+39", ((Button) verify.findViewById(R.id.countryCode)).getText().toString());
        ((EditText) verify.findViewById(R.id.phoneNumber)).setText("3123456789");
        int sent = lines("sms-outbox.jsonl").size();
        verify.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> lines("sms-outbox.jsonl").size() > sent);
        // get(sent) is the first line added by this click: the chosen +39 joined to the typed
        // number.
        assertEquals("+393123456789", lines("sms-outbox.jsonl").get(sent).getString("to"));
    }

    @Test
    public void invalidNumberShowsTheErrorAndSendsNothing() throws Exception {
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        ((EditText) verify.findViewById(R.id.phoneNumber)).setText("12");
        int sent = lines("sms-outbox.jsonl").size();
        // Two digits are too few, so the error text appears and no SMS is sent.
        verify.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(verify.getString(R.string.error_invalid_number), ((TextView) verify.findViewById(R.id.errorText)).getText().toString());
        // Gives any background send half a second to appear before checking that the outbox did
        // not grow.
        Thread.sleep(500);
        assertEquals(sent, lines("sms-outbox.jsonl").size());
        assertEquals(null, shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void wrongCodeShowsAnErrorAndTheSmsCodeVerifiesWithoutTyping() throws Exception {
        ActivationCodeActivity activation = registerNumber("2015550112");
        String code = lastCode();
        // Whatever the real code is, the typed one differs from it: 54321 if the code is 12345,
        // otherwise 12345.
        typeCode(activation, code.equals("12345") ? "54321" : "12345");
        assertEquals(activation.getString(R.string.error_wrong_activation_code), ((TextView) activation.findViewById(R.id.errorText)).getText().toString());
        assertFalse(activation.isFinishing());

        // Uses the platform's received-SMS action, with one PDU under pdus and the 3gpp format
        // name for parsing it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] { deliverPdu("12025550100", "Your TelnoNo code is " + code) });
        sms.putExtra("format", "3gpp");
        activation.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver takes the code from the message, fills the field and verifies it, so the
        // screen finishes with no typing.
        assertEquals(code, ((EditText) activation.findViewById(R.id.activationCode)).getText().toString());
        assertTrue(activation.isFinishing());
        assertEquals(VerificationCompleteActivity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resendAfterTheCountdownSendsANewCodeAndTheOldOneFails() throws Exception {
        ActivationCodeActivity activation = registerNumber("2015550113");
        String oldCode = lastCode();
        View resend = activation.findViewById(R.id.resendSMSButtom);
        // The resend button stays hidden during the countdown. 61 seconds of looper time lets the
        // countdown end.
        assertEquals(View.GONE, resend.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.GONE, activation.findViewById(R.id.countdownTimerResendSMS).getVisibility());
        int sent = lines("sms-outbox.jsonl").size();
        resend.performClick();
        waitUntil(() -> lines("sms-outbox.jsonl").size() > sent);
        String newCode = lastCode();
        // The old code is tried only when it differs, because a repeated code would verify and
        // finish the screen.
        if (!newCode.equals(oldCode)) {
            typeCode(activation, oldCode);
            assertFalse(activation.isFinishing());
        }
        typeCode(activation, newCode);
        assertTrue(activation.isFinishing());
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 text, as the radio hands it to the phone. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length is written as the number of digits, not the number of bytes.
        pdu.write(from.length());
        pdu.write(0x91);
        // An odd number of digits is padded with F so they pair up, and each pair is written as
        // hex with its two digits swapped. For 12025550100 the pairs 12, 02, 55, 50, 10 and 0F
        // become the bytes 0x21, 0x20, 0x55, 0x05, 0x01 and 0xF0.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] stamp = { 0x62, 0x21, 0x61, 0x71, 0x24, 0x00, 0x00 };
        pdu.write(stamp, 0, stamp.length);
        // UTF-16BE uses two bytes per character here, and the single length byte counts bytes.
        // That works only while the body stays under 256 bytes, as the 52-byte code message does.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
