package gov.va.med.imaging.exceptions;

/**
 * The payload carried inside a URN could not be used.
 */
public class URNPayloadException
extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause can be chained.
	 */
	public URNPayloadException(String message)
	{
		super(message);
	}
}
