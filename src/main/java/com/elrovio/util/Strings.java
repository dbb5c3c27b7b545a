package com.elrovio.util;

/**
 * String helpers shared by the MIME and servlet classes.
 */
public final class Strings
{
// Constructors

	/**
	 * No instances; all methods are static.
	 */
	private Strings()
	{
	}

// Methods

	/**
	 * Copies characters of a string into a byte array, each character as
	 * its low eight bits.
	 *
	 *@param s the string to copy from
	 *@param srcBegin the index of the first character to copy
	 *@param srcEnd the index after the last character to copy
	 *@param dst the array to copy into
	 *@param dstBegin the index in <CODE>dst</CODE> of the first byte
	 */
	public static void getBytes( String s, int srcBegin, int srcEnd,
								 byte[] dst, int dstBegin )
	{
		while ( srcBegin < srcEnd ) {
			dst[dstBegin++] = (byte)s.charAt( srcBegin++ );
		}
	}

	/**
	 * Tells whether a character may start a Java identifier.
	 *
	 *@param c the character to test
	 *@return <CODE>true</CODE> if it may, <CODE>false</CODE> otherwise
	 */
	public static boolean isJavaIdentifierStart( char c )
	{
		return Character.isJavaIdentifierStart( c );
	}

	/**
	 * Tells whether a character may be part of a Java identifier after
	 * its first character.
	 *
	 *@param c the character to test
	 *@return <CODE>true</CODE> if it may, <CODE>false</CODE> otherwise
	 */
	public static boolean isJavaIdentifierPart( char c )
	{
		return Character.isJavaIdentifierPart( c );
	}
}
