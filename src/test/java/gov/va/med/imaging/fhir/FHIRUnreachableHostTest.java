package gov.va.med.imaging.fhir;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.datasource.ProtocolRegistration;
import gov.va.med.imaging.datasource.exceptions.RegisterProtocolException;
import gov.va.med.imaging.fhir.proxy.FHIRPersonDataSourceProxy;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The protocol registers once per JVM, so an unreachable FHIR host is tried in a JVM of its own.
 */
public class FHIRUnreachableHostTest
{
	@Test
	public void anUnreachableFhirHostIsNotRegisteredAndIsTriedAgain()
	throws Exception
	{
		FHIRConfiguration config = new FHIRConfiguration();
		// The socket is closed on leaving the try, so the port is free but nothing listens on it.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			config.setFhirPort(String.valueOf(closed.getLocalPort()));
		}
		config.setFhirProtocol("fhir");
		config.setFhirHttpProtocol("http");
		config.setFhirHost("localhost");
		try
		{
			// The constructor registers the protocol and must throw when the host cannot be
			// reached.
			new FHIRPersonDataSourceProxy(null, config, "token");
			fail("an unreachable host was registered");
		}
		catch (RegisterProtocolException expected)
		{
			// A failed attempt leaves the protocol unregistered, which is what lets the next proxy
			// try again.
			assertFalse(new ProtocolRegistration("fhir").isProtocolHandlerRegistered());
		}
		// once the host answers, the next proxy registers the protocol
		new FHIRPersonDataSourceProxy(null, new StandIn().fhirConfiguration, "token");
		assertTrue(new ProtocolRegistration("fhir").isProtocolHandlerRegistered());
	}
}
