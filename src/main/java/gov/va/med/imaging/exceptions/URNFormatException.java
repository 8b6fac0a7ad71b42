package gov.va.med.imaging.exceptions;

/**
 * A URN could not be built or parsed from its parts.
 */
public class URNFormatException
extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause can be chained.
	 */
	public URNFormatException(String message)
	{
		super(message);
	}
}
