/*
 * Fetches a person record from a FHIR web service for a patient ICN with a single GET request.
 * getPersonResult is the entry point: it calls getPerson, which builds the URL from the static
 * configuration, sends it through FHIRRestGetClient with the stored OAuth2 token and converts the
 * JSON with FHIRJsonConverter. The outcome is stored along with an error text and a completion
 * flag, which the caller reads back through getResult, getErrorMessage and isEventCompleted.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.artifactsource.ResolvedArtifactSource;
import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseEncodingException;
import gov.va.med.imaging.cm.rest.type.PersonResult;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.datasource.AbstractVersionableDataSource;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.fhir.rest.endpoints.FHIRProxyAdapterRestUri;
import gov.va.med.imaging.fhir.translator.FHIRJsonConverter;
import gov.va.med.imaging.proxy.rest.RestProxyCommon;
import gov.va.med.imaging.transactioncontext.TransactionContext;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/***
 * 
 * Rest call to a FHIR web service for retrieving person info.
 * 
 */
public class FHIRPersonDataSourceProxy
extends AbstractVersionableDataSource
{	
	public static final String SUPPORTED_PROTOCOL = "fhir";
	private final static Logger logger = LogManager.getLogger(FHIRPersonDataSourceProxy.class);
	private static final String SECURE_FHIR_VIRTUAL_PROTOCOL = "fhirs";
	private final TransactionContext transactionContext = TransactionContextFactory.get();	
	private static final String utf8 = "UTF-8";
	private String transactionId = null;
	/**
	 * Set true only after getPerson returns without an exception; after a caught failure it stays
	 * false.
	 */
	private boolean taskCompleted;
	private String errorMessage = "";	
	private String debugErrorMessage = "";
	private String oauth2AccessToken;
	private PersonResult personResult;
	/**
	 * Static, so each construction replaces it for all instances of this class.
	 */
	private static FHIRConfiguration fhirConfiguration;

	/**
	 * Keeps the access token and the current transaction id, publishes the configuration to the
	 * static field and registers the FHIR protocol on every construction.
	 */
	public FHIRPersonDataSourceProxy(ResolvedArtifactSource resolvedArtifactSource, FHIRConfiguration fhirConfiguration, String oauth2AccessToken) throws ConnectionException
	{
		super(resolvedArtifactSource, fhirConfiguration.getFhirProtocol());
		this.oauth2AccessToken = oauth2AccessToken;
		this.transactionId = this.transactionContext.getTransactionId();
		FHIRPersonDataSourceProxy.fhirConfiguration = fhirConfiguration;
		//registers the FHIR protocol
		FHIRProtocolRegistration.registerFhirProtocol(fhirConfiguration);
	}
	
	/***
	 * retrieves person result
	 * @param patientIdentifier
	 * @return
	 */
	public PersonResult getPersonResult(PatientIdentifier patientIdentifier)
	{
		// Passes on the identifier's value; a null PatientIdentifier throws NullPointerException
		// here.
		return getPersonResult(patientIdentifier.getValue());

	}
	
	/**
	 * A null identifier sends no request, leaves taskCompleted false and errorMessage empty, and
	 * returns whatever result an earlier call stored.
	 */
	public PersonResult getPersonResult(String patientIdentifier)
	{
		this.taskCompleted = false;
		this.errorMessage = "";
		try {			
			logger.debug("FHIRPersonDataSourceProxy getPersonResult");
			if (patientIdentifier != null)
			{						
				PersonResult result = getPerson(patientIdentifier);
				this.setResult(result);
				this.taskCompleted = true;
				// A null conversion result still marks the task completed but sets an error
				// message, so callers must check both.
				if (result == null)
					this.errorMessage = "Cerner PersonId is null";
			}
		}
		catch (ConnectionException ce)
		{
			this.errorMessage = "Person - ConnectionException: " + ce.getMessage();
			if (! getDebugErrorMessage().isEmpty())
				this.errorMessage += "|" + getDebugErrorMessage();
		}
		catch (MethodException e)
		{
			this.errorMessage = "Person - MethodException: " + e.getMessage();
		}
		catch (JSONException e)
		{
			this.errorMessage = "Person - JSONException: " + e.getMessage();
		}
		catch (URNFormatException | URNPayloadBaseEncodingException e) {
			this.errorMessage = "Person - URNFormatException: " + e.getMessage();			
		}
		// Returns the stored field, so after a caught exception the caller gets the earlier result
		// rather than null.
		return this.getResult();
	}


		
	
	/***
	 * Queries the FHIR web service for the person identified by the given ICN.
	 * @param patientIdentifier ICN
	 * @return the person found through the FHIR web service
	 * @throws MethodException
	 * @throws URNFormatException 
	 */
	private PersonResult getPerson(String patientIdentifier) throws ConnectionException, MethodException, JSONException, URNFormatException, URNPayloadBaseEncodingException
	{
		logger.info("getPerson for Transaction [" + this.transactionId + "], ICN [" + patientIdentifier + "]");
			
		if (patientIdentifier == null)
			return null;
		
		long timeInMillisTo = System.currentTimeMillis();	
		
	    Map<String,String> urlParameterKeyValues = new HashMap<String,String>();
	    // The query value "<ICN system identifier>|<ICN>" is encoded as one unit, so the "|"
	    // separator is sent as %7C.
	    urlParameterKeyValues.put("{id}", encodeString(fhirConfiguration.getFhirIcnSystemIdentifier() + "|" + patientIdentifier));
	    StringBuilder fhirPatientResourcePath = new StringBuilder(FHIRProxyAdapterRestUri.fhirPatientPath.length());
	    fhirPatientResourcePath.append(FHIRProxyAdapterRestUri.fhirPatientPath);	      
	    String url = getWebResourceUrl(fhirPatientResourcePath.toString(), urlParameterKeyValues);
	
		FHIRRestGetClient fhirClient = new FHIRRestGetClient(url, oauth2AccessToken, 
				MediaType.APPLICATION_JSON_TYPE,
				fhirConfiguration.getConnectionTimeoutMs(), fhirConfiguration.getMetaDataTimeoutMs());
		
		logger.debug("Executing " + url);
		// A ConnectionException from the client reaches getPersonResult unchanged, and its message
		// becomes the error text there.
		String jsonResponse = fhirClient.executeRequest(String.class);
	    logger.debug("PatientResource, Transaction [" + transactionId + "] returned " + jsonResponse);
	   
		PersonResult result = FHIRJsonConverter.convertPerson(jsonResponse);			
	
		// Unlike the encounter lookups, this elapsed time covers the URL building, the request and
		// the JSON conversion.
		String milliSecs = Long.toString(System.currentTimeMillis() - timeInMillisTo);
		logger.info("get PersonId completed [time: " + milliSecs + " ms]");		
									
		return result;
	}
	
	
	public Boolean isEventCompleted() {
		return this.taskCompleted;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getDebugErrorMessage()
	{
		return this.debugErrorMessage;
	}

	public PersonResult getResult()
	{
		return this.personResult;
	}

	public void setResult(Object result)
	{
		this.personResult = (PersonResult) result;
	}
	
	
	
	/*****
	 * Builds the full FHIR url for the given method uri and parameter values.
	 * 
	 * @param methodUri
	 * @param urlParameterKeyValues
	 * @return
	 * @throws ConnectionException
	 */
	private String getWebResourceUrl(String methodUri, Map<String,String> urlParameterKeyValues) 
		throws ConnectionException
	{		
		// Joins the connection path, the configured FHIR path and the method uri with "/"
		// separators, in the same way as the encounter proxy.
		StringBuilder url = new StringBuilder();
		url.append(getFHIRConnectionPath());
		url.append("/");
		url.append(fhirConfiguration.getFhirPath());
		url.append("/");
		url.append(RestProxyCommon.replaceMethodUriWithValues(methodUri, urlParameterKeyValues));	
				
		return url.toString();
	}
	
	/**
	 * Unlike the encounter proxy, an encoding failure only logs a warning and returns the raw
	 * value, so getPerson goes on to send the request.
	 */
	private String encodeString(String value)
	{
		try {
			return URLEncoder.encode(value, utf8);
		}
		catch(UnsupportedEncodingException ueX) {
			logger.warn("UnsupportedEncodingException: " + ueX.getMessage());
			return value;
		}		
	}
	
	
	
	
	/**
	 * 
	 * @return scheme, host and optional port of the FHIR service
	 */
	private String getFHIRConnectionPath() 
	{
		// A port that is not numeric throws NumberFormatException, and a port of 0 or below is
		// left out of the URL; only "fhirs", in any letter case, selects https.
		int fhirPort = Integer.parseInt(fhirConfiguration.getFhirPort());
		String fhirConnectionUrl = ((SECURE_FHIR_VIRTUAL_PROTOCOL.equalsIgnoreCase(fhirConfiguration.getFhirProtocol())) ? "https" : "http") +
		"://" + fhirConfiguration.getFhirHost()	+ ((fhirPort > 0) ? ":" + fhirConfiguration.getFhirPort() : "");
		logger.debug(fhirConnectionUrl);
		return fhirConnectionUrl;
	}
	
}
