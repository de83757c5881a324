package mellevex.imsession;

public class IMEnv
{
	/** A Java system property of that name if set, else the environment variable. */
	public static String getEnv(String name)
	{
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
