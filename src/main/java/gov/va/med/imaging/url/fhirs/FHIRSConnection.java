package gov.va.med.imaging.url.fhirs;

import gov.va.med.imaging.url.fhir.FHIRConnection;

import java.net.URL;

/**
 * Connection to the host of the "fhirs" virtual protocol; the TLS stores are loaded when the
 * protocol is registered, so reaching the host is checked as for "fhir".
 */
public class FHIRSConnection
extends FHIRConnection
{
	public FHIRSConnection(URL url)
	{
		// No TLS handshake here, only FHIRConnection's reachability check.
		super(url);
	}
}
