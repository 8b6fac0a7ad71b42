/*
 * Fetches a patient's radiology diagnostic reports from a FHIR server, turns them into Study
 * results, and later merges in document-reference reports and CCL study data. getPatientStudies
 * first sends the stored event ids in comma-separated batches, converts each JSON reply, and
 * stores the reports and a sorted StudySetResult in diagnosticReportResults. addOtherResults then
 * reads that result and the CCL listener kept in cclThread, pairs study UIDs with reports, and
 * adds a new Study for each document-reference report not already present. processCCL then uses
 * the stored pairs to move report series onto image studies. The three calls share the result
 * object, so each one relies on the state left by the call before it.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.ImageURN;
import gov.va.med.imaging.StudyURN;
import gov.va.med.imaging.artifactsource.ResolvedArtifactSource;
import gov.va.med.imaging.cm.CCLQResponse;
import gov.va.med.imaging.cm.StudyUidWithReport;
import gov.va.med.imaging.cm.async.CMAsyncThread;
import gov.va.med.imaging.cm.async.CMEventListenerInterface;
import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseEncodingException;
import gov.va.med.imaging.cm.payload.CernerURNPayload;
import gov.va.med.imaging.cm.payload.CernerURNPayloadFactory;
import gov.va.med.imaging.cm.payload.CernerURNPayloadType;
import gov.va.med.imaging.cm.rest.type.DiagReportPageResult;
import gov.va.med.imaging.cm.rest.type.DocRefResult;
import gov.va.med.imaging.cm.rest.type.FhirReport;
import gov.va.med.imaging.cm.rest.type.FhirReportResults;
import gov.va.med.imaging.cm.util.CCLCommonUtilities;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.datasource.AbstractVersionableDataSource;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.business.StudyFilter;
import gov.va.med.imaging.exchange.business.StudySetResult;
import gov.va.med.imaging.exchange.enums.ObjectStatus;
import gov.va.med.imaging.exchange.enums.StudyDeletedImageState;
import gov.va.med.imaging.exchange.enums.StudyLoadLevel;
import gov.va.med.imaging.fhir.rest.endpoints.FHIRProxyAdapterRestUri;
import gov.va.med.imaging.fhir.translator.FHIRJsonConverter;
import gov.va.med.imaging.proxy.rest.RestProxyCommon;
import gov.va.med.imaging.transactioncontext.TransactionContext;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * Acts as the event listener for one asynchronous report query. isEventCompleted, getErrorMessage
 * and getResult let the caller poll for the outcome after getPatientStudies has run.
 */
public class FHIRDiagRptDataSourceProxy
extends AbstractVersionableDataSource
implements CMEventListenerInterface
{
    /**
     * Name of the protocol handled by this data source.
     */
    public final static String SUPPORTED_PROTOCOL = "fhir";

	private static final Logger logger = LogManager.getLogger(FHIRDiagRptDataSourceProxy.class);
	
	/**
	 * The protocol for a secure FHIR connection.
	 */
	private static final String SECURE_FHIR_VIRTUAL_PROTOCOL = "fhirs";

	/**
	 * Charset name passed to URLEncoder in encodeString.
	 */
	private static final String utf8 = "UTF-8";
	/**
	 * Fixed content put on the FhirReport that addOtherResults builds when no diagnostic report
	 * studies existed yet.
	 */
	private static final String CERNER_REPORT_TEXT = "Open image viewer to display associated report.  Report will show as a PDF document.";
	/**
	 * Taken once when the object is built; getPatientDiagnosticReports writes the final report
	 * count into it as debug information.
	 */
	private final TransactionContext transactionContext = TransactionContextFactory.get();
    private String transactionId = null;
    /**
     * Created fresh by each getPatientStudies call and returned by getResult; addOtherResults and
     * processCCL read and update it later.
     */
    private FhirReportResults diagnosticReportResults = null;
    /**
     * Set false at the start of getPatientStudies and true only when that method ends normally or
     * through one of its caught exceptions.
     */
    private boolean taskCompleted;
    private String errorMessage = "";
    /**
     * Copied from the REST client when a request throws ConnectionException, so the error message
     * can carry the client's extra detail.
     */
    private String debugErrorMessage = "";
    private FHIRConfiguration fhirConfiguration;
    private String oauth2AccessToken;
	/**
	 * Set from the argument of getPatientStudies; addOtherResults and processCCL read CCL query
	 * results from its listener.
	 */
	private CMAsyncThread cclThread;
	/**
	 * Event ids queried for reports; their count decides how many batched requests are sent.
	 */
	private Set<Long> eventIds;
	/**
	 * Largest number of event ids placed in one request URL.
	 */
	private int batchSize = 99;

    public FHIRDiagRptDataSourceProxy(
    		ResolvedArtifactSource resolvedArtifactSource, 
    		FHIRConfiguration fhirConfiguration, 
    		Oauth2Configuration oauth2Configuration, 
    		String oauth2AccessToken,
    		Set<Long> eventIds)
    throws ConnectionException
    {
        // The base class gets the protocol from the FHIR configuration rather than a fixed value.
        super(resolvedArtifactSource, fhirConfiguration.getFhirProtocol());
        transactionId = transactionContext.getTransactionId();
        this.fhirConfiguration = fhirConfiguration;
        this.oauth2AccessToken = oauth2AccessToken;
        // Registers the configured FHIR protocol before any request URL is built.
        FHIRProtocolRegistration.registerFhirProtocol(fhirConfiguration);
        this.eventIds = eventIds;
    }

    /**
     * Runs the report query and records the result for later polling. Checked exceptions are
     * caught and turned into errorMessage, which starts with the exception type; the partly filled
     * result object is kept.
     */
    public void getPatientStudies(String personId, String cernerSiteNumber, PatientIdentifier patientIdentifier, StudyFilter studyFilter, Object ccl) 
    {
        taskCompleted = false;
        errorMessage = "";
        // The argument must be a CMAsyncThread, or the cast throws ClassCastException before any
        // request is sent.
        cclThread = (CMAsyncThread)ccl; 
        // A new result object replaces any earlier one, so a failed query leaves an empty result
        // instead of stale data.
        diagnosticReportResults = new FhirReportResults();
        List<FhirReport> diagReports = null;
        long timeInMillisTo = System.currentTimeMillis();

        try 
        {
            DiagReportPageResult diagReportResults = getPatientDiagnosticReports(personId, cernerSiteNumber, patientIdentifier, studyFilter);
            if(diagReportResults != null)
            {
                diagReports = diagReportResults.getResultPage();
                diagnosticReportResults.setReportResultList(diagReports);
                // The study set stays unset when the query returns no studies; the log line below
                // then prints "null" as the count.
                if (!diagReportResults.getStudyList().isEmpty())
                {
                    // Sort Study results:

                    SortedSet<Study> sortedStudies = new TreeSet<Study>(diagReportResults.getStudyList());

                    StudySetResult studies = StudySetResult.createFullResult(sortedStudies);
                    diagnosticReportResults.setStudySetResult(studies);
                }            	
            }
        } catch (ConnectionException ce) {
        	errorMessage = "DiagnosticReport - ConnectionException: " + ce.getMessage();
        	// Debug detail is appended after a "|" only for connection failures, since only that
        	// path fills debugErrorMessage.
        	if (!getDebugErrorMessage().isEmpty())
        		errorMessage += "|" + getDebugErrorMessage();
        } catch (MethodException e) {
        	errorMessage = "DiagnosticReport - MethodException: " + e.getMessage();
        } catch (JSONException e) {
        	errorMessage = "DiagnosticReport - JSONException: " + e.getMessage();
        } catch (URNFormatException | URNPayloadBaseEncodingException e) {
        	errorMessage = "DiagnosticReport - URNFormatException: " + e.getMessage();
        }
        String milliSecs = Long.toString(System.currentTimeMillis() - timeInMillisTo);
        logger.info("Step 2c: get DiagnosticReports valid count = " + (diagnosticReportResults == null || diagnosticReportResults.getStudySetResult() == null? "null" : diagnosticReportResults.getStudySetResult().getArtifactSize()) +" [time: "+milliSecs+" ms]");
        taskCompleted = true;
    }


    /**
     * Splits the event ids into batches, sends one GET per batch and adds each converted reply to
     * a single list of reports and a single list of studies. If the event id set is empty, no
     * batch is built, no request is sent, and the result holds two empty lists.
     */
    private DiagReportPageResult getPatientDiagnosticReports(
    		String cernerPersonId, 
    		String cernerSiteNumber, 
    		PatientIdentifier patientIdentifier,
    		StudyFilter filter)
	throws ConnectionException, MethodException, JSONException, URNFormatException, URNPayloadBaseEncodingException
	{
    	String httpQueryMilliSecs = "";
        long timeInMillisFrom = 0;
        long timeInMillisTo   = 0;
        long totalMillis = 0;
    	// The patient identifier value is passed to the JSON converter with each reply and is
    	// written to the log.
    	String patientId = patientIdentifier.getValue();
       	logger.info("getPatientDiagnosticReports for Transaction ["+transactionId+"], ICN ["+patientId+"].");		
		Map<String, String> urlParameterKeyValues = new HashMap<String, String>();
		StringBuilder fhirDiagRptPath = new StringBuilder(FHIRProxyAdapterRestUri.fhirDiagnosticReportPath.length());
		fhirDiagRptPath.append(FHIRProxyAdapterRestUri.fhirDiagnosticReportPath);
		
		// initialize the returned result
		DiagReportPageResult drResult = new DiagReportPageResult();
		List<FhirReport> reportData = new ArrayList<FhirReport>();
    	List<Study> studyList = new ArrayList<Study>();
		int pageNumber = 1;
		if (logger.isDebugEnabled())
		{
			logger.debug("Number of unique events: " + eventIds.size());
		}
		List<Long> eventList = new ArrayList<Long>(eventIds);
		List<String> batches = new ArrayList<String>();
		// Each batch covers up to batchSize ids. For example, 250 ids give batches of 99, 99 and
		// 52.
		for (int i = 0; i < eventList.size(); i += batchSize)
		{
    		// eventIds and eventList have the same size, so the sublist end never passes the list
    		// end.
    		List<Long> batch = eventList.subList(i, Math.min(i + batchSize, eventIds.size()));
    		StringBuilder sb = new StringBuilder();
    		for (Long value : batch)
    		{
            	sb.append(value);
            	sb.append(",");        		
    		}
        	String csv = sb.toString();
        	// Drops the trailing comma added after the last id, so the ids "1", "2", "3" become
        	// "1,2,3". A batch always has at least one id, so the string is never empty here.
        	csv = csv.substring(0, csv.length() - 1);
        	if (logger.isDebugEnabled())
        	{
        		logger.debug("Adding batch " + (batches.size() + 1) + " of " + batch.size() + " event ids");
        	}
        	batches.add(csv);
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Processing " + batches.size() + " batches of diagnostic reports");
		}
		
		for (String batch : batches)
		{
		    // Get the request parameter values
		    urlParameterKeyValues.put("{eventIds}", batch);
	        String url = getWebResourceUrl(fhirDiagRptPath.toString(), urlParameterKeyValues);
	        // Each batch gets its own client, using the bearer token and the connection and
	        // metadata timeouts from the configuration.
	        FHIRRestGetClient fhirClient = new FHIRRestGetClient(url, oauth2AccessToken, MediaType.APPLICATION_JSON_TYPE, fhirConfiguration.getConnectionTimeoutMs(), fhirConfiguration.getMetaDataTimeoutMs());
	        
	        logger.debug("DiagRpt Executing " + url);
	
	        timeInMillisFrom = System.currentTimeMillis();
	        String jsonResponse;
	        try
	        {
	        	jsonResponse = fhirClient.executeRequest(String.class);
	    	} catch (ConnectionException ce) {
	    		// Saves the client's debug detail before rethrowing, so getPatientStudies can add
	    		// it to errorMessage. The first failing batch ends the whole query, and results
	    		// from earlier batches are discarded.
	    		debugErrorMessage = fhirClient.getDebugErrorMessage();
	    		throw new ConnectionException(ce);
	    	}
	        timeInMillisTo = System.currentTimeMillis();
	    	long pageMillis = timeInMillisTo - timeInMillisFrom;
	    	// totalMillis adds up HTTP time over all batches, and httpQueryMilliSecs holds that
	    	// running total for the summary log.
	    	totalMillis += pageMillis;
	    	String pageMilliSecs = Long.toString(pageMillis);
	    	httpQueryMilliSecs = Long.toString(totalMillis);
	
	        // Converts one JSON reply into reports and studies, using the site number and patient
	        // id as context for the conversion.
	        DiagReportPageResult resultPage = FHIRJsonConverter.ConvertDiagnosticReports(jsonResponse, pageNumber, cernerSiteNumber, patientId);            
	        int pageCount = resultPage.getResultPage().size();
	        reportData.addAll(resultPage.getResultPage());
	        studyList.addAll(resultPage.getStudyList());
	        logger.info("DiagnosticReport Page #"+pageNumber+" - valid pageCount = "+pageCount+" - [http time: "+pageMilliSecs+" ms]");
	        logger.debug("DiagnosticReport Page #"+pageNumber+", Transaction ["+transactionId+"] returned "+jsonResponse);
		}
		
		drResult.setResultPage(reportData);
		drResult.setStudyList(studyList);
        transactionContext.addDebugInformation("DiagnosticReport valid count = "+reportData.size());
        logger.info("DiagnosticReport valid count = "+reportData.size()+" [time: "+httpQueryMilliSecs+" ms]");			
		if (logger.isDebugEnabled())
		{
			// The full dump is built only when debug logging is on, because it joins one line per
			// report.
			String outString = "DiagnosticReport results:"+System.lineSeparator();
			if (reportData.size() > 0)
			{	
				for (int i = 0; i < reportData.size(); i++)
				{
					outString += ("#" +(i + 1) +" -> "+ reportData.get(i).putToString() +System.lineSeparator() ); 
				}
				outString += studyList.size() +" Study(ies) created for "+reportData.size() +" Diagnostic Report(s)" +System.lineSeparator();
			} else {
				outString += " NONE, Empty list !" +System.lineSeparator();
			}
			logger.debug(outString);
		}
		return drResult;
	}

    /**
     * Joins the server base, the configured diagnostic report path and the method path after its
     * placeholders are filled from the map, with "/" between the parts.
     */
    private String getWebResourceUrl(String methodUri, Map<String, String> urlParameterKeyValues) 
    {
    	StringBuilder url = new StringBuilder();
    	url.append(getFHIRConnectionPath());
    	url.append("/");
    	url.append(fhirConfiguration.getFhirDiagReportPath());
    	url.append("/");
    	url.append(RestProxyCommon.replaceMethodUriWithValues(methodUri, urlParameterKeyValues));
		return url.toString();
	}

    private String getFHIRConnectionPath() 
    {
        // The configured port must be numeric, or parseInt throws NumberFormatException.
        int fhirPort = Integer.parseInt(fhirConfiguration.getFhirPort());
        String fhirConnectionUrl = (SECURE_FHIR_VIRTUAL_PROTOCOL.equalsIgnoreCase(fhirConfiguration.getFhirProtocol()) ? "https" : "http") 
        		+ "://"
        		+ fhirConfiguration.getFhirHost()
        		+ (fhirPort > 0 ? ":" + fhirConfiguration.getFhirPort() : "");
        logger.debug(fhirConnectionUrl);
        return fhirConnectionUrl;
    }

    private String getQueryDate(Date queryDate)
    {
    	// A new SimpleDateFormat is made on each call, so no formatter is shared between threads.
    	DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
    	return df.format(queryDate);
    }

    /**
     * Calendar.add rolls over month and year limits, so adding 1 day to Jan 31 gives Feb 1.
     */
    private Date addDays(Date date, int days)
    {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	cal.add(Calendar.DATE, days);
    	return cal.getTime();
    }

    protected String encodeString(String value)
	throws MethodException
	{
		try
		{
			// Form-encodes the value, for example a space becomes "+". An unsupported charset is
			// reported as MethodException.
			return URLEncoder.encode(value, utf8);
		}
		catch(UnsupportedEncodingException ueX)
		{
			throw new MethodException(ueX);
		}
	}
	
	public Boolean isEventCompleted()
	{
		return taskCompleted;
	}

	public String getErrorMessage()
	{
		return errorMessage; 
	}

	public String getDebugErrorMessage()
	{
		return debugErrorMessage;
	}

	@Override
	public FhirReportResults getResult()
	{
		return diagnosticReportResults;
	}

	/**
	 * The argument must be a FhirReportResults, or the cast throws ClassCastException.
	 */
	public void setResult(Object result)
	{
		diagnosticReportResults = (FhirReportResults)result;
	}

	/**
	 * Returns the diagnostic report pairs plus the document-reference pairs whose event ids are
	 * not yet covered. When either list is empty, the other list object is returned as it is.
	 * Otherwise the new pairs are appended to diagRptPairs itself, so the caller's list changes.
	 * Appended pairs come out in HashMap key order, not input order.
	 */
	private List<StudyUidWithReport> combinedUniqueDiagRptSIUDReportPairs(List<StudyUidWithReport> diagRptPairs, List<StudyUidWithReport> docRefPairs )
	{
		if (diagRptPairs.size() == 0)	
			return docRefPairs;
		if (docRefPairs.size() == 0)	
			return diagRptPairs;
		List<StudyUidWithReport> finalUniquePairs = diagRptPairs;
		Map<String, StudyUidWithReport> newPairs = new HashMap<String, StudyUidWithReport>();
		for (int i=0; i<docRefPairs.size(); i++)
		{
			// A DocRef pair is queued only when no DiagnosticReport pair ends with its event id.
			// The newPairs map keeps only one entry per event id.
			boolean diagRptAlreadyIn = false;
			for (int j=0; j<diagRptPairs.size(); j++)
			{
				// The match is a suffix test. For example, a diagnostic report event id "12345"
				// counts as already containing the document reference event id "345".
				if (diagRptPairs.get(j).getREventId().endsWith(docRefPairs.get(i).getREventId()))
					diagRptAlreadyIn = true;
			}
			if (!diagRptAlreadyIn)	// not diag report not already in
			{
				if (newPairs.containsKey(docRefPairs.get(i).getREventId()) == false) 
				{
					newPairs.put(docRefPairs.get(i).getREventId(), docRefPairs.get(i));							
				}
			}
		}
		if (newPairs.size()>0)
		{
			for (String eventId : newPairs.keySet()) 
			{
				finalUniquePairs.add(newPairs.get(eventId));							
			}			
		}

		return finalUniquePairs;
	}

	/**
	 * Builds report pairs from both sources against the same CCL rows, then merges them. The
	 * argument docRefResults must be a DocRefResult.
	 */
	private List<StudyUidWithReport> getUniqueDiagRptSIUIDPairs(Object docRefResults, List<FhirReport> diagRpt, List<CCLQResponse> cclResult)
	{
		List<StudyUidWithReport> diagRptSIUIDReportPairs = CCLCommonUtilities.assignReportToStudies(cclResult, diagRpt);
		List<StudyUidWithReport> docRefSIUIDReportPairs = CCLCommonUtilities.assignDocRefReportToStudies(cclResult, (DocRefResult)docRefResults);
		// Combine the 2 lists, & remove multiple records of the SIUID <-> Report pairing:
		List<StudyUidWithReport> sIUIDReportPairs = combinedUniqueDiagRptSIUDReportPairs(diagRptSIUIDReportPairs, docRefSIUIDReportPairs);
		
	 	if (logger.isDebugEnabled() && sIUIDReportPairs.size()>0)
		{
	 		logger.debug("getUniqueDiagRptSIUIDPairs - combined, unique DiagRpt & DocRef Assigned SIUID - Report Pair(s):");
    		for (int k=0; k<sIUIDReportPairs.size(); k++)
    		{
    			logger.debug("#"+(k+1)+" -> "+sIUIDReportPairs.get(k).putToString());                			
    		}
		}
		return sIUIDReportPairs;
	}
	
	/**
	 *  Add DocRef results to diag report study list
	 * @param docRefResults
	 * @throws MethodException 
	 */
	public void addOtherResults(Object docRefResults) 
	throws MethodException
	{
    	if (docRefResults != null)	// have other results
    	{
        	List<FhirReport> diagRpt = getResult().getReportResultList();
        	StudySetResult diagRptStudySetResult = getResult().getStudySetResult();	        
	
    		Map<String, Series> docRefMap = ((DocRefResult)docRefResults).getMap();    	
        	Map<String, String> eventMap = ((DocRefResult)docRefResults).getEvents();    	
        	Map<String, String> reportMap = ((DocRefResult)docRefResults).getReports(); 
        	
        	// DR items exist && CCL thread listener is available
        	if (diagRpt != null && cclThread != null && cclThread.getListener() != null) 
    		{
        		@SuppressWarnings("unchecked")
    			List<CCLQResponse> cclResult = (List<CCLQResponse>) cclThread.getListener().getResult();
    			if (cclResult != null)
    			{
    				// Get a combined unique list of SIUID - report pairs assigning every 
    				//  diag report & docRef based on report title if available &/or CPT
    				// Note the purpose of this list is to associate DocRef report to the SIUID of any diag report
    				//   when found the usual updated DR results & STudySetResult are kept up to date
    				List<StudyUidWithReport> sIUIDReportPairs = getUniqueDiagRptSIUIDPairs(docRefResults, diagRpt, cclResult);
    				// The pair list is stored even when it is empty; processCCL then only logs a
    				// warning.
    				getResult().setSIUIDReportPairs(sIUIDReportPairs);
    				if (sIUIDReportPairs == null || sIUIDReportPairs.size() == 0)
    					logger.debug("addOtherResults - NO DocRef Reports to merge to DiagRpts based on CCL data. ");
    				else
    				{
            			logger.debug("addOtherResults - find DocRef DICOM report items to add ...");

            			int newReportNum = 0;
		            	// Iterate over all assigned SIUID & Report title & Report Event Id list items:
		            	for (int i = 0; i < sIUIDReportPairs.size(); i++) 	
		            	{
			            	String fhirEventId = sIUIDReportPairs.get(i).getREventId();
			                //check if diagReport result Id combined sIUID &/or Title SIUID - Report map contains reportItem
			               	if(docRefMap.containsKey(fhirEventId))	// there is a matching DocRef event to a SIUID Report Item found above
			               	{
			               		//  Eliminate possible duplicate copies of same docRef report - if docRef is also mapped to actual diag report
			               		// loop diag report items searching for same event id ...
			               		Boolean dup = false;
			                	//  May be diag report items exists to search, or 1st new docRef item Diag Report results:
			               		Study drStudy = null;
			                	if (diagRptStudySetResult == null || diagRptStudySetResult.getArtifactSize() <= 0)
			                		logger.debug("addOtherResults -   Empty DigRpts list!");
			                	else
			                	{
				               		Iterator<Study> diagRptStudies = diagRptStudySetResult.getArtifacts().iterator();
				               		while (diagRptStudies.hasNext() && dup==false)
			               			{
				               			drStudy = diagRptStudies.next();	
				               			// The duplicate test is substring containment on the group
				               			// IEN, which createDiagRptStudy sets to the event id. So
				               			// "98765" counts as a match for "876".
				               			if (drStudy.getGroupIen().contains(fhirEventId))	 dup = true;
			               			}
				               		if (dup)
				               		{
				               			logger.debug("addOtherResults -   DUPLICATE DocRefReport ("+fhirEventId+") for DICOM item IGNORED !");
				               			continue;
				               		}
			                	}
			               		logger.debug("addOtherResults -   Found DocRefReport ("+fhirEventId+") for DICOM item: "+sIUIDReportPairs.get(i).getSIUID());

			               		// Docref returns tied to CCL-derived SIUID:
			                	// Get the DocRef Series to IMAGE list iterator to grab image report of front (only?) Image of the Series:
			    	            Series docRefSeries = docRefMap.get(fhirEventId);
			                    Set<Image> docRefImages = docRefSeries.getImages();
			                    Iterator<Image> seriesImageIter = docRefImages.iterator();
			                    if (seriesImageIter == null)
			                    {
			                    	logger.error("addOtherResults - Docref Series image iterator is NULL!");
			                    }
			                    Image theDocRefImage = null;
			                    // Only the first image that the series' Set iterator returns is
			                    // used for the study's site, patient, description and date.
			                    if (seriesImageIter.hasNext())
			                    	theDocRefImage = seriesImageIter.next();
			                    else
			                    {
			                    	logger.error("addOtherResults - Docref Series has no image/report!");
			                    	throw new MethodException("addOtherResults - DocRef Series has no image/report attached! ");
			                    }

			                    // Get ancillary property items to transplant to new diag report
			                    String reportText = reportMap.get(fhirEventId);
			            	 	if (reportText==null)
			            	 	{
			            		 	logger.debug("addOtherResults -   DocRefReport Content is NULL, not set!");
			            	 	}
			   	            	String eventValue  = eventMap.get(fhirEventId);
			            	 	if (eventValue==null)
			            	 	{
			            		 	logger.debug("addOtherResults -   DocRefReport Event   is NULL, not set!");
			            	 	}

			                    // Create a Study template from the FHIR results; the SIUID is now correct from above:
	                            Study fhirStudy = null;

	       						try {
				                    // note creation COPIES selected image report data to newly created Diag Report Items
		       						fhirStudy = createDiagRptStudy(theDocRefImage, fhirEventId, reportText, eventValue, sIUIDReportPairs.get(i).getSIUID());
	       						} catch(URNPayloadBaseEncodingException upbee)
	       						{
	       							logger.error("addOtherResults - creating new DiagRpt Study error: "+upbee.getMessage());
	       						}

		                		// If createDiagRptStudy returned null, or failed with
		                		// URNPayloadBaseEncodingException, this pair is skipped.
		                		if (fhirStudy == null)
		                			continue;
		                		logger.debug("addOtherResults -  add DocRefReport series "+docRefMap.get(fhirEventId).getSeriesNumber() +" to DiagRpt Study "+fhirStudy.getStudyUrn().getStudyId());
		                		try {
		                			// new series added to new DR Study copies selected values from original docRef report series template
		                			addSeries(fhirStudy, 1, docRefSeries, "0"); // note attached DocRef report goes to 1st Series #1
		                		} catch (MethodException e) {
		                			logger.error("addOtherResults - add DocRef Series to new DiagRpt Study error: "+e.getMessage());
								}

		                		// When no study set exists yet, a new set and report list replace
		                		// those in the result. Later pairs then take the else branch, so
		                		// only the first new study gets a FhirReport entry.
		                		if (diagRptStudySetResult == null || diagRptStudySetResult.getArtifactSize() <= 0)
		                		{
		                			// Create new List of FHIR reports, eventId
			                		logger.debug("addOtherResults - creating new DiagRpt Study #"+(newReportNum+1)+" ("+fhirEventId+") ...");
		                            List<FhirReport> reportData = new ArrayList<FhirReport>();
		                        	List<Study> studyList = new ArrayList<Study>();
		                            FhirReport fhirReport = new FhirReport();
		                            fhirReport.setRContent(reportText);
		                            Long reportEventId = null;
		                            try {
		                            	// A non-numeric event id leaves the report event id null
		                            	// instead of ending the merge.
		                            	reportEventId = Long.valueOf(fhirEventId);
		                            } catch (NumberFormatException nfe) {
		                            	// non-numeric event id: leave the report event id unset
		                            }
		                        	fhirReport.setREventId(reportEventId);
		                        	// This replaces the content set a few lines above, so the
		                        	// stored report shows the fixed notice text. The fetched
		                        	// report text is kept on the Study instead.
		                        	fhirReport.setRContent(CERNER_REPORT_TEXT);
		                        	fhirReport.setRDiscipline("<unknown discipline>");
		                        	fhirReport.setRTitle(theDocRefImage.getDescription()); 
		                        	fhirReport.setRIssueDate(theDocRefImage.getCaptureDate());
		                        	reportData.add(fhirReport);
		                        	studyList.add(fhirStudy);
		    	    			    SortedSet<Study> sortedStudies = new TreeSet<Study>(studyList);
		    	    			    StudySetResult studies = StudySetResult.createFullResult(sortedStudies);
		                        	diagnosticReportResults.setStudySetResult(studies);
		                        	diagnosticReportResults.setReportResultList(reportData);
		                        	diagRptStudySetResult = studies;	// this can now be used to check for a duplicate add
		                		} 
		                		else
		                		{
			                		// add new DR Study to the FHIR DiagReports artifact (a sorted set)
		                			((SortedSet<Study>) diagRptStudySetResult.getArtifacts()).add(fhirStudy) ;
		                		}
		                		logger.debug("addOtherResults - added new DiagRpt Study +#"+ ++newReportNum +" ("+fhirEventId+") to DiagRpt study List");
			               	}
		                	// Stores the study set back after each pair, so the result always
		                	// holds the latest set, including one created in this loop.
		                	getResult().setStudySetResult(diagRptStudySetResult);
		            	}
    				}
    			}
    		} 
    	}
	}
	
	/**
	 *  Transplant diag report series to IMAGES...
	 * @param studyAttribute
	 * @throws MethodException 
	 */
	public void processCCL(Object studyAttribute)
	throws MethodException
	{
		StudySetResult studyAttributeResults = (StudySetResult)studyAttribute;
        StudySetResult studySetResult = getResult().getStudySetResult();
    	List<FhirReport> diagRpt = getResult().getReportResultList();
    	List<StudyUidWithReport> sIUIDReportPairs = getResult().getSIUIDReportPairs();
	
    	logger.debug("processCCL - FhirReport returned "+(studySetResult == null ? "0" : studySetResult.getArtifactSize())+" Radiology Study result(s). ");

    	if (studySetResult != null && diagRpt != null && cclThread != null && cclThread.getListener() != null) 
    	{
			if (sIUIDReportPairs == null || sIUIDReportPairs.size() == 0)
			{
				// An empty pair list means addOtherResults found nothing to link, so the study set
				// is left as it is.
				logger.warn("processCCL - NULL/EMPTY combined unique DiagRpt & DocRef SIUID - Report Pair(s) List RESTORED!");
    		}
			else
			{
				if (sIUIDReportPairs != null && sIUIDReportPairs.size()!=0)
                {
				 	if (logger.isDebugEnabled())
					{
				 		logger.debug("processCCL - combined, unique DiagRpt & DocRef Assigned SIUID - Report Pair(s):");
	            		for (int k=0; k<sIUIDReportPairs.size(); k++)
	            		{
	            			logger.debug("#"+(k+1)+" -> "+sIUIDReportPairs.get(k).putToString());                			
	            		}
					}
				 	// generates updated Study SET  result & list of modified IEN IDs:
	                List<String> diagRptList = 
	    			CCLCommonUtilities.transplantReportSeriesToImageStudies(studyAttributeResults, studySetResult, CernerURNPayloadType.DIAGNOSTIC_REPORT_STUDY, sIUIDReportPairs);
	                getResult().setIdList(diagRptList);
                } 
                else logger.debug("NO Reports to add to Radiology Study(ies) based on CCL data. ");
			}
    	}
	}
	
	/**
	 * Builds an empty Study for one document-reference event. Its id is the encoded diagnostic
	 * report payload of the event id, and its site, patient and dates come from the given image.
	 * Returns null when the URN cannot be formed, while payload encoding errors are passed to the
	 * caller.
	 */
	private Study createDiagRptStudy(Image theDocRefImage, String fhirEventId, String reportText, String eventValue, String siuid)
	throws URNPayloadBaseEncodingException
	{
		Study diagRptStudy = null;
		try 
		{
			CernerURNPayload payload = new CernerURNPayload(CernerURNPayloadType.DIAGNOSTIC_REPORT_STUDY, fhirEventId);
			String encodedStudyId = CernerURNPayloadFactory.encodePayload(payload);
			StudyURN urn = StudyURN.create(theDocRefImage.getSiteNumber(), encodedStudyId, theDocRefImage.getPatientId());
			diagRptStudy = Study.create(urn, StudyLoadLevel.FULL, StudyDeletedImageState.doesNotIncludeDeletedImages);
		} catch (URNFormatException uFX) {
        	logger.error("creatediagRptStudy - Error making Study URN for DiagRpt Study ", uFX);
        	return null;		
		}
		logger.debug("  creatediagRptStudy - New DiagRpt Study URN is "+(diagRptStudy.getStudyUrn()==null? "null!" : diagRptStudy.getStudyUrn())+"; studyId = "+(diagRptStudy.getStudyUrn().getStudyId()==null? "null!" : diagRptStudy.getStudyUrn().getStudyId()));

        // The group IEN holds the event id, which is the value the duplicate check in
        // addOtherResults searches for.
        diagRptStudy.setGroupIen(fhirEventId);
        diagRptStudy.setRadiologyReport(reportText);
        diagRptStudy.setConsolidatedSiteNumber(theDocRefImage.getSiteNumber());
        diagRptStudy.setPatientName(theDocRefImage.getPatientName());
        diagRptStudy.setDescription(theDocRefImage.getDescription());
        diagRptStudy.setSiteAbbr(theDocRefImage.getSiteAbbr());
        diagRptStudy.setProcedureDate(theDocRefImage.getCaptureDate());
        DocRefResult drResult = new DocRefResult();
        String title = "";
        // A description that begins with the document-reference image ID prefix is taken as a
        // generated id, not a title, so the note title stays empty.
        if(!theDocRefImage.getDescription().startsWith(drResult.getImageIDPrefix()))
        {
        	title = theDocRefImage.getDescription();
        }
        diagRptStudy.setNoteTitle(title);
        // addSeries counts the copied images
        diagRptStudy.setImageCount(0);
        diagRptStudy.setNumberOfDicomImages(0); 
        diagRptStudy.setStudyUid(siuid);
        diagRptStudy.setSensitive(false); 
        diagRptStudy.setEvent(eventValue);

        return diagRptStudy;
	}
	
	/**
	 * Adds one series to the study, holding copies of every image in the given series, and raises
	 * the study's image count by the number copied. The first image in the series' iteration order
	 * becomes the study's first image. An empty source series still adds an empty series and
	 * leaves the counts unchanged.
	 */
	private void addSeries( Study docRefStudy, Integer seriesNumber, Series series, String associatedNoteResulted) 
	throws MethodException
	{
		logger.debug("  addSeries - Create new DiagRpt Study Series: "+seriesNumber.toString()+" ...");
		Series newSeries = new Series();

		newSeries.setSeriesIen(seriesNumber.toString());
		newSeries.setSeriesNumber(seriesNumber.toString());
		newSeries.setSeriesUid("");
		
		List<Image> images = new ArrayList<Image>();
		int imageCount = 0;
		
		for(Image image : series.getImages())
		{
			Image newImage = copyImage(image, docRefStudy.getStudyUrn().getStudyId());
			// Replaces the "0" that copyImage sets with the value passed in by the caller.
			newImage.setAssociatedNoteResulted(associatedNoteResulted);
			images.add(newImage);
			imageCount++;
		}
		if (imageCount==0)
		{
        	logger.error("  addSeries - Series: "+seriesNumber.toString()+" has no Images to copy to Diag Report Series!");			
		}
		// Images are sorted by their natural ordering, and any that compare as equal are kept only
		// once in the series. The image count above still counts every copy.
		SortedSet<Image> sImages = new TreeSet<Image>(images);
		newSeries.addImages(sImages);
		docRefStudy.addSeries(newSeries);
		if (imageCount > 0)
		{				
	        docRefStudy.setImageCount(docRefStudy.getImageCount() + imageCount);
	        docRefStudy.setFirstImage(images.get(0));
		}
	}

	private Image copyImage(Image srcImage, String studyId) throws MethodException
    {
		logger.debug("  copyImage - Copy Series Image with StudyId: "+studyId);
		try
		{
			ImageURN srcUrn = srcImage.getImageUrn();
			
			// The copy keeps the source repository, image id and patient but takes the new study
			// id, so it belongs to the new study.
			ImageURN imageUrn = ImageURN.create(srcUrn.getRepositoryUniqueId(), srcUrn.getImageId(), studyId, srcUrn.getPatientId());
			imageUrn.setPatientIdentifierTypeIfNecessary(srcUrn.getPatientIdentifierType());
			Image image = Image.create(imageUrn);
			image.setImgType(srcImage.getImgType());
			// The copy clears the sensitive and annotation flags and is marked active and
			// viewable, whatever the source image's state was.
			image.setSensitive(false);
			image.setAssociatedNoteResulted("0");
			image.setImageHasAnnotations(false);
			image.setImageAnnotationStatus(0);
			image.setImageUid(srcImage.getImageUid());
			image.setImageNumber(srcImage.getImageNumber());
			image.setSiteAbbr(srcImage.getSiteAbbr());
			image.setImageStatus(ObjectStatus.ACTIVE);
			image.setImageViewStatus(ObjectStatus.VIEWABLE);
			return image;
		}
		catch(URNFormatException urnfX)
		{
			// URN building errors reach the caller as MethodException. addSeries passes them on,
			// and addOtherResults logs them.
			throw new MethodException(urnfX);
		}
    }
	

}
