package gov.va.med.imaging.datasource.exceptions;

import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;

/**
 * A virtual protocol could not be registered because its host could not be reached.
 */
public class RegisterProtocolException
extends ConnectionException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is the failure that kept the host from being reached.
	 */
	public RegisterProtocolException(Throwable cause)
	{
		super(cause);
	}
}
