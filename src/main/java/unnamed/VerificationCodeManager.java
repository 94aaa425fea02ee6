/*
 * Sends a five-digit verification code by SMS and checks codes entered later. Only the code's hash
 * is kept, in the static cachedTokenHash and in preferences, so checks still work after a restart.
 * Sending a new code replaces the previous hash, and clearing empties both copies.
 */
package unnamed;

import android.content.Context;

import java.security.SecureRandom;

public class VerificationCodeManager {

	private SmsSender smsSender = new ParseSmsSender();
	private static String cachedTokenHash = null;

	public PhoneNumberStatus sendVerificationCode(Context ctx, EventReporter callback, String targetNumber, boolean alreadyNormalized, String smsText) {

		if (smsSender == null) {
			return PhoneNumberStatus.PNU_GENERAL_ERROR;
		}

		// we need a mobile number here, unless the caller already normalized it
		if (!alreadyNormalized) {
			targetNumber = PhoneNumberHelper.normalizeMobileNumber(targetNumber, true);
			if (targetNumber == null) {
				return PhoneNumberHelper.getLastResult();
			}
		}

		final String verifCode = generateCode(ctx);

		if (smsText == null || smsText.equals("")) {
			smsText = "Your verifiction code is " + verifCode;
		} else {
			// Every "%%%" becomes the code, so "Code: %%%" turns into "Code: 48213". Without a
			// placeholder, the code is appended to the end.
			if (smsText.indexOf("%%%") != -1) {
				smsText = smsText.replace("%%%", verifCode);
			} else {
				smsText += verifCode;
			}
		}

		smsSender.sendSms(ctx, callback, targetNumber, smsText);
		return PhoneNumberStatus.PNU_OK;
	}

	public boolean checkVerificationCode(Context ctx, String code) {
		// The hash is loaded lazily from preferences. An empty stored value means no code is
		// pending, so the check fails.
		if (cachedTokenHash == null) {
			cachedTokenHash = PrefsStore.get(ctx, "user_phone_verif_token", "");
			if (cachedTokenHash == null || cachedTokenHash.equals("")) {
				cachedTokenHash = null;
				return false;
			}
		}

		return cachedTokenHash.equals(CloudUtils.hash(code));
	}

	public void clearVerificationCode(Context ctx) {
		cachedTokenHash = null;
		PrefsStore.put(ctx, "user_phone_verif_token", "");
	}

	private String generateCode(Context ctx) {
		cachedTokenHash = null;
		final SecureRandom rand = new SecureRandom();
		// nextInt(90000) gives 0 to 89999, and adding 10000 gives 10000 to 99999, so the code
		// always has five digits.
		final String verifCode = String.valueOf(rand.nextInt(90000) + 10000);
		cachedTokenHash = CloudUtils.hash(verifCode);
		PrefsStore.put(ctx, "user_phone_verif_token", cachedTokenHash);
		return verifCode;
	}
}
