package com.velsalio.ecardkeyc.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the app rests on: server replies, their unicode escapes, phone numbers. */
@RunWith(RobolectricTestRunner.class)
public class LibsTest {

	@Test
	public void jsonGetGivesZeroOrEmptyForMissingNullAndUnreadableValues() throws Exception {
		// In the JSON text the doubled backslash leaves name holding a literal backslash-u escape,
		// which getStr returns as is and getUStr decodes.
		JSONObject reply = new JSONObject("{\"result\":\"x\",\"error\":null,\"cid\":7,\"name\":\"\\\\u95e8\"}");
		assertEquals(0, JsonGet.getInt(reply, "missing"));
		assertEquals("", JsonGet.getStr(reply, "missing"));
		assertEquals(0, JsonGet.getInt(reply, "error"));
		assertEquals("", JsonGet.getUStr(reply, "error"));
		assertEquals(0, JsonGet.getInt(reply, "result"));
		assertEquals(7, JsonGet.getInt(reply, "cid"));
		assertEquals("\\u95e8", JsonGet.getStr(reply, "name"));
		assertEquals("门", JsonGet.getUStr(reply, "name"));
	}

	@Test
	public void unicodeEscapesBecomeCharactersAndTheRestStays() {
		assertEquals("张三 ok", ComUtils.unicodeToString("\\u5f20\\u4E09 ok"));
		// Escapes with fewer than four hex digits, or with no u, stay unchanged.
		assertEquals("\\u12 \\x", ComUtils.unicodeToString("\\u12 \\x"));
	}

	@Test
	public void mobileNumbersAreElevenDigitsFromOneThreeToNine() {
		assertTrue(Validate.isMobileNO("13812345678"));
		assertTrue(Validate.isMobileNO("19912345678"));
		assertFalse(Validate.isMobileNO("12812345678"));
		assertFalse(Validate.isMobileNO("1381234567"));
		assertFalse(Validate.isMobileNO("138123456789"));
		assertFalse(Validate.isMobileNO("1381234567a"));
		assertFalse(Validate.isMobileNO(""));
	}
}
