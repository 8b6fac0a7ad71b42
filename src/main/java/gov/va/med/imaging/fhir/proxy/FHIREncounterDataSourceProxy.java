/*
 * Retrieves encounter data from a FHIR web service with HTTP GET requests sent through
 * FHIRRestGetClient, passing the stored OAuth2 access token. getPatientStudies is the batch entry
 * point: it removes duplicate and rejected ids, sends the rest in comma-separated batches of at
 * most 99, and merges the converted locations into one EncounterResult. It does not return that
 * result; it stores it together with an error text and a completion flag, which callers read back
 * through getResult, getErrorMessage and isEventCompleted. getEncounterByFin and getEncounterById
 * each look up a single encounter and return it directly. Every URL is built by getWebResourceUrl
 * and getFHIRConnectionPath from the static FHIR configuration.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.artifactsource.ResolvedArtifactSource;
import gov.va.med.imaging.cm.async.CMEventListenerInterface;
import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseEncodingException;
import gov.va.med.imaging.cm.rest.type.EncounterResult;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.datasource.AbstractVersionableDataSource;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.exchange.business.StudyFilter;
import gov.va.med.imaging.fhir.rest.endpoints.FHIRProxyAdapterRestUri;
import gov.va.med.imaging.fhir.translator.FHIREncounterWrapper;
import gov.va.med.imaging.fhir.translator.FHIRJsonConverter;
import gov.va.med.imaging.proxy.rest.RestProxyCommon;
import gov.va.med.imaging.transactioncontext.TransactionContext;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * 
 * Rest calls to a FHIR web service for retrieving encounter info.
 * 
 */
public class FHIREncounterDataSourceProxy
extends AbstractVersionableDataSource implements CMEventListenerInterface
{	
	public static final String SUPPORTED_PROTOCOL = "fhir";
	private final static Logger logger = LogManager.getLogger(FHIREncounterDataSourceProxy.class);
	private static final String SECURE_FHIR_VIRTUAL_PROTOCOL = "fhirs";
	/**
	 * Obtained when the instance is created; only its transaction id is read, in the constructor,
	 * and it appears in log lines.
	 */
	private final TransactionContext transactionContext = TransactionContextFactory.get();	
	private static final String utf8 = "UTF-8";
	private String transactionId = null;
	/**
	 * Set false at the start of getPatientStudies and true at its end, even when a checked
	 * exception was caught, so a caller polling isEventCompleted must also check getErrorMessage.
	 */
	private boolean taskCompleted;
	private String errorMessage = "";	
	/**
	 * Filled from FHIRRestGetClient when an encounter request fails to connect, so
	 * getPatientStudies can append the client's detail to the ConnectionException text.
	 */
	private String debugErrorMessage = "";
	private String oauth2AccessToken;
	/**
	 * Largest number of encounter ids placed in one request; for example, 250 distinct ids are
	 * sent as batches of 99, 99 and 52.
	 */
	private int batchSize = 99;
	/**
	 * FHIR system identifier for FIN values, read from configuration; getEncounterByFin joins it
	 * to the FIN with a "|" separator.
	 */
	private String finOid; 
	private EncounterResult encounterResult;
	private Map<String,String> studyEncounterMap;


	/**
	 * Static, so each construction replaces it, and all instances then build URLs and timeouts
	 * from the most recently supplied configuration.
	 */
	private static FHIRConfiguration fhirConfiguration;
	private static Oauth2Configuration oauth2Configuration;

	/**
	 * Keeps the access token and the current transaction id, copies the FIN system identifier,
	 * publishes both configurations to the static fields and registers the FHIR protocol from the
	 * supplied configuration, on every construction.
	 */
	public FHIREncounterDataSourceProxy(ResolvedArtifactSource resolvedArtifactSource, FHIRConfiguration fhirConfiguration, Oauth2Configuration oauth2Configuration,String oauth2AccessToken) throws ConnectionException
	{
		super(resolvedArtifactSource, fhirConfiguration.getFhirProtocol());

		this.oauth2AccessToken = oauth2AccessToken;

		this.transactionId = this.transactionContext.getTransactionId();		
		this.finOid = fhirConfiguration.getFhirFinSystemIdentifier();
		FHIREncounterDataSourceProxy.fhirConfiguration = fhirConfiguration;
		FHIREncounterDataSourceProxy.oauth2Configuration = oauth2Configuration;	

		//registers the FHIR protocol
		FHIRProtocolRegistration.registerFhirProtocol(fhirConfiguration);

	}

	
	
	/**
	 * Stores the outcome instead of returning it. On success the EncounterResult goes to
	 * setResult, and it is null when the encounter list is null or empty. On a caught failure the
	 * earlier result is kept and errorMessage names the exception type and message.
	 */
	public void getPatientStudies(String personId, String cernerSiteNumber, PatientIdentifier patientIdentifier, StudyFilter studyFilter, Object encounters)
	{					
		this.taskCompleted = false;
		this.errorMessage = "";
		try {	
			logger.debug("FHIREncounterDataSourceProxy getPatientStudies");	
			// A non-List argument throws ClassCastException here; the catch blocks below do not
			// handle it, so taskCompleted stays false.
			List <String> typedEncounters = (List <String>) encounters;
			EncounterResult result = getPatientEncounters(personId, cernerSiteNumber, patientIdentifier, studyFilter, typedEncounters);
			this.setResult(result);
		}
		catch (ConnectionException ce)
		{
			this.errorMessage = "Encounter - ConnectionException: " + ce.getMessage();
			// debugErrorMessage was captured from the HTTP client just before the
			// ConnectionException was rethrown, so the client's detail follows a "|" separator.
			if (! getDebugErrorMessage().isEmpty())
				this.errorMessage += "|" + getDebugErrorMessage();
		}
		catch (MethodException e)
		{	
			this.errorMessage = "Encounter - MethodException: " + e.getMessage();
		}
		catch (JSONException e)
		{
			this.errorMessage = "Encounter - JSONException: " + e.getMessage();
		}
		catch (URNFormatException | URNPayloadBaseEncodingException e) {
			this.errorMessage = "Encounter - URNFormatException: " + e.getMessage();			
		}	
		// Reached after success or after any caught exception; an unchecked exception skips it.
		this.taskCompleted = true;
	}




	/***
	 * Queries the FHIR web service for the given encounters, in batches, and collects their locations.
	 * @param cernerPersonId
	 * @param cernerSiteNumber
	 * @param patientIdentifier
	 * @param filter
	 * @param encounters encounter ids
	 * @return the collected encounter result, or null if there are no encounters
	 * @throws MethodException
	 * @throws URNFormatException 
	 */
	private EncounterResult getPatientEncounters(String cernerPersonId, String cernerSiteNumber, PatientIdentifier patientIdentifier, StudyFilter filter, List <String> encounters) throws ConnectionException, MethodException, JSONException, URNFormatException, URNPayloadBaseEncodingException
	{
		String httpQueryMilliSecs = "";
		EncounterResult result = new EncounterResult();
		String patientId = patientIdentifier.getValue();

		logger.info("getPatientEncounters for Transaction [" + this.transactionId + "], ICN [" + patientId + "], Encounters [" + (encounters == null ? 0 : encounters.size()) + "]");
		// A null or empty list returns null without sending a request. A list whose ids are all
		// removed below yields an empty EncounterResult instead, because no batch is sent.
		if ((encounters != null) && (encounters.size() != 0))										
		{
			long timeInMillisTo = System.currentTimeMillis();	
			//eliminate duplicates and non-integers in the list of unique encounter ids
			List <String> dedup = encounters.stream().distinct().collect(Collectors.toList());
			// Drops "0" and any string NumberUtils.isNumber rejects; for example,
			// ["12","12","0","abc","7"] becomes ["12","7"] after distinct and this filter.
			dedup.removeIf(element -> (((element).equals("0")) || (!NumberUtils.isNumber(element))));
			if (logger.isDebugEnabled())
				logger.debug("Number of unique encounters: " + dedup.size());
 
			//break into batches of batchSize or less
		    List<String> batches = new ArrayList<>();
 		    // Steps through the list by batchSize, and Math.min clamps the last subList end; with
 		    // 100 ids the batches are indexes 0 to 98 and 99 alone.
 		    for (int i = 0; i < dedup.size(); i += batchSize) {
   		    	List <String> batch = dedup.subList(i, Math.min(i + batchSize, dedup.size()));
  		    	// The batch becomes one comma-separated value, such as "12,7", which fills the
  		    	// encounter id placeholder of a single request.
  		    	String csv = String.join(",", batch);
  		    	if (logger.isDebugEnabled())
  		    		logger.debug("Adding batch " + (batches.size() + 1) + " of " + batch.size() + " encounters");
  		    	batches.add(csv);
 		    }
  		   if (logger.isDebugEnabled())
   		    		logger.debug("Processing " + batches.size() + " batches of encounters");

		    //process each batch
		    for (String batch : batches) {
		    			    	
		    	// A new map is built for each batch so that the "{encounterIds}" placeholder
		    	// carries only this batch's ids.
		    	Map<String,String> urlParameterKeyValues = new HashMap<String,String>();
		    	urlParameterKeyValues.put("{encounterIds}", batch);
		    	StringBuilder fhirEncounterPath = new StringBuilder(FHIRProxyAdapterRestUri.fhirEncounterPath.length());
		    	fhirEncounterPath.append(FHIRProxyAdapterRestUri.fhirEncounterPath);
		    	String url = getWebResourceUrl(fhirEncounterPath.toString(), urlParameterKeyValues);
		    	
		    	if (logger.isDebugEnabled())
		    		logger.debug("getPatientEncounters for Transaction [" + this.transactionId + "], ICN [" + patientId + "]., url " + url);
				// A new client is built for each batch, using the configured connection and
				// metadata timeouts.
				FHIRRestGetClient fhirClient = new FHIRRestGetClient(url, oauth2AccessToken, MediaType.APPLICATION_JSON_TYPE,
					fhirConfiguration.getConnectionTimeoutMs(), fhirConfiguration.getMetaDataTimeoutMs());
				
				long timeInMillisFrom = System.currentTimeMillis();
				String jsonResponse;
				try {				
					jsonResponse = fhirClient.executeRequest(String.class);	
				}
				catch (ConnectionException ce)
				{
					// Captured before rethrowing, so getPatientStudies can append it; the new
					// ConnectionException keeps the original as its cause.
					debugErrorMessage = fhirClient.getDebugErrorMessage();
					// Rethrowing aborts the whole lookup, so locations already merged from earlier
					// batches are not returned.
					throw new ConnectionException(ce);
				}
			    if (logger.isDebugEnabled())
			    	logger.debug("Encounters, Transaction [" + this.transactionId + "] returned " + jsonResponse);


				// Converts this batch's JSON using the site number and ICN; each batch is
				// converted on its own before merging.
				EncounterResult page = FHIRJsonConverter.ConvertEncounters(jsonResponse, 1, cernerSiteNumber, patientId);	
				//copy locations and patient to result
				result.setPatientId(page.getPatientId());
				// Locations accumulate across batches; when a key repeats, putAll keeps the value
				// from the later batch.
				result.getLocations().putAll(page.getLocations());
				
		    }
		    
		    if (logger.isDebugEnabled()) {
		    	logger.debug("Received " + result.getLocations().size() + " encounter locations");
		    	for (Object key: result.getLocations().keySet())
		    		logger.debug(" " + key + " = " + result.getLocations().get(key));
		    }
		    	
			// Elapsed time runs from before the duplicate removal to after the last batch has been
			// merged.
			String milliSecs = Long.toString(System.currentTimeMillis() - timeInMillisTo);
			logger.info("Step 4: get Encounters completed [time: " + milliSecs + " ms]");		
			return result;
		}
		else
			return null;
	}
	
	
	/***
	 * Get FHIR Encounter based on FIN
	 * @param fin
	 * @return
	 * @throws MethodException
	 * @throws ConnectionException
	 * @throws JSONException
	 */
	public FHIREncounterWrapper getEncounterByFin(String fin) throws MethodException, ConnectionException, JSONException
	{
		Map<String,String> urlParameterKeyValues = new HashMap<String,String>();
		String url = null;
		// A null FIN returns null without sending a request.
		if (fin == null)
			return null;
		
		//check if fin has 'fin' in it as a prefix, strip
		if (fin.toLowerCase().startsWith("fin")) {
			fin = fin.substring(3);
			if (logger.isDebugEnabled())
				logger.debug("Removed FIN text, querying with FIN ID of " + fin);
		}
		try {
			// The query value "<finOid>|<fin>" is URL-encoded as one unit, so the "|" separator is
			// sent as %7C.
			urlParameterKeyValues.put("{finoid}", URLEncoder.encode(finOid + "|" + fin, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			logger.error("getEncounterByFin - Bad FIN or OID");
			return null;
		}
	    StringBuilder fhirEncounterPath = new StringBuilder(FHIRProxyAdapterRestUri.fhirEncounterPath.length());
	    fhirEncounterPath.append(FHIRProxyAdapterRestUri.fhirEncounterByFinPath);
	    url = getWebResourceUrl(fhirEncounterPath.toString(), urlParameterKeyValues);
		
    	if (logger.isDebugEnabled())
    		logger.debug("getEncounterByFin for Transaction [" + this.transactionId + "], FIN [" + fin + "], url " + url);
		FHIRRestGetClient fhirClient = new FHIRRestGetClient(url, oauth2AccessToken, MediaType.APPLICATION_JSON_TYPE,
		fhirConfiguration.getConnectionTimeoutMs(), fhirConfiguration.getMetaDataTimeoutMs());
		
		// The timer starts after the client is built; it covers the request and the response
		// logging but not the JSON conversion.
		long timeInMillisFrom = System.currentTimeMillis();	   
		String jsonResponse;
		try {				
			jsonResponse = fhirClient.executeRequest(String.class);				
		}
		catch (ConnectionException ce)
		{
			this.debugErrorMessage = fhirClient.getDebugErrorMessage();
			if (logger.isDebugEnabled())
				logger.debug("Encounter by FIN connection error: " + this.debugErrorMessage + " " + ce.getMessage());
			// Unlike the batch lookup, a connection failure here reaches the caller as a
			// MethodException that wraps the original.
			throw new MethodException(ce);
		}
	    if (logger.isDebugEnabled())
	    	logger.debug("Encounters by FIN Transaction [" + transactionId + "] returned " + jsonResponse);

	    
	    String milliSecs = Long.toString(System.currentTimeMillis() - timeInMillisFrom);
	    logger.info("Ingest: get Encounter by FIN completed [time: " + milliSecs + " ms]");		
	    
	    FHIREncounterWrapper result= FHIRJsonConverter.ConvertEncounterID(jsonResponse);
	    // For a non-null FIN the caller therefore gets either a wrapper or an exception, never a
	    // null.
	    if (result == null)
	    	throw new MethodException("Unable to get EncounterID from FIN");
	    
		return result;
	}
	
	
	
	/***
	 * Get FHIR Encounter based on encounterID
	 * @param encounterId
	 * @return
	 * @throws MethodException
	 * @throws ConnectionException
	 * @throws JSONException
	 */
	public FHIREncounterWrapper getEncounterById(String encounterId) throws MethodException, ConnectionException, JSONException
	{
		Map<String,String> urlParameterKeyValues = new HashMap<String,String>();
		String url = null;
		if (encounterId == null)
			return null;
		
		//check if encounterId has 'enc' in it as a prefix, strip
		if (encounterId.toLowerCase().startsWith("enc")) {
			encounterId = encounterId.substring(3);
			if (logger.isDebugEnabled())
				logger.debug("Removed ENC text, querying with encounterId of " + encounterId);
		}
		try {
			// A single id uses the same "{encounterIds}" placeholder and path as the batch query,
			// but is URL-encoded first.
			urlParameterKeyValues.put("{encounterIds}", URLEncoder.encode(encounterId, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			logger.error("getEncounterById - Bad encounterID");
			return null;
		}
		StringBuilder fhirEncounterPath = new StringBuilder(FHIRProxyAdapterRestUri.fhirEncounterPath.length());
		fhirEncounterPath.append(FHIRProxyAdapterRestUri.fhirEncounterPath);
		url = getWebResourceUrl(fhirEncounterPath.toString(), urlParameterKeyValues);
		
    	if (logger.isDebugEnabled())
    		logger.debug("getEncounterById for Transaction [" + this.transactionId + "], ENC [" + encounterId + "], url " + url);
		FHIRRestGetClient fhirClient = new FHIRRestGetClient(url, oauth2AccessToken, MediaType.APPLICATION_JSON_TYPE,
				fhirConfiguration.getConnectionTimeoutMs(), fhirConfiguration.getMetaDataTimeoutMs());
		
		long timeInMillisFrom = System.currentTimeMillis();	   
		String jsonResponse;
		try {				
			jsonResponse = fhirClient.executeRequest(String.class);				
		}
		catch (ConnectionException ce)
		{
			this.debugErrorMessage = fhirClient.getDebugErrorMessage();
			if (logger.isDebugEnabled())
				logger.debug("getEncounterById connection error: " + this.debugErrorMessage + " " + ce.getMessage());
			// As with the FIN lookup, a connection failure is converted to a MethodException.
			throw new MethodException(ce);
		}
	    if (logger.isDebugEnabled())
	    	logger.debug("getEncounterById Transaction [" + transactionId + "] returned " + jsonResponse);

	    
	    String milliSecs = Long.toString(System.currentTimeMillis() - timeInMillisFrom);
	    logger.info("getEncounterById completed [time: " + milliSecs + " ms]");		
	    
	    FHIREncounterWrapper result= FHIRJsonConverter.ConvertEncounterID(jsonResponse);
	    if (result == null)
	    	throw new MethodException("Unable to getEncounterById");
	    else if (! result.getEncounterId().equalsIgnoreCase(encounterId))
	    	throw new MethodException("Unable to getEncounterById");	    		
	    
		return result;
	}
	
	
	public void processCCL(Object cammResult) throws MethodException {
				
	}

	
	
	/**
	 * Turns an encoding failure into a MethodException, so the caller must handle a checked
	 * exception rather than get the raw value back.
	 */
	protected String encodeString(String value)
	throws MethodException
	{
		try {
			return URLEncoder.encode(value, utf8);
		}
		catch(UnsupportedEncodingException ueX) {
			throw new MethodException(ueX);
		}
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

	@Override
	public EncounterResult getResult() {
		// Holds whatever setResult last stored; it is null before the first successful run and
		// after a run with an empty encounter list.
		return this.encounterResult;
	}

	public void setResult(Object result) {
		// Accepts null; any object other than an EncounterResult throws ClassCastException.
		this.encounterResult = (EncounterResult) result;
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
		// separators; the uri and the placeholder map are passed together to RestProxyCommon.
		StringBuilder url = new StringBuilder();
		url.append(getFHIRConnectionPath());
		url.append("/");
		url.append(fhirConfiguration.getFhirPath());
		url.append("/");
		url.append(RestProxyCommon.replaceMethodUriWithValues(methodUri, urlParameterKeyValues));	
				
		return url.toString();
	}
	
	/**
	 * 
	 * @return scheme, host and optional port of the FHIR service
	 */
	private String getFHIRConnectionPath() 
		{
		int fhirPort = Integer.parseInt(fhirConfiguration.getFhirPort());
		// Only the protocol "fhirs", in any letter case, selects https; "fhir" and every other
		// value give http.
		String fhirConnectionUrl = ((SECURE_FHIR_VIRTUAL_PROTOCOL.equalsIgnoreCase(fhirConfiguration.getFhirProtocol())) ? "https" : "http") +
		"://" + fhirConfiguration.getFhirHost()	+ ((fhirPort > 0) ? ":" + fhirConfiguration.getFhirPort() : "");
		logger.debug(fhirConnectionUrl);
		return fhirConnectionUrl;
	}



	public void addOtherResults(Object other) throws MethodException {
		this.studyEncounterMap = (Map<String,String>) other;			
	}
	
}
