/*
 * Stand-in for the PACS licence check, which cannot be had here: it always refuses.
 */
package mellevex.http.tabs;

public class TabBean
{
	public static void checkLicense(boolean refresh) throws Exception
	{
		throw new Exception("No licence: this licence check is a stand-in that always refuses");
	}
}
