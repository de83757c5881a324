/*
 * Lets a running script queue child tasks through Taskd.addTask; each child inherits its parent
 * task's delta type, job ID, subjob ID, job info and relative priority.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import mellevex.util.Helper;

/** What a running script may do: queue child tasks of its own task. */
public class IMScriptContext
{
	Task m_parent;

	IMScriptContext(Task parent)
	{
		// A null parent is replaced by an empty Task, so the children get null job fields and
		// priority 0.
		m_parent = parent != null ? parent : new Task();
	}

	public void createChildTask(String priorityType, String command, TaskType taskType, TimeType timeType, TaskCollapseType collType)
	{
		try {
			Taskd.addTask(priorityType, command, taskType, timeType, collType, m_parent.m_deltaType, m_parent.m_jobID, m_parent.m_subjobID, m_parent.m_jobInfo, m_parent.m_relPriority);
		} catch (Throwable th) {
			// Failures are logged, not thrown, and the returned task name is dropped.
			Helper.defaultCatch(th);
		}
	}

	public void createChildTask(String priorityType, String command)
	{
		createChildTask(priorityType, command, TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal);
	}
}
