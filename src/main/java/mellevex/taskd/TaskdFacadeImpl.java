/*
 * Implements TaskdFacade by delegating to Taskd's static operations: adding tasks, reading per-job
 * and total queue counts, deleting, suspending, scheduling and reprioritising jobs or sub-jobs,
 * study queries and a license refresh. Most methods forward their arguments directly and pass null
 * as the last Taskd argument. getJobs combines the jobs from Taskd's info collector, sorted by id,
 * with the per-queue totals from getTotalCount.
 */
package mellevex.taskd;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.JobInfo;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskQueue;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.util.Helper;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TaskdFacadeImpl implements TaskdFacade {

    /**
     * Returns the name Taskd assigns to the task, or null if one of the three reflection
     * exceptions is thrown. In that case the log shows "null" for the name, because the assignment
     * never happened. Other exceptions propagate to the caller.
     */
    @Override
    public String addTask(String priorityType, String command, TaskType taskType, TimeType timeType, TaskCollapseType collType,
            String deltaType, String jobID, String subjobID, String jobInfo, int relPriority) {

        String taskName = null;
        try {
            taskName = Taskd.addTask(priorityType, command, taskType, timeType, collType, deltaType, jobID, subjobID, jobInfo, relPriority);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            Helper.ERRORLOG("MAINLOG EXCEPTION when adding task (facade): " + taskName + " - " + Helper.throwable2String(e));
        }
        return taskName;

    }

    public JobInfo getJobs() {
        JobInfo jobs = new JobInfo();

        // The jobs are read again inside getTotalCount through a second call to the info
        // collector.
        Map<String, Job> jobMap = Taskd.getInfoCollector().getJobs();

        Job totals = getTotalCount();
        Set<String> keys = jobMap.keySet();
        // Ids are sorted in natural String order, which is lexicographic, so "J10" comes before
        // "J2". The LinkedHashSet keeps that order for the loop below.
        Set<String> sortedHashSet = keys.stream().sorted().collect(Collectors.toCollection(LinkedHashSet::new));
        for (String id : sortedHashSet) {
            Helper.DEBUG("jobid added:" + id);
            jobs.add(jobMap.get(id));

        }

        jobs.setTotalPerQueue(totals);
        // The overall count is the task count of the summed totals job.
        jobs.setCountAll(totals.getTaskCount());
        return jobs;
    }

    /**
     * Adds every job's normal and critical counts, queue by queue over all TaskQueue values, into
     * one Job with a null id. For example, two jobs with 3 and 4 tasks in the same queue give 7
     * for that queue. If there are no jobs, the freshly constructed Job is returned.
     */
    public Job getTotalCount() {
        Job totalJob = new Job(null);
        Map<String, Job> jobMap = Taskd.getInfoCollector().getJobs();
        for (String id : jobMap.keySet()) {

            Job job = jobMap.get(id);
            for (TaskQueue queue : TaskQueue.values()) {
                totalJob.addTaskToQueue(queue, job.getTaskCountInQueue(queue));
                totalJob.addTaskToCritQueue(queue, job.getCritTaskCountInQueue(queue));
                Helper.DEBUG("added to crit Q, Q:" + queue.toString() + " num:" + job.getCritTaskCountInQueue(queue));
            }
        }
        return totalJob;

    }

    public Date getCurrentTime() {
        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
        return now.getTime();
    }

    /**
     * Converts the Date into a GregorianCalendar because the notification handler takes a
     * calendar.
     */
    public NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) {
        GregorianCalendar sinceGregC = (GregorianCalendar) GregorianCalendar.getInstance();
        sinceGregC.setTime(since);
        return RegistrationNotificationHandler.getInstance().getNewObjectsForStudy(studyUid, sinceGregC);
    }

    public boolean deleteJob(String jobId) {
        return Taskd.delete(jobId, null, null);
    }

    /**
     * Uses the same Taskd.delete as deleteJob, but with the sub-job id filled in instead of null.
     */
    public boolean deleteSubJob(String jobId, String subJobId) {
        return Taskd.delete(jobId, subJobId, null);
    }

    public boolean suspend(String jobId, String subJobId) {
        return Taskd.suspend(jobId, subJobId, null);
    }

    public boolean schedule(String jobId, String subJobId) {
        return Taskd.schedule(jobId, subJobId, null);
    }

    public boolean changeRelPri(String jobId, String subJobId, int relpri) {
        // Taskd takes the priority before the sub-job id, so the argument order differs from this
        // method's signature.
        return Taskd.changeRelPriority(jobId, relpri, subJobId, null);
    }

    /**
     * Any Throwable from the license check is logged and reported as false, not propagated.
     */
    public boolean refreshLicense() {
        try {
            TabBean.checkLicense(true);
            Helper.DEBUG("Taskd license refreshed");
            return true;
        } catch (Throwable th) {
            Helper.defaultCatch(th);
            return false;
        }
    }

	public int deleteTasksForStudy(String studyUID) throws IMException {
		return Taskd.deleteTasksForStudy(studyUID);
	}
}
