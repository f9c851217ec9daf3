/*
 * Static helper over java.util.Base64's standard encoder, which pads its output and never breaks
 * lines.
 */
package com.pelmetra.avtechdvr;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder
{
	/** Base64 of the string's UTF-8 bytes (e.g. "user:pass" for Basic auth). */
	public static String encodeString(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
