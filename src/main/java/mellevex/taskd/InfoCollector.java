package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.Job;

import java.util.HashMap;
import java.util.Map;

/** Counts the queued tasks per job. */
class InfoCollector
{
	/** A Job per job ID, counting each task in its queue, and as critical when it has failed at least once. */
	Map<String, Job> getJobs()
	{
		Map<String, Job> jobs = new HashMap<String, Job>();
		synchronized (Taskd.m_tasks) {
			for (Task t : Taskd.m_tasks) {
				if (t.m_jobID == null)
					continue;
				Job job = jobs.computeIfAbsent(t.m_jobID, Job::new);
				job.addTaskToQueue(t.m_queue, 1);
				if (t.m_retry > 0)
					job.addTaskToCritQueue(t.m_queue, 1);
			}
		}
		return jobs;
	}
}
