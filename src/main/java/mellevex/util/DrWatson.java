/*
 * Holds a failure report; CheckAndSend writes it to the error log.
 */
package mellevex.util;

public class DrWatson
{
	String m_report;

	public DrWatson(String report)
	{
		m_report = report;
	}

	public void CheckAndSend()
	{
		Helper.ERRORLOG("DrWatson: " + m_report);
	}
}
