/*
 * Hashes bytes, or text encoded as UTF-8, with MD5 and writes the 16-byte digest as 32 lower-case
 * hex characters. Both string methods delegate to the byte version.
 */
package com.velsalio.ecardkeyc.libs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text.
 */
public class DataCrypto {
	public static String getMD5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so %02x prints ff
				// and not a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getMD5(String str) {
		return getMD5(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String MD5Encrypts(String str) {
		return getMD5(str);
	}
}
