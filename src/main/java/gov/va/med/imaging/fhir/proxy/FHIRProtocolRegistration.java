/*
 * Registers a virtual FHIR URL protocol so that connections to the configured FHIR host can be
 * opened through it. The public entry stores the configuration in a static field and creates one
 * shared registration object on the first call. It then asks for the handler to be registered if
 * it is not already. Registration opens a test connection first and, for the secure protocol,
 * passes optional keystore and truststore settings. A connection failure aborts with
 * RegisterProtocolException, and every check and registration attempt runs while holding the lock
 * on the ProtocolRegistration class.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.datasource.ProtocolRegistration;
import gov.va.med.imaging.datasource.exceptions.RegisterProtocolException;
import gov.va.med.imaging.url.fhir.FHIRConnection;
import gov.va.med.imaging.url.fhirs.FHIRSConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FHIRProtocolRegistration
{
	private static URLConnection fhirConnection;
	private static ProtocolRegistration protocolReg;
	private static FHIRConfiguration fhirConfiguration;
	private final static Logger logger = LogManager.getLogger(FHIRProtocolRegistration.class);
	
	private static final String SECURE_FHIR_VIRTUAL_PROTOCOL = "fhirs";
	private static final String FHIR_VIRTUAL_PROTOCOL = "fhir";
	
	public static void registerFhirProtocol(FHIRConfiguration fhirConfiguration)
	throws RegisterProtocolException
	{
		// Overwritten on every call, so a later registration attempt reads the latest
		// configuration even though the registration object keeps the protocol given on the first
		// call.
		FHIRProtocolRegistration.fhirConfiguration = fhirConfiguration;
		
		// Only the first call creates the registration object, for its configured protocol.
		synchronized(ProtocolRegistration.class)
		{
			if(protocolReg == null)
				protocolReg = new ProtocolRegistration(fhirConfiguration.getFhirProtocol());
		}
		// Make sure the URL handler is properly registered (if the protocol is valid); a failed
		// registration is tried again on the next call.
		validateProtocolRegistration(fhirConfiguration.getFhirProtocol());
	}
	
	private static void validateProtocolRegistration(String virtualProtocol)
				throws RegisterProtocolException
	{	
		synchronized(ProtocolRegistration.class)
		{
			// Checking and registering under the same lock keeps two callers from registering at
			// once; once the handler is registered, later calls do nothing here.
			if(!protocolReg.isProtocolHandlerRegistered())
				registerProtocolHandler(virtualProtocol);
		}
	}
	
	/**
	 * Implementation to register the FHIR virtual protocol.
	 * 
	 * @param protocol		Name of the virtual protocol, e.g. "fhir" or "fhirs"
	 * @throws RegisterProtocolException
	 */
	private static void registerProtocolHandler(String protocol)
	throws RegisterProtocolException
	{
		logger.debug("registering protocol: " + protocol);
		
		// A non-numeric port makes parseInt throw NumberFormatException, which is not wrapped in
		// RegisterProtocolException.
		int fhirPort = Integer.parseInt(fhirConfiguration.getFhirPort());
		URL fhirConnectionUrl = protocolReg.createConnectionUrl(fhirConfiguration.getFhirHttpProtocol(), fhirConfiguration.getFhirHost(), fhirPort);
		
		// Protocol names match ignoring case, so "FHIR" takes this branch and "FHIRS" the secure
		// one.
		if(FHIR_VIRTUAL_PROTOCOL.equalsIgnoreCase(protocol))
		{
			fhirConnection = new FHIRConnection(fhirConnectionUrl);
			
			try 
			{
				// The connection is tried before the protocol is registered, so an unreachable
				// host leaves the handler unregistered and the next call tries again.
				fhirConnection.connect();
			} 
			catch (IOException ioX) 
			{
				logger.error("Failed to connect to FHIR protocol", ioX);
				throw new RegisterProtocolException(ioX);
			}
			
			protocolReg.registerVirtualProtocol(fhirPort);
		}
		else if(SECURE_FHIR_VIRTUAL_PROTOCOL.equalsIgnoreCase(protocol))					
		{
			fhirConnection = new FHIRSConnection(fhirConnectionUrl);
			
		    try 
	    	{
		    	fhirConnection.connect();
	    	} 
		    catch (IOException ioX) 
	    	{
		    	logger.error("Failed to connect to CMS protocol", ioX);
	    		throw new RegisterProtocolException(ioX);
	    	}
		    
		    String fhirKeystoreUrl;
		    String fhirKeystoreInPhrase;
		    // Key material is passed only when a keystore URL is set; for a null or empty URL both
		    // the URL and the passphrase go on as null, and the passphrase is then not read.
		    if (	fhirConfiguration.getFhirKeystoreUrl() != null 
		    		&& 
		    		!fhirConfiguration.getFhirKeystoreUrl().isEmpty() )
		    {
		    	fhirKeystoreUrl = fhirConfiguration.getFhirKeystoreUrl();
		    	fhirKeystoreInPhrase = fhirConfiguration.getFhirKeystoreInPhrase().getValue();
		    }
		    else
		    {
		    	fhirKeystoreUrl = null;
		    	fhirKeystoreInPhrase = null;
		    }
		    String fhirTruststoreUrl;
		    String fhirTruststoreInPhrase;
		    if (	fhirConfiguration.getFhirTruststoreUrl() != null 
		    		&& 
		    		!fhirConfiguration.getFhirTruststoreUrl().isEmpty() )
		    {
		    	fhirTruststoreUrl = fhirConfiguration.getFhirTruststoreUrl();
		    	fhirTruststoreInPhrase = fhirConfiguration.getFhirTruststoreInPhrase().getValue();
		    }
		    else
		    {
		    	fhirTruststoreUrl = null;
		    	fhirTruststoreInPhrase = null;
		    }
			protocolReg.registerSecureVirtualProtocol(
			    						fhirConfiguration.getFhirHost(),
			    						fhirPort,
			    						fhirKeystoreUrl,
			    						fhirKeystoreInPhrase,
			    						fhirTruststoreUrl,
			    						fhirTruststoreInPhrase,
			    						fhirConfiguration.getConnectionTimeoutMs()
			    						);
		}
		else
		{
			// An unrecognized protocol is only logged; nothing is registered and no exception is
			// thrown.
			logger.error("Protocol '" + protocol + "' is not registered with a socket factory.");
		}
		
		// The outcome is reported at debug level only; a failed registration does not throw here.
		if(protocolReg.isProtocolHandlerRegistered())
		{
			logger.debug("Protocol '" + protocol + "' registered successfully.");
		}
		else
		{
			logger.debug("Protocol '" + protocol + "' failed to register.");
		}		
	}	

}
