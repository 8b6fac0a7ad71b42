package gov.va.med.imaging.cm.exceptions;

/**
 * URN text is not an encoded Cerner URN payload.
 */
public class URNPayloadBaseDecodingException
extends Exception
{
	private static final long serialVersionUID = 1L;

	public URNPayloadBaseDecodingException(String message)
	{
		super(message);
	}

	/**
	 * Used when the text is not hex, keeping the parse failure as the cause.
	 */
	public URNPayloadBaseDecodingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
