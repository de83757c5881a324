/*
 * Test script whose options give resources, a fan-out count, a recursion level, a duplicate key
 * and two sleeps. A run optionally sleeps, spawns child TestTask tasks carrying the same resources
 * with the level lowered by one, then sleeps again. With -s 2 -l 2, the root creates two children
 * with -l 1, each of those creates two children with no -s or -l, and those four create nothing.
 * The parsed options are kept as Properties entries that runCommand, getResources and
 * getDuplicateID read back.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TestTask extends IMScript implements Collapsible
{

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs)
	{
		// A null argument array is accepted and leaves no options set.
		if (argv == null)
			return true;
		boolean bReturn = true;

		try {
			int rescou = 0;
			GetOpt go = new GetOpt(argv, "r:s:l:d:v:w:");
			String opt = null;
			// Repeated -r options are stored as res0, res1 and so on. An unknown option or a
			// GetOpt error makes parsing fail.
			while (null != ( opt = go.getNextOption())) {
				if ("r".equals(opt)) {
					prpArgs.setProperty("res" + rescou++, go.getArgument());
				} else if ("s".equals(opt)) {
					prpArgs.setProperty("spawn", go.getArgument());
				} else if ("l".equals(opt)) {
					prpArgs.setProperty("level", go.getArgument());
				} else if ("d".equals(opt)) {
					prpArgs.setProperty("dup", go.getArgument());
				} else if ("v".equals(opt)) {
					prpArgs.setProperty("wait", go.getArgument());
				} else if ("w".equals(opt)) {
					prpArgs.setProperty("wait2", go.getArgument());
				} else {
					bReturn = false;
				}
			}
			if (0 != go.getError()) {
				bReturn = false;
			}
		}  catch (Throwable th) { bReturn = false; }
		return bReturn;
	}

	@Override
	protected int runCommand(Properties args, int retry, IMScriptContext context)
	{
		Helper.DEBUG("NewTaskd: TestTask running, args: " + Helper.toString(args));

		// The -v sleep runs before children are created and the -w sleep after; a non-numeric
		// value is logged and its sleep skipped.
		String wait = args.getProperty("wait");

		if (wait != null) {
			try {
				int waitI = Integer.parseInt(wait);
				Thread.sleep(waitI);
			} catch (Throwable th) {
				Helper.defaultCatch(th);
			}
		}
		String wait2 = args.getProperty("wait2");
		String spawn = args.getProperty("spawn");
		String level = args.getProperty("level");
		// Spawning needs both -s and -l; with only one of them the task creates no children.
		if ((spawn == null) || (level == null)) {
			/* do nothing */
		} else {
			try {
				int spawnI = Integer.parseInt(spawn);
				for (int i=0; i<spawnI; i++) {
					String command =  "mellevex.taskd.TestTask";

					// Every child inherits all of the parent's resources.
					int rescou = 0;
					while (true) {
						String res = args.getProperty("res" + rescou++);
						if (res == null)
							break;
						command += " -r " + res;
					}

					// A non-numeric -s or -l throws NumberFormatException, which ends spawning;
					// children created before that point remain.
					int levelI = Integer.parseInt(level);
					levelI--;
					if (levelI > 0) {
						command += " -s " + spawn + " -l " + levelI;
					}
					String dup = args.getProperty("dup");
					if (dup != null)
						command += " -d " + dup + "_" + levelI; 
					if (wait != null)
						command += " -v " + wait;
					if (wait2 != null)
						command += " -w " + wait2;
					// Children go to the STORESCP_REG queue with the Post collapse type.
					context.createChildTask("STORESCP_REG", command, TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Post);
				}
			} catch (NumberFormatException ne) {
				Helper.defaultCatch(ne);
			}
		}

		if (wait2 != null) {
			try {
				int waitI = Integer.parseInt(wait2);
				Thread.sleep(waitI);
			} catch (Throwable th) {
				Helper.defaultCatch(th);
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

	@Override
	public TaskDuplicate getDuplicateID(Properties args)
	{
		String dup = args.getProperty("dup");
		if (dup == null)
			return null;
		// The second argument is always 0 here, whereas TestTaskB passes a parsed priority.
		return new TaskDuplicate(dup, 0);
	}
}
