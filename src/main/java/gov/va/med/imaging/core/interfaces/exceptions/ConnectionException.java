package gov.va.med.imaging.core.interfaces.exceptions;

/**
 * A data source could not be reached or did not answer as expected.
 */
public class ConnectionException
extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConnectionException()
	{
		super();
	}

	public ConnectionException(String message)
	{
		super(message);
	}

	/**
	 * With only a cause, the message is the cause's toString, as Exception(Throwable) does.
	 */
	public ConnectionException(Throwable cause)
	{
		super(cause);
	}

	public ConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
