/*
 * Starts its own daemon and checks the socket replies to ping, info, checkdirs and gc, the
 * keystore path and alias, and that kill stops the daemon's thread.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ListenerTest
{
	@Test
	public void listenerAnswersAndStops() throws Exception
	{
		TaskdTest.start();
		assertEquals("OK\n", TaskdTest.ask("ping", "ping"));
		assertEquals("OK\nOK\nOK 0\nOK\nOK\n", TaskdTest.ask("ping2", "ping2", "info", "checkdirs", "gc"));
		assertEquals(TaskdTest.s_home + "/resources/taskd_keystore.pkcs12", new TaskdKeystoreParam().getKeystorePath());
		assertEquals("taskd", new TaskdKeystoreParam().getKeyAlias());
		// Once kill is read, the checkdirs after it gets no reply.
		assertEquals("OK Stopping\n", TaskdTest.ask("kill", "checkdirs"));
		TaskdTest.s_main.join(5000);
		assertEquals(false, TaskdTest.s_main.isAlive());
	}
}
