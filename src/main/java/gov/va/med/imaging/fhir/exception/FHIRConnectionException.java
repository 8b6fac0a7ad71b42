/*
 * Connection failure type for the FHIR layer; each of its four constructors hands its arguments
 * unchanged to ConnectionException, so handlers for ConnectionException also catch it.
 */
package gov.va.med.imaging.fhir.exception;

import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;

public class FHIRConnectionException extends ConnectionException
{
	private static final long serialVersionUID = 1L;

	public FHIRConnectionException()
	{
		super();
	}

	public FHIRConnectionException(String message)
	{
		super(message);
	}

	public FHIRConnectionException(Throwable cause)
	{
		super(cause);
	}

	public FHIRConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
