/*
 * Test script that rejects a null argument array and runs for about three seconds, logging once
 * per second. It declares a fixed resource list, and getDuplicateID builds its key from -i and its
 * priority from -p. Its cleanup only writes a log line, and shouldCleanupOnCollapse returns false.
 * The -a and -b values appear only in the property dump that runCommand logs.
 */
package mellevex.taskd;

import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TestTaskB extends IMScript implements Collapsible
{

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs)
	{
		if (argv == null)
			return false;
		boolean bReturn = true;

		try {

			GetOpt go = new GetOpt(argv, "i:a:b:p:");
			String opt = null;
			while (null != (opt = go.getNextOption())) {
				if ("i".equals(opt)) {
					prpArgs.setProperty("id", go.getArgument());
				} else if ("a".equals(opt)) {
					prpArgs.setProperty("a", go.getArgument());
				} else if ("b".equals(opt)) {
					prpArgs.setProperty("b", go.getArgument());
				} else if ("p".equals(opt)) {
					prpArgs.setProperty("pri", go.getArgument());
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
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
	{
		Helper.DEBUG("NewTaskd: TestTask running, args: " + Helper.toString(prpArgs));
		// Each iteration sleeps one second; an interrupt is printed and the loop continues.
		for (int i = 0; i < 3; i++) {
			Helper.DEBUG("NewTaskd: TestTask running... " + i);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	protected List<String> getResources(Properties args)
	{
		// The same three names are returned whatever the arguments.
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.NET.Callback");
		resources.add("nincsilyen");
		resources.add("System.NET.Devices.WAN.dev8");
		return resources;
	}

	@Override
	public TaskDuplicate getDuplicateID(Properties args)
	{
		String id = args.getProperty("id");
		String pri = args.getProperty("pri");
		// Requires a numeric -p; a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		int pr = Integer.parseInt(pri);
		return new TaskDuplicate("TestTask_" + id, pr);
	}

	@Override
	protected void cleanup(Properties args)
	{
		Helper.DEBUG("testtask cleanup runs");
	}

	@Override
	public boolean shouldCleanupOnCollapse(String[] arguments)
	{
		return false;
	}

}
