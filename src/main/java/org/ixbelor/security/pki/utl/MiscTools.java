/*
 * Detects Base64 text: it returns the input without spaces, CR or LF when every byte is in the
 * Base64 alphabet, and null otherwise.
 */
package org.ixbelor.security.pki.utl;

public class MiscTools 
{
	
	public static byte[] checkPEM(byte[] src)
	{
		String charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789/+= \r\n";  
		 
		for (int i = 0; i < src.length; i++) {
			// Negative bytes never match, so any non-ASCII byte rejects the input.
			if (charset.indexOf(src[i]) == -1) {
				return null;
			}
		}
		StringBuffer sb = new StringBuffer(src.length);
		String text = new String(src);
		for (int i = 0; i < text.length(); i++) {
			if ((text.charAt(i) == ' ') || (text.charAt(i) == '\r') || (text.charAt(i) == '\n')) 
			continue;			
			sb.append(text.charAt(i));
		}
		return sb.toString().getBytes();
	}
}
