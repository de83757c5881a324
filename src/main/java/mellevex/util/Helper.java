/*
 * Static helpers: level-tagged log lines on stderr that name the current thread, stack traces as
 * text, sorted printing of Properties, and a quote-aware split.
 */
package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class Helper
{
	static void log(String level, String message)
	{
		System.err.println(level + " [" + Thread.currentThread().getName() + "] " + message);
	}

	public static void DEBUG(String message)
	{
		log("DEBUG", message);
	}

	public static void INFOLOG(String message)
	{
		log("INFO", message);
	}

	public static void ERRORLOG(String message)
	{
		log("ERROR", message);
	}

	public static void defaultCatch(Throwable th)
	{
		ERRORLOG(throwable2String(th));
	}

	public static String throwable2String(Throwable th)
	{
		StringWriter writer = new StringWriter();
		th.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String toString(Properties properties)
	{
		// Copying into a TreeMap sorts the keys, so the same arguments always print the same way.
		return new TreeMap<Object, Object>(properties).toString();
	}

	/** Splits at the delimiter outside quotes, keeping the quotes; null when a quote is left open. */
	public static String[] splitNotQuoted(String text, String delimiter, char quote)
	{
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == quote) {
				quoted = !quoted;
			} else if (!quoted && text.startsWith(delimiter, i)) {
				parts.add(text.substring(start, i));
				start = i + delimiter.length();
				// Set so that the loop's i++ lands on the first character after the delimiter. For
				// example, a,'b,c',d split at ',' with quote ' gives a, 'b,c' and d.
				i = start - 1;
			}
		}
		if (quoted)
			return null;
		// The last part is added even when empty, so empty text gives one empty part.
		parts.add(text.substring(start));
		return parts.toArray(new String[0]);
	}
}
