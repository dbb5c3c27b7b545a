/*
 * Stand-in for com.dalsemi.system.ArrayUtils of the TINI runtime, which no
 * package registry serves. It holds only the member this library calls.
 */
package com.dalsemi.system;

/**
 * Array helpers.
 */
public final class ArrayUtils
{
// Constructors

	/**
	 * No instances; all methods are static.
	 */
	private ArrayUtils()
	{
	}

// Methods

	/**
	 * Compares two ranges of bytes.
	 *
	 *@param a the first array
	 *@param aOffset the start of the range in <CODE>a</CODE>
	 *@param b the second array
	 *@param bOffset the start of the range in <CODE>b</CODE>
	 *@param length the number of bytes to compare
	 *@return <CODE>true</CODE> if the ranges hold the same bytes,
	 *        <CODE>false</CODE> otherwise
	 */
	public static boolean arrayComp( byte[] a, int aOffset,
									 byte[] b, int bOffset, int length )
	{
		while ( --length >= 0 ) {
			if ( a[aOffset++] != b[bOffset++] ) {
				return false;
			}
		}
		return true;
	}
}
