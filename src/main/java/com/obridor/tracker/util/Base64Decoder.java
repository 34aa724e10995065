/*
 * Decodes standard Base64 text into a String. The decode table is built from the alphabet array,
 * so the alphabet's static block must stay above it.
 */
package com.obridor.tracker.util;

/**
 * Contains static methods for performing Base64 conversions.
 */
public final class Base64Decoder {
	
	/** Maps base64 values to corresponding characters */
	private static char[] alphabet = new char[64];
	
	static {
		char c = 'A';
		int i = 0;
		for (; (int) c <= (int)'Z'; c = (char)(((int) c) + 1)) {
			alphabet[i++] = c;
		}
		for (c = 'a'; (int) c <= (int)'z';c = (char)(((int) c) + 1)) {
			alphabet[i++] = c;
		}
		for (c = '0'; (int) c <= (int)'9';c = (char)(((int) c) + 1)) {
			alphabet[i++] = c;
		}
		alphabet[i++] = '+';
		alphabet[i++] = '/';
	}
	
	/** Maps character values to corresponding base64 equivalent. */
	private static byte[] decodeTable = new byte[128];
	static {
		// -1 marks characters outside the alphabet, such as an inner '='.
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			decodeTable[alphabet[i]] = (byte) i;
		}
	}
	
	public static String decode(String s) {
		return new String(decode(s.toCharArray()));
	}
	
	private static byte[] decode(char[] data) {
		int numberOfChars = data.length;
		
		if (numberOfChars % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		
		// Trailing '=' padding is dropped first: an 8-character input ending in "==" leaves 6
		// characters and length 6*3/4 = 4 bytes.
		while (numberOfChars > 0 && data[numberOfChars-1] == '=') {
			numberOfChars--;
		}
		
		int length = (numberOfChars*3)/4;
		byte[] result = new byte[length];
		int pos = 0, cPos = 0;
		
		while (cPos < numberOfChars) {
			char c = data[cPos++];
			char c1 = data[cPos++];
			// A short last group reads missing characters as 'A', value 0; in that example only i
			// is written, at position 3.
			char c2 = cPos < numberOfChars ? data[cPos++] : 'A';
			char c3 = cPos < numberOfChars ? data[cPos++] : 'A';
			
			// Checked first because decodeTable has only 128 entries.
			if (c > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			byte b = decodeTable[c];
			byte b1 = decodeTable[c1];
			byte b2 = decodeTable[c2];
			byte b3 = decodeTable[c3];
			
			if (b < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			// i holds b and b1's top 2 bits, j b1's low 4 and b2's top 4, k b2's low 2 and b3.
			int i = (b<<2) | (b1>>>4);
			int j = ((b1 & 0xF)<<4) | (b2>>>2);
			int k = ((b2 & 3)<<6) | b3;
			result[pos++] = (byte) i;
			if (pos < length) {
				result[pos++] = (byte) j;
			}
			if (pos < length) {
				result[pos++] = (byte) k;
			}
		}
		return result;
	}
}
