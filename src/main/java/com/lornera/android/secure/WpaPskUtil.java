package com.lornera.android.secure;

import android.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.spongycastle.util.encoders.Hex;

/**
 * Generate WPA passwords from a string
 *
 */
public class WpaPskUtil
{
	/**
	 * Generate a binary WPA PSK key.
	 * If this is to be sent to the door then Hex or Base64 encode the bytes.
	 *
	 * @param ssid 802.11 SSID case-specific string
	 * @param password WPA shared password needed to generate hash case-specific string
	 * @return bytes are WPA PSK.
	 */
	public static byte[] generateBinaryKey(String ssid, String password)
	{
		// PBKDF2-HMAC-SHA1 with the SSID as salt, 4096 iterations and 32 output bytes is the
		// standard WPA/WPA2 passphrase-to-PSK derivation. Changing any of these values yields a
		// key that will not match.
		int iterations = 4096;
		int keyLengthInBits = 8 * 32;
		// getBytes uses the default charset (UTF-8 on Android), which affects SSIDs that are not
		// ASCII.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), ssid.getBytes(), iterations, keyLengthInBits);
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			return factory.generateSecret(spec).getEncoded();
		}
		catch (Exception ex)
		{
			// Checked exceptions from the provider are rethrown unchecked, so callers need no try
			// block.
			throw new RuntimeException("This should never happen!", ex);
		}
	}

	/**
	 * Generate a Hex WPA PSK key.
	 *
	 * @param ssid 802.11 SSID case-specific string
	 * @param password WPA shared password needed to generate hash case-specific string
	 * @return Hex encoded WPA PSK.
	 */
	public static String generateHexKey(String ssid, String password)
	{
		// 32 key bytes give 64 hex characters.
		return Hex.toHexString(generateBinaryKey(ssid, password));
	}

	/**
	 * Generate a Base64 WPA PSK key.
	 *
	 * @param ssid 802.11 SSID case-specific string
	 * @param password WPA shared password needed to generate hash case-specific string
	 * @return Base64 encoded WPA PSK.
	 */
	public static String generateBase64Key(String ssid, String password)
	{
		// Uses the URL-safe alphabet with no line breaks and no '=' padding, so 32 bytes give 43
		// characters.
		return Base64.encodeToString(generateBinaryKey(ssid, password), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
