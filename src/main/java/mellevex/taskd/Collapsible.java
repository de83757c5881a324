package mellevex.taskd;

import java.util.Properties;

/** A script whose queued duplicates collapse into one task. */
public interface Collapsible
{
	TaskDuplicate getDuplicateID(Properties args);

	default boolean shouldCleanupOnCollapse(String[] arguments)
	{
		return true;
	}
}
