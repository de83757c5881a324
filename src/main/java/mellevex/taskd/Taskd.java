/*
 * A task daemon. A listener thread hands each connection to a TaskSession thread, while main runs
 * the scheduler loop over m_tasks. Tasks enter through addTask as Waiting, and startTasks moves
 * them to Running and gives each its own thread in execute. execute requeues a task after a
 * positive result and removes it otherwise. Queue changes and the wait and notifyAll that wake the
 * loop go through the m_tasks lock.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskQueue;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.CreateTaskFile;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** The task daemon: the listener, the task queue and the scheduler. */
public class Taskd
{
	/** The queued tasks in order of arrival; the lock of the queue. */
	static final List<Task> m_tasks = new ArrayList<Task>();
	/**
	 * Set by stop; it is volatile so that the main loop and isStopped see it without the lock.
	 */
	static volatile boolean m_stopped;
	static long m_count;

	public static void main(String[] args) throws IOException, InterruptedException
	{
		String port = IMEnv.getEnv("TASKD_PORT");
		// The port comes from TASKD_PORT, else 7790; a non-numeric value throws before anything
		// listens.
		ServerSocket server = new ServerSocket(port == null ? 7790 : Integer.parseInt(port));
		Helper.INFOLOG("Taskd listens on port " + server.getLocalPort());
		new Thread(() -> {
			try {
				// Loops until accept throws, as it does once server.close runs at shutdown.
				while (true)
					new Thread(new TaskSession(server.accept()), "TaskSession").start();
			} catch (IOException e) {
				Helper.DEBUG("Listener ends: " + e);
			}
		}, "TaskdListener").start();
		checkDirsCommand();
		synchronized (m_tasks) {
			// After stop no new task starts, but the loop keeps waiting until no task is Running.
			while (!m_stopped || m_tasks.stream().anyMatch(t -> t.m_queue == TaskQueue.Running)) {
				if (!m_stopped)
					startTasks();
				// Releases the lock. It is woken by any notifyAll on m_tasks, or after one second
				// so that retries whose start time has come get picked up.
				m_tasks.wait(1000);
			}
		}
		server.close();
		Helper.INFOLOG("Taskd stopped");
	}

	/** Starts the waiting tasks whose time has come and whose resources no running task holds, higher relPriority first. */
	static void startTasks()
	{
		// Resources held by running tasks; a waiting task that needs any of them stays waiting.
		Set<String> held = new HashSet<String>();
		for (Task t : m_tasks)
			if (t.m_queue == TaskQueue.Running)
				held.addAll(t.m_resources);
		List<Task> waiting = new ArrayList<Task>(m_tasks);
		// Highest relPriority first. The sort is stable, so priorities 0, 5, 0 start the 5 and
		// then the two 0s in arrival order.
		waiting.sort((a, b) -> b.m_relPriority - a.m_relPriority);
		for (Task t : waiting) {
			if (t.m_queue == TaskQueue.Waiting && t.m_startTime <= System.currentTimeMillis() && Collections.disjoint(held, t.m_resources)) {
				// The resources are claimed at once, so a later task in this pass that needs one
				// of them waits.
				held.addAll(t.m_resources);
				t.m_queue = TaskQueue.Running;
				new Thread(() -> execute(t), t.m_name).start();
			}
		}
	}

	static void execute(Task t)
	{
		Helper.INFOLOG("Task starts: " + t.m_name + " " + t.m_command);
		int res = -1;
		try {
			if (t.m_script == null) {
				// Shell tasks map exit code 0 to 0 and any other code to -1, so they are never
				// retried.
				res = new ProcessBuilder("sh", "-c", t.m_command).inheritIO().start().waitFor() == 0 ? 0 : -1;
			} else {
				res = t.m_script.run(t.m_argv, t.m_retry, new IMScriptContext(t), t.m_args);
				DrWatson watsonMessage = t.m_script.getWatsonMessage(t.m_argv, t.m_retry, res);
				if (watsonMessage != null)
					watsonMessage.CheckAndSend();
				if (res == 0)
					t.m_script.cleanup(t.m_args);
			}
		} catch (Throwable th) {
			// An exception from run leaves res at -1, so the task is removed.
			Helper.defaultCatch(th);
		}
		Helper.INFOLOG("Task ends: " + t.m_name + " result " + res);
		if (res == 0 && "STORESCP_REG".equals(t.m_priorityType))
			RegistrationNotificationHandler.getInstance().register(t.m_command);
		synchronized (m_tasks) {
			if (res > 0) {
				// A positive result requeues the task with a growing delay: the first retry comes
				// after getRetrySec(0) = 60 s, retry becomes 1, and the next comes after 120 s.
				// Only script tasks reach this branch.
				t.m_startTime = System.currentTimeMillis() + 1000L * t.m_script.getRetrySec(t.m_retry++);
				t.m_queue = TaskQueue.Waiting;
			} else {
				// Zero or a negative result ends the task; removal is by identity, since Task
				// keeps Object.equals.
				m_tasks.remove(t);
			}
			m_tasks.notifyAll();
		}
	}

	/** Queues a task as Waiting; returns its name, or that of the queued duplicate that stays, or null on bad arguments. */
	public static String addTask(String priorityType, String command, TaskType taskType, TimeType timeType, TaskCollapseType collType, String deltaType, String jobID, String subjobID, String jobInfo, int relPriority) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		Task t = new Task();
		t.m_priorityType = priorityType;
		t.m_command = command;
		t.m_taskType = taskType;
		t.m_timeType = timeType;
		t.m_collType = collType;
		t.m_deltaType = deltaType;
		t.m_jobID = jobID;
		t.m_subjobID = subjobID;
		t.m_jobInfo = jobInfo;
		t.m_relPriority = relPriority;
		if (taskType == TaskType.JavaClass) {
			Vector<String> cmd = IMScript.parseCommandLine(command);
			// The first word is the class name, and the rest is the script's argv.
			t.m_script = getScript(cmd.get(0));
			t.m_argv = cmd.subList(1, cmd.size()).toArray(new String[0]);
			t.m_args = new Properties();
			if (!t.m_script.parseArguments(t.m_argv, t.m_args)) {
				Helper.ERRORLOG("Bad arguments, task not queued: " + command);
				return null;
			}
			// Resources and the duplicate ID are set only for JavaClass tasks, so shell tasks
			// never block or collapse.
			t.m_resources = t.m_script.getResources(t.m_args);
			if (t.m_script instanceof Collapsible)
				t.m_dup = ((Collapsible) t.m_script).getDuplicateID(t.m_args);
		}
		synchronized (m_tasks) {
			// A number is used up even by a task that then collapses away.
			t.m_name = "task" + ++m_count;
			for (Task q : m_tasks) {
				// Only queued tasks of a Collapsible with the same duplicate ID are compared;
				// Running ones never collapse.
				if (t.m_dup == null || q.m_dup == null || q.m_queue == TaskQueue.Running || !t.m_dup.getId().equals(q.m_dup.getId()))
					continue;
				int diff = t.m_dup.getPriority() - q.m_dup.getPriority();
				// Higher priority stays: a new task of priority 5 against a queued one of 3 drops
				// the queued one. On a tie, Post drops the queued task, and any other type drops
				// the new one and returns the queued task's name. Only the first match is handled.
				Task gone = diff > 0 || (diff == 0 && collType == TaskCollapseType.Post) ? q : t;
				Helper.INFOLOG("Collapse: " + gone.m_command + " goes");
				if (((Collapsible) gone.m_script).shouldCleanupOnCollapse(gone.m_argv))
					gone.m_script.cleanup(gone.m_args);
				if (gone == t)
					return q.m_name;
				m_tasks.remove(q);
				break;
			}
			m_tasks.add(t);
			m_tasks.notifyAll();
		}
		Helper.INFOLOG("Task queued: " + t.m_name + " " + command);
		return t.m_name;
	}

	/** A line per queued task, then OK and their number. */
	public static String infoCommand()
	{
		StringBuilder info = new StringBuilder();
		synchronized (m_tasks) {
			for (Task t : m_tasks)
				info.append(t.m_name + " " + t.m_queue + " " + t.m_jobID + " " + t.m_priorityType + " " + t.m_command + "\n");
			return info.append("OK " + m_tasks.size() + "\n").toString();
		}
	}

	/** Adds the task files of $TASKD_HOME/tasks in name order, and deletes them. */
	public static synchronized void checkDirsCommand()
	{
		File[] files = new File(IMEnv.getEnv("TASKD_HOME"), "tasks").listFiles((dir, name) -> name.endsWith(".task"));
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			try (FileInputStream in = new FileInputStream(f)) {
				Properties p = new Properties();
				p.load(in);
				String[] v = new String[CreateTaskFile.KEYS.length];
				for (int i = 0; i < v.length; i++)
					v[i] = p.getProperty(CreateTaskFile.KEYS[i]);
				// Values follow the CreateTaskFile.KEYS order. A missing key makes the enum lookup
				// or parseInt throw, and the file is then logged instead of added.
				addTask(v[0], v[1], TaskType.valueOf(v[2]), new TimeType(TimeType.TimeMode.valueOf(v[3])), TaskCollapseType.valueOf(v[4]), v[5], v[6], v[7], v[8], Integer.parseInt(v[9]));
			} catch (Throwable th) {
				Helper.ERRORLOG("Task file not added: " + f + " " + th);
			}
			// The file is deleted whether or not it was added, so a bad file is not read again.
			f.delete();
		}
	}

	public static void stop()
	{
		m_stopped = true;
		// The notify makes the main loop see the flag at once rather than after its one-second
		// wait.
		synchronized (m_tasks) {
			m_tasks.notifyAll();
		}
	}

	public static boolean isStopped()
	{
		return m_stopped;
	}

	@SuppressWarnings("deprecation")
	public static IMScript getScript(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		return (IMScript) Class.forName(className).newInstance();
	}

	static InfoCollector getInfoCollector()
	{
		return new InfoCollector();
	}

	static boolean matches(Task t, String jobId, String subJobId, String taskName)
	{
		// jobId must not be null; a null subJobId or taskName matches any value.
		return jobId.equals(t.m_jobID) && (subJobId == null || subJobId.equals(t.m_subjobID)) && (taskName == null || taskName.equals(t.m_name));
	}

	/** Moves the job's tasks in one queue to another; true when one moved. */
	static boolean move(String jobId, String subJobId, String taskName, TaskQueue from, TaskQueue to)
	{
		boolean changed = false;
		synchronized (m_tasks) {
			for (Task t : m_tasks) {
				if (t.m_queue == from && matches(t, jobId, subJobId, taskName)) {
					t.m_queue = to;
					changed = true;
				}
			}
			m_tasks.notifyAll();
		}
		return changed;
	}

	public static boolean delete(String jobId, String subJobId, String taskName)
	{
		synchronized (m_tasks) {
			// Running tasks are never removed; the result is true when at least one task was
			// removed.
			return m_tasks.removeIf(t -> t.m_queue != TaskQueue.Running && matches(t, jobId, subJobId, taskName));
		}
	}

	public static boolean suspend(String jobId, String subJobId, String taskName)
	{
		return move(jobId, subJobId, taskName, TaskQueue.Waiting, TaskQueue.Suspended);
	}

	public static boolean schedule(String jobId, String subJobId, String taskName)
	{
		return move(jobId, subJobId, taskName, TaskQueue.Suspended, TaskQueue.Waiting);
	}

	public static boolean changeRelPriority(String jobId, int relPriority, String subJobId, String taskName)
	{
		boolean changed = false;
		synchronized (m_tasks) {
			for (Task t : m_tasks) {
				if (matches(t, jobId, subJobId, taskName)) {
					// There is no notify, so the new order applies at the next scheduler pass.
					t.m_relPriority = relPriority;
					changed = true;
				}
			}
		}
		return changed;
	}

	/** Removes the tasks not running whose command names the study; returns how many. */
	public static int deleteTasksForStudy(String studyUID) throws IMException
	{
		if (studyUID == null || studyUID.isEmpty())
			throw new IMException("No study UID given");
		synchronized (m_tasks) {
			int count = m_tasks.size();
			m_tasks.removeIf(t -> t.m_queue != TaskQueue.Running && t.m_command.contains(studyUID));
			// The drop in size is the number removed; the study UID may match anywhere in the
			// command text.
			return count - m_tasks.size();
		}
	}
}
