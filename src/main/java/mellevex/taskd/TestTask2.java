/*
 * Simpler test script that accepts only -r, -s and -l, logs its resources and spawns children
 * using the two-argument createChildTask. The child command is built once, with resources copied
 * and the level lowered by one, then submitted spawn times. An unparsable -s or -l therefore
 * creates no children at all. The level rules match TestTask: -s 3 -l 1 creates three children
 * with no -s or -l, and those spawn nothing.
 */
package mellevex.taskd;

import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TestTask2 extends IMScript
{

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs)
	{
		// Unlike TestTaskB, a null argument array is accepted.
		if (argv == null)
			return true;
		boolean bReturn = true;

		try {
			int rescou = 0;
			GetOpt go = new GetOpt(argv, "r:s:l:");
			String opt = null;
			while (null != (opt = go.getNextOption())) {
				if ("r".equals(opt)) {
					prpArgs.setProperty("res" + rescou++, go.getArgument());
				} else if ("s".equals(opt)) {
					prpArgs.setProperty("spawn", go.getArgument());
				} else if ("l".equals(opt)) {
					prpArgs.setProperty("level", go.getArgument());
				} else {
					bReturn = false;
				}
			}
			if (0 != go.getError()) {
				bReturn = false;
			}
		} catch (Throwable th) {
			bReturn = false;
		}
		return bReturn;
	}

	@Override
	protected int runCommand(Properties args, int retry, IMScriptContext context)
	{
		Helper.DEBUG("NewTaskd: TestTask2 running, args: " + Helper.toString(args));

		int rescou = 0;
		while (true) {
			String res = args.getProperty("res" + rescou++);
			if (res == null)
				break;
			Helper.DEBUG("TestTask2 resource: " + res);
		}

		String spawn = args.getProperty("spawn");
		String level = args.getProperty("level");
		if ((spawn == null) || (level == null)) {
			/* do nothing */
		} else {
			try {
				int spawnI = Integer.parseInt(spawn);
				String command = "mellevex.taskd.TestTask2";

				rescou = 0;
				while (true) {
					String res = args.getProperty("res" + rescou++);
					if (res == null)
						break;
					command += " -r " + res;
				}

				int levelI = Integer.parseInt(level);
				levelI--;
				if (levelI > 0) {
					// At level 1, levelI becomes 0 and the options are dropped, which ends the
					// recursion.
					command += " -s " + spawn + " -l " + levelI;
				}
				Helper.DEBUG("TestTask2 child creation (" + spawnI + " times), command: '" + command + "'");
				for (int i = 0; i < spawnI; i++) {
					context.createChildTask("STORESCP_REG", command);
				}
			} catch (NumberFormatException ne) {
				Helper.defaultCatch(ne);
			}
		}
		return 0;
	}

	@Override
	protected List<String> getResources(Properties args)
	{
		// Collects res0, res1 and so on, stopping at the first missing index.
		ArrayList<String> resources = new ArrayList<String>();
		int rescou = 0;
		while (true) {
			String res = args.getProperty("res" + rescou++);
			if (res == null)
				break;
			resources.add(res);
		}
		return resources;
	}
}
