package gov.va.med.imaging.core.interfaces.exceptions;

/**
 * A data source was reached but the method could not complete.
 */
public class MethodException
extends Exception
{
	private static final long serialVersionUID = 1L;

	public MethodException(String message)
	{
		super(message);
	}

	/**
	 * With only a cause, the message is the cause's toString.
	 */
	public MethodException(Throwable cause)
	{
		super(cause);
	}

	public MethodException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
