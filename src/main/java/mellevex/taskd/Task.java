/*
 * Mutable record of one task. Taskd.addTask fills it, and the scheduler and execute threads then
 * read and change it, mostly under the Taskd.m_tasks lock.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskQueue;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** One queued task. */
class Task
{
	String m_priorityType;
	String m_command;
	TaskType m_taskType;
	TimeType m_timeType;
	TaskCollapseType m_collType;
	String m_deltaType;
	String m_jobID;
	String m_subjobID;
	String m_jobInfo;
	int m_relPriority;

	String m_name;
	IMScript m_script;
	String[] m_argv;
	Properties m_args;
	List<String> m_resources = new ArrayList<String>();
	TaskDuplicate m_dup;
	TaskQueue m_queue = TaskQueue.Waiting;
	int m_retry;
	/**
	 * Epoch milliseconds before which the scheduler skips the task; 0 means it can start at once.
	 */
	long m_startTime;
}
