package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Remembers the registrations (the commands of STORESCP_REG tasks that are done) with their time, for a day. */
public class RegistrationNotificationHandler
{
	static final RegistrationNotificationHandler s_instance = new RegistrationNotificationHandler();
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	static final long KEEP_MS = 24 * 60 * 60 * 1000L;
	List<Map.Entry<Long, String>> m_registrations = new LinkedList<Map.Entry<Long, String>>();

	public static RegistrationNotificationHandler getInstance()
	{
		return s_instance;
	}

	synchronized void register(String command)
	{
		long now = System.currentTimeMillis();
		// Entries are appended in time order, so expired ones sit at the front. Pruning happens
		// only when a new one is registered.
		while (!m_registrations.isEmpty() && m_registrations.get(0).getKey() < now - KEEP_MS)
			m_registrations.remove(0);
		m_registrations.add(Map.entry(now, command));
	}

	/** The registrations since that time whose command names the study, oldest first. */
	public synchronized NewObjectsResult getNewObjectsForStudy(String studyUid, GregorianCalendar since)
	{
		List<String> objects = new ArrayList<String>();
		// Entries are matched only strictly after since, and any substring of the command counts
		// as a match for the study.
		for (Map.Entry<Long, String> registration : m_registrations)
			if (registration.getKey() > since.getTimeInMillis() && registration.getValue().contains(studyUid))
				objects.add(registration.getValue());
		return new NewObjectsResult(objects);
	}
}
