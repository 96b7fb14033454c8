/*
 * Keeps one static string table, filled by parsing a strings.xml class resource under resource/
 * with a SAX handler. setLocale clears the table, then tries the language code, then
 * language-country when a country is set, and finally a null code. get loads the default locale on
 * first use and returns an empty string for unknown keys. Both public methods lock the class, so
 * the map is never read while it is being refilled.
 */
package jp.ralravex.smaad.util.locale;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.ralravex.smaad.util.f_2;
import jp.ralravex.smaad.util.g_2;
import jp.ralravex.smaad.util.h_2;
import jp.ralravex.smaad.util.locale.parser.SAStringsXmlParser;

import org.xml.sax.InputSource;

public final class SALocaleManager {
	private static HashMap LANGUAGE = null;
	public synchronized static String get(String key) {
		if(LANGUAGE == null) {
			setLocale(Locale.getDefault());
		}
		String result = (String)LANGUAGE.get(key);
		if(result == null) {
			return "";
		} else {
			return result;
		}
	}
	private static boolean loadLanguageResource(String language_code) {
		h_2.a("load language resource:" + language_code);
		// g_2.a chooses between the plain values directory and a values- directory for the given
		// code.
		String dir = g_2.a(language_code) ? "values" : "values-" + language_code;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(SALocaleManager.class.getResourceAsStream("resource/" + dir + "/" + "strings.xml"), "UTF-8"));
			InputSource source = new InputSource();
			source.setCharacterStream(reader);
			SAStringsXmlParser handler = new SAStringsXmlParser();
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(source, handler);
			HashMap map = handler.getMap();
			// An empty parse result counts as failure, so setLocale moves on to its next fallback.
			if(map.size() > 0) {
				LANGUAGE.putAll(map);
			} else {
				return false;
			}
		} catch(Exception e) {
			// Any error, including a missing resource (a null stream makes InputStreamReader
			// throw), is logged with the directory and reported as false.
			h_2.a(dir, e);
			return false;
		} finally {
			f_2.a(reader);
		}
		return true;
	}
	public synchronized static void setLocale(Locale locale) {
		if(LANGUAGE == null) {
			LANGUAGE = new HashMap();
		} else {
			LANGUAGE.clear();
		}
		// For ja_JP this tries ja, then ja-JP, then null, and stops at the first load that
		// succeeds.
		if(!loadLanguageResource(locale.getLanguage())) {
			if(!g_2.a(locale.getCountry())) {
				if(loadLanguageResource(locale.getLanguage() + "-" + locale.getCountry())) {
					return;
				}
			}
			loadLanguageResource(null);
		}
	}
}
