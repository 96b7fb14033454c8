// Stand-in for the SMAAD ad SDK's conversion manager: remembers for which parameters a conversion was launched.
package jp.ralravex.smaad.advertiser.conversion;

import java.util.HashSet;
import java.util.Set;

public class SPConversionManager {
	private static final Set<String> _launched = new HashSet<String>();

	public static synchronized boolean isLanchedConversion(String parameter) {
		return _launched.contains(parameter);
	}

	public static synchronized void launched(String parameter) {
		_launched.add(parameter);
	}
}
