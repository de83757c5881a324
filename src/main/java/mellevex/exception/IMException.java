/*
 * A checked exception that carries only a message, no cause.
 */
package mellevex.exception;

public class IMException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IMException(String message)
	{
		super(message);
	}
}
