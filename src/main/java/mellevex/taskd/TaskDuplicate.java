package mellevex.taskd;

/** Tasks with the same ID collapse into one: the one of higher priority stays. */
public class TaskDuplicate
{
	String m_id;
	int m_priority;

	public TaskDuplicate(String id, int priority)
	{
		m_id = id;
		m_priority = priority;
	}

	public String getId()
	{
		return m_id;
	}

	public int getPriority()
	{
		return m_priority;
	}
}
