package com.velsalio.ecardkeyc.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: server texts with unicode escapes, phone numbers. */
public class LibsTest {

	@Test
	public void unicodeEscapesBecomeCharactersAndTheRestStays() {
		assertEquals("张三 ok", ComUtils.unicodeToString("\\u5f20\\u4E09 ok"));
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
