package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** Remembers the registrations (the commands of STORESCP_REG tasks that are done) with their time. */
public class RegistrationNotificationHandler
{
	static final RegistrationNotificationHandler s_instance = new RegistrationNotificationHandler();
	List<Map.Entry<Long, String>> m_registrations = new ArrayList<Map.Entry<Long, String>>();

	public static RegistrationNotificationHandler getInstance()
	{
		return s_instance;
	}

	synchronized void register(String command)
	{
		m_registrations.add(Map.entry(System.currentTimeMillis(), command));
	}

	/** The registrations since that time whose command names the study, oldest first. */
	public synchronized NewObjectsResult getNewObjectsForStudy(String studyUid, GregorianCalendar since)
	{
		List<String> objects = new ArrayList<String>();
		for (Map.Entry<Long, String> registration : m_registrations)
			if (registration.getKey() > since.getTimeInMillis() && registration.getValue().contains(studyUid))
				objects.add(registration.getValue());
		return new NewObjectsResult(objects);
	}
}
