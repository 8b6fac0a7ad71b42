/*
 * Static helpers obtain an OAuth2 access token and use it to look up a person id or an encounter
 * on the FHIR server. Each lookup requests a new token through a freshly built token client, and
 * nothing caches the token. The OAuth2 and FHIR configurations are loaded on first use and kept in
 * static fields for later calls. Encounter lookups catch token and configuration failures, log the
 * message and return null. The person-id overload that fetches its own token lets those exceptions
 * propagate.
 */
package gov.va.med.imaging.fhir.util;

import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.cm.rest.proxy.CMOauth2TokenRestClient;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.datasource.ProviderConfiguration;
import gov.va.med.imaging.fhir.proxy.CernerFHIREncounterId;
import gov.va.med.imaging.fhir.proxy.CernerFHIRPersonId;
import gov.va.med.imaging.fhir.translator.FHIREncounterWrapper;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class FHIRCommonUtilities 
{
	private static Logger logger = LogManager.getLogger(FHIRCommonUtilities.class);
	private static Oauth2Configuration oauth2Configuration = null;
	private static FHIRConfiguration fhirConfiguration = null;
	
	/**
	 * The caller supplies both the configuration and the token, so this overload declares no
	 * checked exceptions; the request is executed before the object is returned.
	 */
	public static CernerFHIRPersonId getCernerPersonId(FHIRConfiguration fhirConfig,String accessToken, String patientIcn)
	{
		logger.info("getPatientICN(" + patientIcn +") TransactionContext (" + 
				TransactionContextFactory.get().getDisplayIdentity() + ").");						
		CernerFHIRPersonId cmPersonId = new CernerFHIRPersonId(fhirConfig, accessToken, patientIcn);
		cmPersonId.execGetCernerPersonIdRequest();
		return cmPersonId;
	}
	
	public static CernerFHIRPersonId getCernerPersonId(FHIRConfiguration fhirConfig, String patientIcn)
		throws  MethodException,
				ConnectionException,
				JSONException
	{				
		logger.info("getPatientICN(" + patientIcn +") TransactionContext (" + 
						TransactionContextFactory.get().getDisplayIdentity() + ").");												
		// A token or configuration failure propagates to the caller instead of being logged.
		String accessToken = getOauth2AccessToken();			
		CernerFHIRPersonId cmPersonId = new CernerFHIRPersonId(fhirConfig, accessToken, patientIcn);			
		cmPersonId.execGetCernerPersonIdRequest();
		return cmPersonId;						
	}
	
	/**
	 * Looks up an encounter by its FIN.
	 * @param fin
	 * @return the encounter, or null if it could not be retrieved
	 */
	public static FHIREncounterWrapper getEncounterIdByFin(String fin)
	{
		logger.info("getEncounterIdByFin(" + fin + ") TransactionContext (" + 
				TransactionContextFactory.get().getDisplayIdentity() + ").");
		String accessToken;
		try
		{
			accessToken = getOauth2AccessToken();
		}
		catch(Exception tokenException)
		{
			logger.error(tokenException.getMessage());
			return null;
		}
		// A null token skips the lookup and also yields null.
		if( accessToken != null )
		{
			CernerFHIREncounterId encounter;
			try
			{
				// Uses the lazily loaded FHIR configuration, not one passed by the caller.
				encounter = new CernerFHIREncounterId(getFHIRConfiguration(), accessToken);
			}
			catch(ConnectionException cException)
			{
				logger.error(cException.getMessage());
				return null;
			}
			return encounter.getEncounterByFin(fin);
		}
		return null;
	}
	
	/**
	 * Requests a fresh OAuth2 access token using the loaded Oauth2Configuration.
	 * @return the access token
	 */
	public static String getOauth2AccessToken()
		throws  MethodException,
				ConnectionException,
				JSONException
	{
		Oauth2Configuration config = getOauth2Configuration();
		// Scopes are joined with single spaces; for example, a scope list of "read" and "write"
		// becomes "read write".
		String scopes = String.join(" ", config.getScopes());
		CMOauth2TokenRestClient oauth2Client = new CMOauth2TokenRestClient(
						config.getAccessTokenUrl(), 
						scopes,
						config.getBasicAuthUsername().getValue(),
						config.getBasicAuthInPhrase().getValue(),
						config.getConnectionTimeoutMs(),
						config.getMetaDataTimeoutMs());
					
		// Each call builds a new client and refreshes, so every lookup makes its own token
		// request.
		oauth2Client.refreshAccessToken();
			
		return oauth2Client.getAccessToken();
		
	}
	
	/**
	 * Method that loads Oauth2Configuration if it doesn't exist.
	 * @return Oauth2Configuration
	 * @throws ConnectionException
	 */
	private static Oauth2Configuration getOauth2Configuration()
		throws ConnectionException
	{
		// Loaded once and then cached; a failed load leaves the field null, so the next call tries
		// again.
		if(oauth2Configuration == null)
		{
			ProviderConfiguration providerConfiguration = new ProviderConfiguration("Oauth2Configuration", 1.0);
			try
			{
				oauth2Configuration = (Oauth2Configuration)providerConfiguration.loadConfiguration();
			}
			catch(IOException e)
			{
				// The IOException becomes a ConnectionException that carries only its message.
				throw new ConnectionException(e.getMessage());
			}
		}
		return oauth2Configuration;
	}
	
	/**
	 * Method that loads FHIRConfiguration if it doesn't exist.
	 * @return FHIRConfiguration
	 * @throws ConnectionException
	 */
	private static FHIRConfiguration getFHIRConfiguration()
		throws ConnectionException
	{
		// Same caching as the OAuth2 configuration, under the name "FHIRConfiguration" and version
		// 1.0.
		if(fhirConfiguration == null)
		{
			ProviderConfiguration providerConfiguration = new ProviderConfiguration("FHIRConfiguration", 1.0);
			try
			{
				fhirConfiguration = (FHIRConfiguration)providerConfiguration.loadConfiguration();
			}
			catch(IOException e)
			{
				throw new ConnectionException(e.getMessage());
			}
		}
		return fhirConfiguration;
	}
	
	/**
	 * Looks up an encounter by its id.
	 * @param encounterId
	 * @return the encounter, or null if it could not be retrieved
	 */
	public static FHIREncounterWrapper getEncounterById(String encounterId)
	{
		logger.info("getEncounterById(" + encounterId + ") TransactionContext (" + 
				TransactionContextFactory.get().getDisplayIdentity() + ").");						
		String accessToken;
		try
		{
			accessToken = getOauth2AccessToken();
		}
		catch(Exception tokenException)
		{
			logger.error(tokenException.getMessage());
			return null;
		}
		// As with the FIN lookup, a null token or a configuration load failure returns null
		// without querying.
		if( accessToken != null )
		{
			CernerFHIREncounterId encounter;
			try
			{
				encounter = new CernerFHIREncounterId(getFHIRConfiguration(), accessToken);
			}
			catch(ConnectionException cException)
			{
				logger.error(cException.getMessage());
				return null;
			}
			return encounter.getEncounterById(encounterId);
		}
		return null;
	}
}
