/*
 * Converts raw phone-number strings into canonical forms with libphonenumber's PhoneNumberUtil,
 * and supplies the SIM country's dial code. toDialableNumber is the main entry. It takes a given
 * dial code or looks one up from the SIM region through getDialCode, decides whether to prepend
 * it, and hands the result to normalizeMobileNumber. That method parses against the cached SIM
 * region and returns E.164 only for mobile numbers. The region is cached by the first
 * getSimCountry call and used by every later parse. Each normalize call records its outcome in the
 * shared static lastResult.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneNumberHelper {

	/**
	 * Null until getSimCountry runs. While it is null, parse has no region to fall back on, so
	 * only numbers written with a leading "+" and a country code can be parsed.
	 */
	private static String defaultRegion = null;
	private static PhoneNumberUtil phoneUtil = null;
	/**
	 * Static and shared by all callers, so a caller should read it right after its own
	 * normalizeMobileNumber call.
	 */
	private static PhoneNumberStatus lastResult;
	/**
	 * Keys are upper-case two-letter region codes, as returned by getSimCountry. Values are dial
	 * prefixes with a "+", and some include a hyphenated area part, such as "+1-268" for "AG".
	 */
	private static Map dialCodes = new HashMap();
	private static Map countryNames = new HashMap();

	static {
		// The table is filled once when the class loads. Where a key is put twice, the later value
		// is kept, so "AZ" ends as "+994", "CY" as "+357" and "MD" as "+373".
		phoneUtil = PhoneNumberUtil.getInstance();
		
		dialCodes.put("AC", "+247");
		dialCodes.put("AD", "+376");
		dialCodes.put("AE", "+971");
		dialCodes.put("AF", "+93");
		dialCodes.put("AG", "+1-268");
		dialCodes.put("AI", "+1-264");
		dialCodes.put("AL", "+355");
		dialCodes.put("AM", "+374");
		dialCodes.put("AN", "+599");
		dialCodes.put("AO", "+244");
		dialCodes.put("AR", "+54");
		dialCodes.put("AS", "+1-684");
		dialCodes.put("AT", "+43");
		dialCodes.put("AU", "+61");
		dialCodes.put("AW", "+297");
		dialCodes.put("AX", "+358-18");
		dialCodes.put("AZ", "+374-97");
		dialCodes.put("AZ", "+994");
		dialCodes.put("BA", "+387");
		dialCodes.put("BB", "+1-246");
		dialCodes.put("BD", "+880");
		dialCodes.put("BE", "+32");
		dialCodes.put("BF", "+226");
		dialCodes.put("BG", "+359");
		dialCodes.put("BH", "+973");
		dialCodes.put("BI", "+257");
		dialCodes.put("BJ", "+229");
		dialCodes.put("BM", "+1-441");
		dialCodes.put("BN", "+673");
		dialCodes.put("BO", "+591");
		dialCodes.put("BR", "+55");
		dialCodes.put("BS", "+1-242");
		dialCodes.put("BT", "+975");
		dialCodes.put("BW", "+267");
		dialCodes.put("BY", "+375");
		dialCodes.put("BZ", "+501");
		dialCodes.put("CA", "+1");
		dialCodes.put("CC", "+61");
		dialCodes.put("CD", "+243");
		dialCodes.put("CF", "+236");
		dialCodes.put("CG", "+242");
		dialCodes.put("CH", "+41");
		dialCodes.put("CI", "+225");
		dialCodes.put("CK", "+682");
		dialCodes.put("CL", "+56");
		dialCodes.put("CM", "+237");
		dialCodes.put("CN", "+86");
		dialCodes.put("CO", "+57");
		dialCodes.put("CR", "+506");
		dialCodes.put("CS", "+381");
		dialCodes.put("CU", "+53");
		dialCodes.put("CV", "+238");
		dialCodes.put("CX", "+61");
		dialCodes.put("CY", "+90-392");
		dialCodes.put("CY", "+357");
		dialCodes.put("CZ", "+420");
		dialCodes.put("DE", "+49");
		dialCodes.put("DJ", "+253");
		dialCodes.put("DK", "+45");
		dialCodes.put("DM", "+1-767");
		dialCodes.put("DO", "+1-809");
		dialCodes.put("DZ", "+213");
		dialCodes.put("EC", "+593");
		dialCodes.put("EE", "+372");
		dialCodes.put("EG", "+20");
		dialCodes.put("EH", "+212");
		dialCodes.put("ER", "+291");
		dialCodes.put("ES", "+34");
		dialCodes.put("ET", "+251");
		dialCodes.put("FI", "+358");
		dialCodes.put("FJ", "+679");
		dialCodes.put("FK", "+500");
		dialCodes.put("FM", "+691");
		dialCodes.put("FO", "+298");
		dialCodes.put("FR", "+33");
		dialCodes.put("GA", "+241");
		dialCodes.put("GB", "+44");
		dialCodes.put("GD", "+1-473");
		dialCodes.put("GE", "+995");
		dialCodes.put("GF", "+594");
		dialCodes.put("GG", "+44");
		dialCodes.put("GH", "+233");
		dialCodes.put("GI", "+350");
		dialCodes.put("GL", "+299");
		dialCodes.put("GM", "+220");
		dialCodes.put("GN", "+224");
		dialCodes.put("GP", "+590");
		dialCodes.put("GQ", "+240");
		dialCodes.put("GR", "+30");
		dialCodes.put("GT", "+502");
		dialCodes.put("GU", "+1-671");
		dialCodes.put("GW", "+245");
		dialCodes.put("GY", "+592");
		dialCodes.put("HK", "+852");
		dialCodes.put("HN", "+504");
		dialCodes.put("HR", "+385");
		dialCodes.put("HT", "+509");
		dialCodes.put("HU", "+36");
		dialCodes.put("ID", "+62");
		dialCodes.put("IE", "+353");
		dialCodes.put("IL", "+972");
		dialCodes.put("IM", "+44");
		dialCodes.put("IN", "+91");
		dialCodes.put("IO", "+246");
		dialCodes.put("IQ", "+964");
		dialCodes.put("IR", "+98");
		dialCodes.put("IS", "+354");
		dialCodes.put("IT", "+39");
		dialCodes.put("JE", "+44");
		dialCodes.put("JM", "+1-876");
		dialCodes.put("JO", "+962");
		dialCodes.put("JP", "+81");
		dialCodes.put("KE", "+254");
		dialCodes.put("KG", "+996");
		dialCodes.put("KH", "+855");
		dialCodes.put("KI", "+686");
		dialCodes.put("KM", "+269");
		dialCodes.put("KN", "+1-869");
		dialCodes.put("KP", "+850");
		dialCodes.put("KR", "+82");
		dialCodes.put("KW", "+965");
		dialCodes.put("KY", "+1-345");
		dialCodes.put("KZ", "+7");
		dialCodes.put("LA", "+856");
		dialCodes.put("LB", "+961");
		dialCodes.put("LC", "+1-758");
		dialCodes.put("LI", "+423");
		dialCodes.put("LK", "+94");
		dialCodes.put("LR", "+231");
		dialCodes.put("LS", "+266");
		dialCodes.put("LT", "+370");
		dialCodes.put("LU", "+352");
		dialCodes.put("LV", "+371");
		dialCodes.put("LY", "+218");
		dialCodes.put("MA", "+212");
		dialCodes.put("MC", "+377");
		dialCodes.put("MD", "+373-533");
		dialCodes.put("MD", "+373");
		dialCodes.put("ME", "+382");
		dialCodes.put("MG", "+261");
		dialCodes.put("MH", "+692");
		dialCodes.put("MK", "+389");
		dialCodes.put("ML", "+223");
		dialCodes.put("MM", "+95");
		dialCodes.put("MN", "+976");
		dialCodes.put("MO", "+853");
		dialCodes.put("MP", "+1-670");
		dialCodes.put("MQ", "+596");
		dialCodes.put("MR", "+222");
		dialCodes.put("MS", "+1-664");
		dialCodes.put("MT", "+356");
		dialCodes.put("MU", "+230");
		dialCodes.put("MV", "+960");
		dialCodes.put("MW", "+265");
		dialCodes.put("MX", "+52");
		dialCodes.put("MY", "+60");
		dialCodes.put("MZ", "+258");
		dialCodes.put("NA", "+264");
		dialCodes.put("NC", "+687");
		dialCodes.put("NE", "+227");
		dialCodes.put("NF", "+672");
		dialCodes.put("NG", "+234");
		dialCodes.put("NI", "+505");
		dialCodes.put("NL", "+31");
		dialCodes.put("NO", "+47");
		dialCodes.put("NP", "+977");
		dialCodes.put("NR", "+674");
		dialCodes.put("NU", "+683");
		dialCodes.put("NZ", "+64");
		dialCodes.put("OM", "+968");
		dialCodes.put("PA", "+507");
		dialCodes.put("PE", "+51");
		dialCodes.put("PF", "+689");
		dialCodes.put("PG", "+675");
		dialCodes.put("PH", "+63");
		dialCodes.put("PK", "+92");
		dialCodes.put("PL", "+48");
		dialCodes.put("PM", "+508");
		dialCodes.put("PR", "+1-787");
		dialCodes.put("PS", "+970");
		dialCodes.put("PT", "+351");
		dialCodes.put("PW", "+680");
		dialCodes.put("PY", "+595");
		dialCodes.put("QA", "+974");
		dialCodes.put("RE", "+262");
		dialCodes.put("RO", "+40");
		dialCodes.put("RS", "+381");
		dialCodes.put("RU", "+7");
		dialCodes.put("RW", "+250");
		dialCodes.put("SA", "+966");
		dialCodes.put("SB", "+677");
		dialCodes.put("SC", "+248");
		dialCodes.put("SD", "+249");
		dialCodes.put("SE", "+46");
		dialCodes.put("SG", "+65");
		dialCodes.put("SH", "+290");
		dialCodes.put("SI", "+386");
		dialCodes.put("SJ", "+47");
		dialCodes.put("SK", "+421");
		dialCodes.put("SL", "+232");
		dialCodes.put("SM", "+378");
		dialCodes.put("SN", "+221");
		dialCodes.put("SO", "+252");
		dialCodes.put("SO", "+252");
		dialCodes.put("SR", "+597");
		dialCodes.put("ST", "+239");
		dialCodes.put("SV", "+503");
		dialCodes.put("SY", "+963");
		dialCodes.put("SZ", "+268");
		dialCodes.put("TA", "+290");
		dialCodes.put("TC", "+1-649");
		dialCodes.put("TD", "+235");
		dialCodes.put("TG", "+228");
		dialCodes.put("TH", "+66");
		dialCodes.put("TJ", "+992");
		dialCodes.put("TK", "+690");
		dialCodes.put("TL", "+670");
		dialCodes.put("TM", "+993");
		dialCodes.put("TN", "+216");
		dialCodes.put("TO", "+676");
		dialCodes.put("TR", "+90");
		dialCodes.put("TT", "+1-868");
		dialCodes.put("TV", "+688");
		dialCodes.put("TW", "+886");
		dialCodes.put("TZ", "+255");
		dialCodes.put("UA", "+380");
		dialCodes.put("UG", "+256");
		dialCodes.put("US", "+1"); 
		dialCodes.put("UY", "+598");
		dialCodes.put("UZ", "+998");
		dialCodes.put("VA", "+379");
		dialCodes.put("VC", "+1-784");
		dialCodes.put("VE", "+58");
		dialCodes.put("VG", "+1-284");
		dialCodes.put("VI", "+1-340");
		dialCodes.put("VN", "+84");
		dialCodes.put("VU", "+678");
		dialCodes.put("WF", "+681");
		dialCodes.put("WS", "+685");
		dialCodes.put("YE", "+967");
		dialCodes.put("YT", "+262");
		dialCodes.put("ZA", "+27");
		dialCodes.put("ZM", "+260");
		dialCodes.put("ZW", "+263");

		// Maps each ISO country's display name, in the default locale at class load, to its
		// upper-case code. For example, "Italy" maps to "IT" under an English locale.
		String[] locales = Locale.getISOCountries();
		for (String countryCode : locales) {
			Locale locale = new Locale("", countryCode);
			String country = locale.getDisplayCountry();
			countryNames.put(country, countryCode.toUpperCase(Locale.ENGLISH));
		}
	}

	/**
	 * Callers read this after normalizeMobileNumber returns null to learn why: invalid, not
	 * mobile, or unparseable.
	 */
	public static PhoneNumberStatus getLastResult() {
		return lastResult;
	}

	/**
	 * Returns null when parsing fails. Parse errors are swallowed, and lastResult is left
	 * untouched.
	 */
	public static String formatInternational(String phoneNumber) {

		String result = null;

		try {
			PhoneNumber number = phoneUtil.parse(phoneNumber, defaultRegion);
			result = phoneUtil.format(number, PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
		}
		return result;
	}

	/**
	 * Works in order: parse against defaultRegion, optionally reject numbers the library deems
	 * invalid, reject every type except MOBILE and FIXED_LINE_OR_MOBILE, then format as E.164.
	 * Each return path sets lastResult first, so a null result comes with a reason.
	 */
	public static String normalizeMobileNumber(String phoneNumber, boolean verifyValidity) {

		String result = null;

		try {
			PhoneNumber number = phoneUtil.parse(phoneNumber, defaultRegion);

			if (verifyValidity && !phoneUtil.isValidNumber(number)) {
				lastResult = PhoneNumberStatus.PNU_INVALID_PHONE_NUMBER;
				return result;
			}
			PhoneNumberType type = phoneUtil.getNumberType(number);

			// FIXED_LINE_OR_MOBILE is accepted because in some regions the library cannot tell the
			// two apart from the digits alone.
			boolean isMobile = (type == PhoneNumberType.MOBILE || type == PhoneNumberType.FIXED_LINE_OR_MOBILE);
			if (!isMobile) {
				lastResult = PhoneNumberStatus.PNU_NOT_MOBILE_NUMBER;
				return result;
			}
			// E.164 is "+" followed by the country code and national digits with no separators,
			// for example "+393471234567".
			String fmt = phoneUtil.format(number, PhoneNumberFormat.E164);
			lastResult = PhoneNumberStatus.PNU_OK;
			result = fmt; // E.164
		} catch (NumberParseException e) {
			lastResult = PhoneNumberStatus.PNU_CRITICAL_UNABLE_TO_PARSE_NUMBER;
		}

		return result;
	}

	/**
	 * Returns null when the SIM region has no entry in dialCodes.
	 */
	public static String getDialCode(Context ctx) {
		return getDialCodeFor(getSimCountry(ctx));
	}

	/*
	 * Returns plain default region code, e.g. "US", "IT"
	 * Without dial code (they're different than dial prefixes)
	 * Note: Doesn't consider roaming!
	 */
	public static String getSimCountry(Context ctx) {
		// Once cached, the first region found is returned for the life of the process.
		if (defaultRegion != null) {
			return defaultRegion;
		}

		final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country code is upper-cased to match the dialCodes keys and the libphonenumber
		// region codes.
		String cFromSim = tm.getSimCountryIso();
		cFromSim = cFromSim.toUpperCase(Locale.ENGLISH);
		defaultRegion = cFromSim;
		return defaultRegion;
	}

	private static String getDialCodeFor(String region) {
		return (String) dialCodes.get(region);
	}

	/* Given string numberStr, try to obtain a string of digits that could possibly be dialed.
	 * The dial code of the SIM's country is prefixed when the number doesn't carry one.
	 * Returns null if the string isn't a mobile number, or if no context and no dial code are given.
	 */
	public static String toDialableNumber(Context ctx, String numberStr, String dialCode, boolean tryValidation) {

		String result = null;

		// Looking up a missing dial code needs a context, so a null context with a null code
		// returns null at once.
		if (dialCode == null) {
			if (ctx == null) {
				return result;
			}

			dialCode = getDialCode(ctx);
		}

		// For example, "+1-268" becomes "1-268", so the prefix test below matches digits written
		// with that hyphen.
		String strippedCode = (dialCode != null) ? dialCode.replace("+", "") : null;
		// Digits that begin with the code count as international unless, with the code added,
		// they make a valid mobile number of that country.
		if (strippedCode != null && numberStr.indexOf(strippedCode) == 0 && normalizeMobileNumber(dialCode + numberStr, true) == null) {
			// For example, with dial code "+1" the input "15551234567" starts with "1". If
			// "+115551234567" is not a valid mobile number, the input is treated as already
			// carrying the code and becomes "+15551234567".
			numberStr = "+" + numberStr;
		} else if (dialCode != null && (numberStr.indexOf("+") == -1) && (numberStr.indexOf(dialCode) == -1)) {
			// The code is prepended only when the string has no "+" and does not already contain
			// the full dial code. For example, with "+39", "3471234567" becomes "+393471234567".
			numberStr = dialCode + numberStr;
		}

		// tryValidation controls only the validity check; the mobile-type check always applies.
		final String num = normalizeMobileNumber(numberStr, tryValidation);
		if (num != null) {
			// E.164 output is "+" and digits, so this leaves digits only, for example
			// "393471234567".
			result = num.replace("-", "").replace("+", "").replace(" ", "");
		}

		return result;
	}
}
