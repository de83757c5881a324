/*
 * Writes a task request as a Properties file in $TASKD_HOME/tasks for Taskd.checkDirsCommand.
 * checkDirsCommand reads it back by position through KEYS, so both sides depend on the order of
 * KEYS.
 */
package mellevex.util;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public class CreateTaskFile
{
	/** The keys of a task file, in the order of createTask's parameters. */
	public static final String[] KEYS = { "priorityType", "command", "taskType", "timeMode", "collapseType", "deltaType", "jobID", "subjobID", "jobInfo", "relPriority" };
	/**
	 * A per-process sequence; the synchronized method keeps it unique within the process.
	 */
	static long s_count;

	/** Writes the task into $TASKD_HOME/tasks as a *.task file whose names sort in creation order: 0, or -1 when it cannot. */
	public static synchronized int createTask(String priorityType, String command, TaskType taskType, TimeType timeType, TaskCollapseType collType, String deltaType, String jobID, String subjobID, String jobInfo, int relPriority)
	{
		// Null values are left out of the file, and a TimeType is stored as its mode only.
		Object[] values = { priorityType, command, taskType, timeType == null ? null : timeType.getTimeMode(), collType, deltaType, jobID, subjobID, jobInfo, relPriority };
		Properties task = new Properties();
		for (int i = 0; i < KEYS.length; i++)
			if (values[i] != null)
				task.setProperty(KEYS[i], values[i].toString());
		try {
			File dir = new File(IMEnv.getEnv("TASKD_HOME"), "tasks");
			dir.mkdirs();
			// The file is written under a .tmp name first, so the *.task filter never lists it
			// before its content is stored.
			File tmp = File.createTempFile("task", ".tmp", dir);
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				task.store(out, null);
			}
			// Zero padding makes name order match creation order: for example, millis 42 and count
			// 7 give 0000000000042-000000007.task.
			Files.move(tmp.toPath(), dir.toPath().resolve(String.format("%013d-%09d.task", System.currentTimeMillis(), ++s_count)));
			return 0;
		} catch (IOException e) {
			Helper.defaultCatch(e);
			return -1;
		}
	}
}
