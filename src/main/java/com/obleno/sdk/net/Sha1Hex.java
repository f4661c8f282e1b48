/*
 * Returns the lowercase hex SHA-1 digest of a string's UTF-8 bytes, or null when SHA-1 or UTF-8 is
 * unavailable.
 */
package com.obleno.sdk.net;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Hex
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	
	public static String sha1Hex( final String s )
	{
		try {
		    final MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
			digest.update( s.getBytes( "UTF-8" ), 0, s.getBytes( "UTF-8" ).length );
			final byte[] bytes = digest.digest();
			final char[] hex = new char[bytes.length * 2];
			for( int j = 0; j < bytes.length; ++j ) {
		        // The mask turns the signed byte into 0 to 255. For example, -89 becomes 167,
		        // which is written as "a7": high nibble 10, low nibble 7.
		        final int v = bytes[j] & 0xFF;
		        hex[j * 2 + 0] = HEX_DIGITS[v >>> 4];
			    hex[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		   	}
			return new String( hex );
		} catch( NoSuchAlgorithmException e ) {
			return null;
		} catch( UnsupportedEncodingException e ) {
			return null;
		}
	}
}
