/*
 * Runs the daemon on a thread in this JVM and checks it two ways: through its line protocol on a
 * socket, and through TaskdFacadeImpl and Taskd.infoCommand. The static fields hold the home
 * directory, the daemon thread and the facade, and every test shares them, so each test uses its
 * own resource names and job IDs. Tasks run on the daemon's threads, so most checks poll with
 * await. Tasks are added as STORESCP_REG Java class tasks, so finished ones come back from
 * getNewObjectsForStudy as registrations.
 */
package mellevex.taskd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskQueue;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.exception.IMException;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.function.BooleanSupplier;

public class TaskdTest
{
	static File s_home;
	static Thread s_main;
	/**
	 * The facade works on the same static task state as the daemon thread, since both run in this
	 * JVM.
	 */
	static TaskdFacadeImpl s_facade = new TaskdFacadeImpl();

	/** Starts the daemon in a thread, in a new TASKD_HOME on a free port. */
	@BeforeClass
	public static void start() throws Exception
	{
		// A fresh temporary home keeps out tasks from earlier runs; createdTasksRun expects its
		// tasks directory to be empty after checkdirs.
		s_home = Files.createTempDirectory("taskd").toFile();
		// Binding port 0 lets the system pick a free port, which is read and released before the
		// daemon binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			// A system property, not an environment variable, because Integer.getInteger in ask
			// reads this same property.
			System.setProperty("TASKD_PORT", "" + free.getLocalPort());
		}
		System.setProperty("TASKD_HOME", s_home.getPath());
		// Running main on its own thread lets start return; ListenerTest waits for this thread to
		// end after kill.
		s_main = new Thread(() -> {
			try {
				Taskd.main(null);
			} catch (Exception e) {
				Helper.defaultCatch(e);
			}
		});
		s_main.start();
		// The daemon is ready once a ping is answered; an IOException, as when nothing listens
		// yet, counts as not ready.
		await(() -> {
			try {
				return ask("ping").equals("OK\n");
			} catch (IOException e) {
				return false;
			}
		});
	}

	/** Sends the lines and exit on one connection; returns all that is answered. */
	static String ask(String... lines) throws IOException
	{
		// Each call opens a new connection; readAllBytes reads to the end of the stream, so it
		// returns only once the daemon closes the connection after exit.
		try (Socket socket = new Socket("localhost", Integer.getInteger("TASKD_PORT"))) {
			socket.getOutputStream().write((String.join("\n", lines) + "\nexit\n").getBytes());
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 300 times, 50 ms apart, so about 15 s, then asserts once more: a timeout
		// fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static String add(String command, TaskCollapseType collType, String jobID)
	{
		// Returns the ID that addTask hands back; for a collapsed duplicate that is the ID of the
		// task kept.
		return s_facade.addTask("STORESCP_REG", command, TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), collType, null, jobID, null, null, 0);
	}

	static Job job(String id)
	{
		// Null once the facade lists no job with that ID, which tests use to wait until a job's
		// tasks are gone.
		return s_facade.getJobs().stream().filter(j -> id.equals(j.getId())).findFirst().orElse(null);
	}

	@Test
	public void createdTasksRun() throws Exception
	{
		File made = new File(s_home, "made");
		// The single quotes keep the command with its spaces as one comma-separated field.
		assertEquals("OK\n", ask("createtask STORESCP_REG,'touch " + made + "',sh"));
		assertEquals("OK\nOK\n", ask("createtask R,'mellevex.taskd.TestTask -r t -s 1 -l 1 -v 300',java,,jobC", "checkdirs"));
		// After checkdirs no files are left in the tasks directory.
		assertEquals(0, new File(s_home, "tasks").list().length);
		await(made::exists);
		// The expected info text leaves out -s 1 -l 1 from the created command, so the match
		// depends on how info prints a task.
		await(() -> Taskd.infoCommand().contains("jobC STORESCP_REG mellevex.taskd.TestTask -r t -v 300"));
		await(() -> !Taskd.infoCommand().contains("jobC"));
	}

	@Test
	public void scriptCommands() throws Exception
	{
		// A number followed by a class and its arguments queues the script and answers OK 0; print
		// shows the parsed arguments and resources; an unknown class answers ERROR.
		assertEquals("OK 0\nmellevex.taskd.TestTask {res0=s} resources: [s]\nOK 0\nERROR java.lang.ClassNotFoundException: no.such.Class\n",
				ask("0 mellevex.taskd.TestTask -r s -s 1 -l 1 -v 300", "print mellevex.taskd.TestTask -r s", "0 no.such.Class"));
		await(() -> Taskd.infoCommand().contains("STORESCP_REG mellevex.taskd.TestTask -r s -v 300"));
	}

	@Test
	public void resourcesExcludeEachOther() throws Exception
	{
		add("mellevex.taskd.TestTask -r x -v 300", TaskCollapseType.Normal, null);
		// Both tasks claim resource x, and the second also claims y.
		add("mellevex.taskd.TestTask -r x -r y -v 300", TaskCollapseType.Normal, null);
		String info;
		// Each snapshot of info, taken while any task with x is listed, must show at most one such
		// task Running.
		while ((info = Taskd.infoCommand()).contains("-r x"))
			assertTrue(info.lines().filter(l -> l.contains("Running") && l.contains("-r x")).count() < 2);
	}

	@Test
	public void collapseKeepsHigherPriorityThenByCollapseType() throws Exception
	{
		// A long task holding resource c keeps the later c tasks from starting, so they stay
		// queued for collapsing.
		add("mellevex.taskd.TestTask -r c -v 1000", TaskCollapseType.Normal, null);
		String queued = add("mellevex.taskd.TestTask -r c -d d", TaskCollapseType.Normal, "jobR");
		// The Post duplicate does not collapse into the Normal one just queued: a new task ID
		// comes back.
		assertNotEquals(queued, add("mellevex.taskd.TestTask -r c -d d", TaskCollapseType.Post, "jobR"));
		add("mellevex.taskd.TestTaskB -i 0 -p 0", TaskCollapseType.Normal, null);
		add("mellevex.taskd.TestTaskB -i 9 -p 1", TaskCollapseType.Normal, "jobR");
		String high = add("mellevex.taskd.TestTaskB -i 9 -p 5", TaskCollapseType.Normal, "jobR");
		// The lower-priority Post duplicate collapses into high and returns its ID.
		assertEquals(high, add("mellevex.taskd.TestTaskB -i 9 -p 2", TaskCollapseType.Post, "jobR"));
		assertEquals(2, job("jobR").getTaskCountInQueue(TaskQueue.Waiting));
		assertTrue(Taskd.infoCommand().contains(high + " Waiting"));
		// True here; suspendScheduleAndDelete shows a second delete of the same job returns false.
		assertTrue(s_facade.deleteJob("jobR"));
	}

	/**
	 * Fails its first run and succeeds on the retry, one second later; s_runs counts its runs.
	 */
	public static class RetryTask extends IMScript
	{
		static int s_runs;

		protected boolean parseArguments(String[] argv, Properties args)
		{
			return true;
		}

		protected int runCommand(Properties args, int retry, IMScriptContext context)
		{
			s_runs++;
			// Returns 1 only while retry is 0, so the retry run returns 0 and the task ends.
			return retry == 0 ? 1 : 0;
		}

		public int getRetrySec(int retry)
		{
			return 1;
		}
	}

	@Test
	public void retryAfterResultAboveZeroCountsAsCritical() throws Exception
	{
		add("mellevex.taskd.TaskdTest$RetryTask", TaskCollapseType.Normal, "jobT");
		// While it waits for the retry the task counts as critical, because InfoCollector counts
		// any task with m_retry above 0 as critical.
		await(() -> job("jobT") != null && job("jobT").getCritTaskCountInQueue(TaskQueue.Waiting) == 1);
		await(() -> job("jobT") == null);
		assertEquals(2, RetryTask.s_runs);
	}

	@Test
	public void facadeRunsTasksAndCountsJobs() throws Exception
	{
		// Taken before adding, so both registrations below come after it.
		Date before = s_facade.getCurrentTime();
		String command = "mellevex.taskd.TestTask -r disk -d 1.2.3 -v 500";
		String first = add(command, TaskCollapseType.Normal, "job1");
		// Waiting until the first task runs makes the next identical add queue behind it rather
		// than collapse into it.
		await(() -> Taskd.infoCommand().contains(first + " Running"));
		String second = add(command, TaskCollapseType.Normal, "job1");
		// A third identical add collapses into the waiting second task and returns its ID.
		assertEquals(second, add(command, TaskCollapseType.Normal, "job1"));
		assertEquals(1, job("job1").getTaskCountInQueue(TaskQueue.Running));
		assertEquals(1, job("job1").getTaskCountInQueue(TaskQueue.Waiting));
		// At least the two job1 tasks; tasks from other tests may raise the count.
		assertTrue(s_facade.getJobs().getCountAll() >= 2);
		await(() -> job("job1") == null);
		// Each finished STORESCP_REG task registers its command once: two runs give the command
		// twice, oldest first.
		assertEquals(Arrays.asList(command, command), s_facade.getNewObjectsForStudy("1.2.3", before).getObjects());
		// Only registrations strictly after since count, and the command must contain the study
		// UID, so both of these are empty.
		assertEquals(0, s_facade.getNewObjectsForStudy("1.2.3", new Date()).getObjects().size());
		assertEquals(0, s_facade.getNewObjectsForStudy("4.5.6", before).getObjects().size());
	}

	@Test
	public void suspendScheduleAndDelete() throws Exception
	{
		// The long task holding del keeps the job2 task waiting, so it can be suspended before it
		// starts.
		add("mellevex.taskd.TestTask -r del -v 1000", TaskCollapseType.Normal, null);
		String waiting = add("mellevex.taskd.TestTask -r del -r 7.8.9", TaskCollapseType.Normal, "job2");
		assertTrue(s_facade.suspend("job2", null));
		// Gives the daemon time to apply the suspend before info is read.
		Thread.sleep(1500);
		assertTrue(Taskd.infoCommand().contains(waiting + " Suspended"));
		assertTrue(s_facade.schedule("job2", null));
		await(() -> job("job2") == null);
		add("mellevex.taskd.TestTask -r del -v 1000", TaskCollapseType.Normal, null);
		add("mellevex.taskd.TestTask -r del -r 7.8.9", TaskCollapseType.Normal, "job2");
		add("mellevex.taskd.TestTask -r del", TaskCollapseType.Normal, "job3");
		// Only the job2 task has 7.8.9 in its command, so one task is deleted.
		assertEquals(1, s_facade.deleteTasksForStudy("7.8.9"));
		assertTrue(s_facade.deleteJob("job3"));
		assertEquals(false, s_facade.deleteJob("job3"));
		try {
			// An empty study UID must throw IMException; reaching the next line fails the test.
			s_facade.deleteTasksForStudy("");
			assertTrue(false);
		} catch (IMException e) {
		}
	}

	@Test
	public void parsingErrors() throws Exception
	{
		// With r:s:, -rx gives r with argument x, -q is unknown and counts one error, -s takes the
		// next word y, and word stops parsing before the last -r.
		GetOpt go = new GetOpt(new String[] { "-rx", "-q", "-s", "y", "word", "-r" }, "r:s:");
		assertEquals("r", go.getNextOption());
		assertEquals("x", go.getArgument());
		assertEquals("?", go.getNextOption());
		assertEquals("s", go.getNextOption());
		assertEquals("y", go.getArgument());
		assertNull(go.getNextOption());
		assertEquals(1, go.getError());
		// A lone -r has no word after it for its argument, so ? comes back.
		go = new GetOpt(new String[] { "-r" }, "r:");
		assertEquals("?", go.getNextOption());
		// Quotes group words and are dropped, repeated spaces separate like one, and an unclosed
		// quote gives null.
		assertEquals(Arrays.asList("a", "b c", "d"), IMScript.parseCommandLine("a 'b c'  \"d\""));
		assertNull(IMScript.parseCommandLine("a 'b"));
		// Commas inside quotes don't split and the quotes are kept; a trailing comma gives an
		// empty last field.
		assertArrayEquals(new String[] { "X", "'a,b'", "" }, Helper.splitNotQuoted("X,'a,b',", ",", '\''));
		assertNull(Helper.splitNotQuoted("X,'a", ",", '\''));
		// createtask answers ERROR both for a single field and for an unclosed quote.
		assertTrue(ask("createtask X", "createtask X,'a").matches("ERROR .*\nERROR .*\n"));
		// createtask accepts TestTask2 with -q, yet after checkdirs no task with -q is listed in
		// info.
		assertEquals("OK\nOK\n", ask("createtask X,'mellevex.taskd.TestTask2 -q'", "checkdirs"));
		assertTrue(!Taskd.infoCommand().contains("-q"));
	}
}
