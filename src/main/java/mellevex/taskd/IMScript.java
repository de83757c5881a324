/*
 * Base for task scripts that Taskd creates by class name and drives in a fixed order.
 * parseArguments fills a Properties from argv, and getResources names what no two running tasks
 * may share. runCommand does the work; getWatsonMessage then reports a negative result,
 * getRetrySec spaces the retries after a positive one, and cleanup runs after success.
 * parseCommandLine splits the task's command line into the class name and argv.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** The base of a task's script. */
public abstract class IMScript
{
	protected abstract boolean parseArguments(String[] argv, Properties args);

	/** 0 done, above 0 try again later, below 0 failed. */
	protected abstract int runCommand(Properties args, int retry, IMScriptContext context);

	protected List<String> getResources(Properties args)
	{
		return Collections.emptyList();
	}

	protected void cleanup(Properties args)
	{
	}

	public void cleanup(String[] argv)
	{
		Properties args = new Properties();
		// The parse result is ignored here, so cleanup sees whatever keys were filled before a
		// failure.
		parseArguments(argv, args);
		cleanup(args);
	}

	public void print(BufferedWriter writer, String[] argv) throws IOException
	{
		Properties args = new Properties();
		parseArguments(argv, args);
		writer.write(getClass().getName() + " " + Helper.toString(args) + " resources: " + getResources(args) + "\n");
	}

	public int run(String[] argv, int retry, IMScriptContext context, Properties args)
	{
		if (args == null) {
			args = new Properties();
			if (!parseArguments(argv, args)) {
				Helper.ERRORLOG("Bad arguments: " + getClass().getName() + " " + Arrays.toString(argv));
				return -1;
			}
		}
		// A null context gets one with an empty parent Task, so child tasks carry null job fields
		// and relative priority 0.
		return runCommand(args, retry, context != null ? context : new IMScriptContext(null));
	}

	public DrWatson getWatsonMessage(String[] argv, int retry, int res)
	{
		if (res >= 0)
			return null;
		return new DrWatson(getClass().getName() + " " + Arrays.toString(argv) + " failed: " + res + " (retry " + retry + ")");
	}

	public int getRetrySec(int retry)
	{
		// Linear back-off: retry 0 waits 60 s, and retry 2 waits 180 s.
		return 60 * (retry + 1);
	}

	/** Words split at white space; quotes group words and are removed. Null when a quote is left open. */
	public static Vector<String> parseCommandLine(String line)
	{
		Vector<String> words = new Vector<String>();
		StringBuilder word = null;
		char quote = 0;
		for (char c : line.toCharArray()) {
			if (quote != 0 && c != quote) {
				word.append(c);
			} else if (quote != 0) {
				quote = 0;
			} else if (Character.isWhitespace(c)) {
				if (word != null)
					words.add(word.toString());
				word = null;
			} else {
				if (word == null)
					word = new StringBuilder();
				// A quote may open mid-word: x'y z' gives the one word xy z, and the other quote
				// kind inside it stays literal.
				if (c == '\'' || c == '"')
					quote = c;
				else
					word.append(c);
			}
		}
		if (quote != 0)
			return null;
		if (word != null)
			words.add(word.toString());
		return words;
	}
}
