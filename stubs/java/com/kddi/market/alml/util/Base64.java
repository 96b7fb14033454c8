// Stand-in for the au Market library's Base64: hands on to android.util.Base64 (the flags are the same).
package com.kddi.market.alml.util;

public class Base64 {
	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
