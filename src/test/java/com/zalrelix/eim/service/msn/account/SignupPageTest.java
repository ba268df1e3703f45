/*
 * Parses a signup page with SignupPage.parse and checks the form it finds, whether it has a
 * captcha, and the values its script assignments yield in SignupData. Region data comes later,
 * from a separate script set on the page.
 */
package com.zalrelix.eim.service.msn.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.util.EIMStringUtil;

import org.junit.Test;

/**
 * The signup page gives the registration its form and the values its scripts assign.
 */
public class SignupPageTest {

	/**
	 * The script mixes double and single quotes, an escaped quote, and countries given both as an
	 * object and as a two-element array, so each form of literal gets read.
	 */
	private static final String page =
		"<html><head><script type=\"text/javascript\">\n"
		+ "var key=\"10001\", randomNum = 'A1B2';\n"
		+ "var SKI = \"ski\\\"1\";\n"
		+ "SignUp.Hip = { host: \"https://hip.live.com\", id: 'abc', config: \"cfg\" };\n"
		+ "SignUp.CountryData = [ {id: \"US\", name: \"United States\"}, [\"CA\", \"Canada\"] ];\n"
		+ "</script></head><body>"
		+ "<form name=\"signup\" action=\"/create.aspx\" method=\"post\">"
		+ "<input type=\"text\" name=\"imembernamelive\"><input type=\"password\" name=\"iPwd\">"
		+ "<input type=\"text\" name=\"iHIP\"></form></body></html>";

	@Test
	public void readsFormAndScriptValues() throws Exception {
		SignupPage signupPage = SignupPage.parse(page);
		assertNotNull(signupPage.getForm());
		assertTrue(signupPage.hasCaptcha());
		SignupData data = signupPage.getSignupData();
		assertEquals("https://hip.live.com", data.hip.host);
		assertEquals("abc", data.hip.id);
		assertEquals("10001", data.key);
		assertEquals("A1B2", data.randomNum);
		assertEquals("ski\"1", data.ski);
		assertEquals(2, data.countries.size());
		assertEquals("CA", data.countries.get(1).id);
		assertEquals("United States", data.countries.get(0).name);
		assertNull(data.regions);

		// setRegionScript fills regions in the same SignupData object fetched above, so data needs
		// no new fetch. A region with an empty regions object reads as null, and a missing
		// postalRequired reads as false.
		signupPage.setRegionScript("SignUp.RegionData = { \"US\": { regions: { \"NY\": \"New York\" }, postalRequired: true }, CA: { regions: {} } };");
		assertEquals("New York", data.regions.get("US").regions.get("NY"));
		assertTrue(data.regions.get("US").postalRequired);
		assertNull(data.regions.get("CA").regions);
		assertFalse(data.regions.get("CA").postalRequired);
	}

	@Test
	public void pageWithoutCaptchaOrScript() throws Exception {
		// key is assigned from a function call rather than a literal, so it stays null.
		SignupPage signupPage = SignupPage.parse("<html><body><form><input name=\"a\"></form>"
			+ "<script>var key = computeKey();</script></body></html>");
		assertFalse(signupPage.hasCaptcha());
		assertNull(signupPage.getSignupData().key);
		assertNull(signupPage.getSignupData().hip);
	}

	@Test
	public void signupValueWithAPlusDecodesAsSent() {
		// The value must survive encoding and then decoding unchanged, plus signs included.
		String value = "ann+1@example.com$q+a";
		assertEquals(value, EIMStringUtil.percentDecode(EIMStringUtil.percentEncode(value)));
	}
}
