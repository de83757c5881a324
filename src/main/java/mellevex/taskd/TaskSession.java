/*
 * Serves one client connection: it reads newline-terminated text commands and writes a reply for
 * each, mostly a single "OK" or "ERROR" line, until the stream ends, an IOException occurs or a
 * command closes the socket. Fixed keywords handle liveness checks, info, directory checks,
 * stopping Taskd, garbage collection and "createtask", which hands its fields to
 * CreateTaskFile.createTask. Any other line is parsed as an action, a script name and arguments,
 * and is run against the IMScript that Taskd returns for that name. The socket is closed at the
 * end of run whichever way the loop exits.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.util.CreateTaskFile;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

class TaskSession implements Runnable
{
	Socket m_socket;
	/**
	 * Set to "??" by the constructor and not changed in the shown code; it appears only in the
	 * finalize log message.
	 */
	String m_threadName;

	TaskSession(Socket socket)
	{
		m_socket = socket;
		m_threadName = "??";
	}

	/**
	 * Closes the socket if the session is collected while it is still open; closing a socket that
	 * run already closed has no effect.
	 */
	@Override
	protected void finalize()
	{
		Helper.DEBUG("TaskSession of [" + m_threadName + "] finalized");

		if (m_socket != null)
			try {
				m_socket.close();
			} catch (IOException e) {
				Helper.defaultCatch(e);
			}
	}

	@Override
	public void run()
	{
		try {
			Helper.DEBUG("Thread starts");

			// A readLine that blocks for more than 60 seconds throws SocketTimeoutException, an
			// IOException, so an idle client ends the session through the catch at the bottom.
			m_socket.setSoTimeout(60000);
			/* 60 sec linger time */
			m_socket.setSoLinger(true, 60);

			BufferedReader reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));

			while (true) {
				String command = reader.readLine();
				// A null line means the client closed its side of the connection.
				if (command == null)
					break;

				Helper.DEBUG("START command: " + command);

				// "ping" is a one-shot probe that replies and then closes the connection, while
				// "ping2" replies and keeps reading commands.
				if ("ping".equals(command)) {
					Helper.DEBUG("Ping");
					writer.write("OK\n");
					writer.flush();
					m_socket.close();
					break;
				}
				else if ("ping2".equals(command)) {
					Helper.DEBUG("Ping 2");
					writer.write("OK\n");
					writer.flush();
				}
				else if ("info".equals(command)) {
					Helper.DEBUG("Info");
					String info = Taskd.infoCommand();
					Helper.DEBUG(info);
					writer.write(info);
					writer.flush();
				}
				else if ("checkdirs".equals(command)) {
					Helper.DEBUG("checkdirs");
					// While Taskd is stopping, the directory check is skipped but the client still
					// gets a reply, so it is not left waiting.
					if (Taskd.isStopped()) {
						writer.write("OK Stopping\n");
					} else {
						Taskd.checkDirsCommand();
						writer.write("OK\n");
					}
					writer.flush();
				}
				else if ("exit".equals(command)) {
					Helper.DEBUG("Exit");
					m_socket.close();
					break;
				}
				else if ("kill".equals(command)) {
					Helper.INFOLOG("TaskdListener: Kill");
					Taskd.stop();
				}
				else if (command.startsWith("gc")) {
					Helper.DEBUG("Call Garbage collector");
					System.gc();
					writer.write("OK\n");
					writer.flush();
					m_socket.close();
					break;
				} else if (command.startsWith("createtask")) {
					String error = null;
					try {
						// The rest of the line is split on commas outside single quotes. For
						// fields HIGH, 'a b', sh, an empty field and J1, this gives the command "a
						// b", a ShellScript type, a null deltaType, the jobID "J1", null subjobID
						// and jobInfo, and relpri 0.
						String taskStuff = command.substring("createtask".length()).trim();
						Helper.DEBUG("BUU3 createtask command in listener, task part:'" + taskStuff + "'");
						String[] cmd = Helper.splitNotQuoted(taskStuff, ",", '\'');
						if (cmd == null) {
							throw new Throwable("Error when parsing commandline.");
						}
						// With fewer than two fields, cmd[1] throws
						// ArrayIndexOutOfBoundsException, which the catch below turns into an
						// ERROR reply.
						String priorityType = cmd[0];
						String taskCommand = cmd[1].trim();
						if (taskCommand.startsWith("'"))
							taskCommand = taskCommand.substring(1);
						if (taskCommand.endsWith("'"))
							taskCommand = taskCommand.substring(0, taskCommand.length() - 1);
						TaskType taskType = TaskType.JavaClass;
						// The type defaults to JavaClass, and only the exact text "sh" selects
						// ShellScript.
						if (cmd.length >= 3) {
							if ("sh".equals(cmd[2]))
								taskType = TaskType.ShellScript;
						}
						// Optional trailing fields that are missing or empty become null.
						String deltaType = ((cmd.length >= 4) && !"".equals(cmd[3])) ? cmd[3] : null;
						String jobID = ((cmd.length >= 5) && !"".equals(cmd[4])) ? cmd[4] : null;
						String subjobID = ((cmd.length >= 6) && !"".equals(cmd[5])) ? cmd[5] : null;
						String jobInfo = ((cmd.length >= 7) && !"".equals(cmd[6])) ? cmd[6] : null;
						int relpri = 0;
						if (cmd.length >= 8) {
							try {
								// An unparsable priority is logged and left at 0, and the task is
								// still created.
								relpri = Integer.parseInt(cmd[7]);
							} catch (Throwable th) {
								Helper.defaultCatch(th);
							}
						}

						Helper.DEBUG("createtask command: " + priorityType + " , '" + taskCommand + "' , " + taskType + " , " + deltaType + " , " + jobID + " , " + subjobID + " , " + jobInfo + " , " + relpri);
						int ret = CreateTaskFile.createTask(priorityType, taskCommand, taskType, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, deltaType, jobID, subjobID, jobInfo, relpri);

						if (ret != 0) {
							error = "Problem in CreateTaskFile.createTask";
						}
					} catch (Throwable th){
						Helper.defaultCatch(th);
						error = th.toString();
						if (error == null) {
							error = "Exception caught.";
						}
					}
					Helper.DEBUG("END command: " + command);
					if (error == null) {
						writer.write("OK\n");
					} else {
						writer.write("ERROR " + error + "\n");
					}
					writer.flush();
				} else {
					// Generic script line: action, script name, arguments. The action "print"
					// writes the script's output to the client, "cleanup" runs the cleanup, and an
					// integer is taken as the retry number. Any other text is silently treated as
					// retry 0 and the script is run.
					String error = null;
					int res = -1;
					try {
						Vector<String> cmd = IMScript.parseCommandLine(command);
						if (cmd == null) {
							throw new Throwable("Error when parsing commandline.");
						}
						String actionName = cmd.get(0);
						String scriptName = cmd.get(1);
						// subList(2, size) needs at least two parsed elements; fewer throws, and
						// the client gets an ERROR reply.
						String[] argv = cmd.subList(2, cmd.size()).toArray(new String[0]);
						
						if (scriptName == null) {
							throw new Throwable("Missing scriptname.");
						}
						
						int retryNum = 0;
						boolean doPrint = false;
						boolean doCleanup = false;
						if ("print".equals(actionName)) {
							doPrint = true;
						} else if ("cleanup".equals(actionName)) {
							doCleanup = true;
						} else {
							try {
								retryNum = Integer.parseInt(actionName);
							} catch (Throwable e) {
							}
						}
						
						IMScript script = Taskd.getScript(scriptName);
						if (doPrint) {
							script.print(writer, argv);
							res = 0;
						} else if (doCleanup) {
							script.cleanup(argv);
							res = 0;
						} else if (Taskd.isStopped()) {
							Helper.INFOLOG("TaskdListener: command while stopping:" + command + " Not executed.");
						} else {
							res = script.run(argv, retryNum, null, null);
							// The diagnostic message is built from the run's outcome and sent
							// before any cleanup.
							DrWatson watsonMessage = script.getWatsonMessage(argv, retryNum, res);
							if (watsonMessage != null) {
								watsonMessage.CheckAndSend();
							}
							// A result of 0 triggers the script's cleanup, and a positive result
							// is replaced by the retry delay for this retry number. For example,
							// run returning 3 on retry 2 replies "OK " plus getRetrySec(2).
							// Negative results are passed through unchanged.
							if (res == 0) {
								script.cleanup(argv);
							} else if (res > 0) {
								res = script.getRetrySec(retryNum);
							}
						}
						
					} catch (Throwable th) {
						// Unlike the createtask branch, this failure is only reported to the
						// client and is not logged.
						error = th.toString();
						if (error == null)
							error = "Exception caught."; 
					}
					Helper.DEBUG("END command: " + command);
					if (error == null) {
						writer.write("OK " + res + "\n");
					} else {
						writer.write("ERROR " + error + "\n");
					}
					writer.flush();
				}
			}
		} catch (IOException e) {
			// Covers read timeouts, client disconnects and reads after a command has already
			// closed the socket.
			Helper.DEBUG("IO Exception" + e);
		}

		Helper.DEBUG("Thread ends");
		// Runs on every exit path, including after ping, exit or gc have already closed the
		// socket.
		try { m_socket.close(); } catch (IOException e) { Helper.DEBUG("Error closing socket"); }
		Helper.DEBUG("Thread really ends");
	}
}
