/*
 * Declares the calls on taskd: queueing a task, reading job counts and the current time, listing a
 * study's new objects, and controlling jobs by job ID and, where taken, subjob ID. The
 * implementation is not shown here, so the meaning of the booleans and counts depends on it.
 */
package com.erad.pacs.common.interfaces;

import com.erad.pacs.modules.gwt.descriptors.taskd.Job;
import com.erad.pacs.modules.gwt.descriptors.taskd.JobInfo;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.exception.IMException;

import java.util.Date;

/** What the web module calls on taskd. */
public interface TaskdFacade {

    /**
     * The parameters match Taskd.addTask and CreateTaskFile.createTask in name and order.
     */
    String addTask(String priorityType, String command, TaskType taskType, TimeType timeType, TaskCollapseType collType,
            String deltaType, String jobID, String subjobID, String jobInfo, int relPriority);

    JobInfo getJobs();

    Job getTotalCount();

    Date getCurrentTime();

    NewObjectsResult getNewObjectsForStudy(String studyUid, Date since);

    boolean deleteJob(String jobId);

    boolean deleteSubJob(String jobId, String subJobId);

    boolean suspend(String jobId, String subJobId);

    boolean schedule(String jobId, String subJobId);

    boolean changeRelPri(String jobId, String subJobId, int relpri);

    boolean refreshLicense();

    int deleteTasksForStudy(String studyUID) throws IMException;
}
