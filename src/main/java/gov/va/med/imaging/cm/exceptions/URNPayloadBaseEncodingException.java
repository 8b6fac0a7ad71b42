package gov.va.med.imaging.cm.exceptions;

/**
 * A Cerner URN payload could not be encoded into URN-safe text.
 */
public class URNPayloadBaseEncodingException
extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown when the payload's type or data is null.
	 */
	public URNPayloadBaseEncodingException(String message)
	{
		super(message);
	}
}
