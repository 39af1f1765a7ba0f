/*
 * Decodes setting values that may be stored as a prefixed Base64 text, leaving other values as
 * they are.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
	// An encoded value is this prefix followed by the Base64 of the UTF-8 text.
	private static final String PREFIX = "base64:";

	/**
	 * Decodes a value in the encoded form; null and plain values come back unchanged.
	 */
	public static String decode(String value) {
		if (value == null || !value.startsWith(PREFIX)) {
			return value;
		}
		// Whitespace around the Base64 part is trimmed; malformed Base64 makes the decoder throw
		// IllegalArgumentException.
		return new String(Base64.getDecoder().decode(value.substring(PREFIX.length()).trim()), StandardCharsets.UTF_8);
	}
}
