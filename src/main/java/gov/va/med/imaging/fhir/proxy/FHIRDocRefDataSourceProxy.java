/*
 * Queries a FHIR server for DocumentReferences by event id, sending the ids in comma-separated
 * batches and merging each page's converted maps into one DocRefResult. It then combines that
 * result with ND-CCL responses and CAMM studies to build CCL studies. getPatientStudies is the
 * asynchronous entry point: it stores the ND-CCL thread it is given, runs the batched query, and
 * stores either the result or an error message before setting the completion flag that
 * isEventCompleted reports. processCCL must run afterwards, because it reads both the stored
 * result and the stored thread's listener result; it matches each ND-CCL response to CAMM studies
 * by siuid, builds one CCL study per group IEN, and finally drops single-image series whose image
 * already appeared in the same study. The FHIR and OAuth2 configurations are static, so the most
 * recently constructed instance sets them for every instance.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.ImageURN;
import gov.va.med.imaging.StudyURN;
import gov.va.med.imaging.artifactsource.ResolvedArtifactSource;
import gov.va.med.imaging.cm.CCLQResponse;
import gov.va.med.imaging.cm.async.CMAsyncThread;
import gov.va.med.imaging.cm.async.CMEventListenerInterface;
import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseEncodingException;
import gov.va.med.imaging.cm.payload.CernerURNPayload;
import gov.va.med.imaging.cm.payload.CernerURNPayloadFactory;
import gov.va.med.imaging.cm.payload.CernerURNPayloadType;
import gov.va.med.imaging.cm.rest.type.CammResult;
import gov.va.med.imaging.cm.rest.type.DocRefResult;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.datasource.AbstractVersionableDataSource;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.business.StudyFilter;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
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
 * A data source client proxy for the FHIR DocumentReference queries.
 * NOTE: FHIRDocRefDataSourceProxy extends AbstractVersionableDataSource and implements
 *       CMEventListenerInterface so it can be run as an asynchronous event.
 */
public class FHIRDocRefDataSourceProxy extends AbstractVersionableDataSource
    implements CMEventListenerInterface
{
	/**
	 * Public protocol name; the constructor passes the configured protocol to the superclass, not
	 * this constant.
	 */
	public final static String SUPPORTED_PROTOCOL = "fhir";

    private final static Logger logger = LogManager.getLogger(FHIRDocRefDataSourceProxy.class);
    /**
     * When the configured protocol equals this value, ignoring case, getFHIRConnectionPath builds
     * an https URL; any other value gives http.
     */
    private final static String SECURE_FHIR_VIRTUAL_PROTOCOL = "fhirs";   
    private final static String utf8="UTF-8";
    /**
     * Taken from the factory when the instance is created; the query's page count and final tally
     * are added to it as debug information.
     */
    private final TransactionContext transactionContext = TransactionContextFactory.get();
    private String transactionId = null;   
    /**
     * Set to false when getPatientStudies starts and to true when it ends, whether the query
     * succeeded or hit one of the caught exceptions; isEventCompleted returns it.
     */
    private boolean taskCompleted;
    /**
     * Reset to empty at the start of each getPatientStudies call, so a non-empty value means the
     * latest query failed.
     */
    private String errorMessage = "";
    /**
     * Filled from the REST client when a request throws ConnectionException, then appended to
     * errorMessage after a "|" separator.
     */
    private String debugErrorMessage = "";
    private String oauth2AccessToken;
    /**
     * Set from the ccl argument of getPatientStudies; processCCL reads its listener's result and
     * skips the merge when it is null.
     */
    private CMAsyncThread ndcclThread;
    /**
     * Null until setResult is called; processCCL and createCclStudy read it through getResult.
     */
    private DocRefResult dRefReportResults;
    /**
     * Static, so every constructor call overwrites the configuration that all instances use to
     * build URLs and set timeouts.
     */
    private static FHIRConfiguration fhirConfiguration;
    private static Oauth2Configuration oauth2Configuration;
    /**
     * The ids to query; the set's iteration order decides which ids share a batch.
     */
    private Set<Long> eventIds;
    /**
     * Maximum number of event ids per request; 250 ids, for example, become batches of 99, 99 and
     * 52.
     */
    private int batchSize = 99;
    
	/**
	 * 
	 * @param resolvedArtifactSource
	 * @param fhirConfiguration
	 * @param oauth2Configuration
	 * @param oauth2AccessToken
	 * @param eventIds             event ids of the DocumentReferences to query
	 */
	public FHIRDocRefDataSourceProxy(ResolvedArtifactSource resolvedArtifactSource,
			FHIRConfiguration fhirConfiguration, 
			Oauth2Configuration oauth2Configuration, 
			String oauth2AccessToken,
			Set<Long> eventIds
			) throws ConnectionException
	{
		// The superclass gets the configured protocol, and the protocol is registered in the
		// constructor, before any request URL is built.
		super(resolvedArtifactSource, fhirConfiguration.getFhirProtocol());
        this.oauth2AccessToken = oauth2AccessToken;
        // Captured once here and used only to tag log lines.
        this.transactionId = this.transactionContext.getTransactionId();
        FHIRDocRefDataSourceProxy.fhirConfiguration = fhirConfiguration;
        FHIRDocRefDataSourceProxy.oauth2Configuration = oauth2Configuration;
        FHIRProtocolRegistration.registerFhirProtocol(fhirConfiguration);
        this.eventIds = eventIds;
	}
	
    /**
     * Get the DocumentReferences for the configured event ids and store them as the result.
     * 
     * NOTE: implement CMEventListenerInterface<Object> methods for AsyncThread ndcclListener
     * 
     * @param personId
     * @param cernerSiteNumber
     * @param patientIdentifier
     * @param studyFilter
     * @param ccl                 the ND-CCL async thread
     */
    @Override
	public void getPatientStudies(
    			String personId, 
    			String cernerSiteNumber,
    			PatientIdentifier patientIdentifier,
    			StudyFilter studyFilter,
    			Object ccl
    			) 
    {
    	// A non-null argument that is not a CMAsyncThread throws ClassCastException here, before
    	// the flag and error message are reset.
    	this.ndcclThread = (CMAsyncThread) ccl;
    	// Clearing both before the query lets a poller see the task as running, with no error
    	// carried over from an earlier call.
    	this.taskCompleted = false;
    	this.errorMessage = "";
        try {
        	DocRefResult result = this.getPatientDocumentReferences(personId, cernerSiteNumber, patientIdentifier, studyFilter);
        	// The result is stored only on success; after a failure any result from an earlier
        	// call stays in place.
        	this.setResult(result);
        } catch (ConnectionException ce) {   
           	this.errorMessage = "DocumentReference - ConnectionException: "+ ce.getMessage();
           	// The client's debug text is added only for connection failures, because only that
           	// path records it.
           	if (!this.getDebugErrorMessage().isEmpty()) this.errorMessage += "|"+getDebugErrorMessage();
        } catch (MethodException e) {
        	this.errorMessage = "DocumentReference - MethodException: "+ e.getMessage();
        } catch (JSONException e) {
        	this.errorMessage = "DocumentReference - JSONException: "+ e.getMessage();
		} catch (URNFormatException | URNPayloadBaseEncodingException e) {
			this.errorMessage = "DocumentReference - URNFormatException: "+ e.getMessage();
		} 	
        // Reached after success and after each caught exception, so callers use getErrorMessage to
        // tell the two apart.
        this.taskCompleted = true;        
    }
    
    /**
     * Queries the DocumentReferences in batches of event ids.
     * 
     * @param cernerPersonId
     * @param cernerSiteNumber
     * @param patientIdentifier
     * @param filter
     * @return the merged DocumentReference results
     */
    private DocRefResult getPatientDocumentReferences(
    		String cernerPersonId, 
    		String cernerSiteNumber,
    		PatientIdentifier patientIdentifier, 
    		StudyFilter filter)
    		throws ConnectionException, MethodException, JSONException, URNFormatException, URNPayloadBaseEncodingException
    {
    	// Stays empty if there are no batches, so the final log then shows no time value.
    	String httpQueryMilliSecs = "";    	
        String patientId = patientIdentifier.getValue();
        logger.info("getPatientDocumentReferences for Transaction ["+this.transactionId+"], ICN ["+patientId+"].");
        
        Map<String, String> urlParameterKeyValues = new HashMap<String, String>();
        StringBuilder fhirDocRefPath = new StringBuilder(FHIRProxyAdapterRestUri.fhirDocumentReferencePath.length());
        fhirDocRefPath.append(FHIRProxyAdapterRestUri.fhirDocumentReferencePath);
        
        // Both timestamps are read back to back, so pageMillis and totalMillis start at about zero
        // before the first request.
        long timeInMillisFrom = System.currentTimeMillis();
        long timeInMillisTo = System.currentTimeMillis();
        long pageMillis = timeInMillisTo - timeInMillisFrom;
        long totalMillis = pageMillis;
        
        String responseString = null;
        // Starts empty and is returned as is when the id set is empty, because the loop then makes
        // no requests.
        DocRefResult result = new DocRefResult(); // create the initial list of valid DocumentReferences hashmap
        
        String finalLogText = "";
        int pageNumber = 0;

        if (logger.isDebugEnabled()) {
        	logger.debug("Number of unique events: " + this.eventIds.size());
        }
        
        // split the event ids into comma separated batches
        List<Long> eventList = new ArrayList<Long>(this.eventIds);
        List<String> batches  = new ArrayList<String>();
        // Each step takes ids i up to min(i + batchSize, size); the set size equals the list size
        // because the list is copied from the set.
        for (int i = 0; i < eventList.size(); i+=batchSize) {
        	List<Long> batch = eventList.subList(i, Math.min(i + batchSize, this.eventIds.size()));
        	StringBuilder sb = new StringBuilder();
        	for (Long value : batch) {
        		sb.append(value);
        		sb.append(",");
        	}
        	String csv = sb.toString();
        	// Removes the trailing comma. Every batch has at least one id, so the string is never
        	// empty at this point.
        	csv = csv.substring(0, csv.length()-1);
        	if (logger.isDebugEnabled()) {
        		logger.debug("Adding batch " + (batches.size() + 1) + " of " + batch.size() + " event ids");
        	}
        	batches.add(csv);
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("Processing " + batches.size() + " batches of document references");
        }

        FHIRRestGetClient fhirNextClient;
        for (String batch : batches) {
	        // The single placeholder entry is overwritten for each batch, so each URL carries only
	        // that batch's ids.
	        urlParameterKeyValues.put("{eventIds}", batch);
	        String url = this.getWebResourceUrl(fhirDocRefPath.toString(), urlParameterKeyValues);
	        // GET on the URL path
	        pageNumber++;
	        // A new client is made for each batch, using the constructor's access token and the
	        // configured connection and metadata timeouts.
	        fhirNextClient = new FHIRRestGetClient(url, 
	        		this.oauth2AccessToken, 
	        		MediaType.APPLICATION_JSON_TYPE, 
	        		FHIRDocRefDataSourceProxy.fhirConfiguration.getConnectionTimeoutMs(), 
	        		FHIRDocRefDataSourceProxy.fhirConfiguration.getMetaDataTimeoutMs());	        
	        logger.debug("DocRef Executing "+url);
	        timeInMillisFrom = System.currentTimeMillis();
	        try {
	        	responseString = fhirNextClient.executeRequest(String.class);
	        } catch (ConnectionException ce) {
	        	// The client's debug text is saved before the rethrow. The rethrow ends the whole
	        	// query, so pages already merged are not returned.
	        	this.debugErrorMessage = fhirNextClient.getDebugErrorMessage();
	        	throw new ConnectionException(ce);
	        }
	        timeInMillisTo = System.currentTimeMillis();	
	        // Each page's HTTP time is added to the running total, which is kept as a string for
	        // the final log line.
	        pageMillis = timeInMillisTo - timeInMillisFrom;
	    	totalMillis = totalMillis + pageMillis;
			httpQueryMilliSecs = Long.toString(totalMillis);
	
			// The converter receives the page number, site number and patient id along with the
			// raw JSON response.
			DocRefResult convResults = FHIRJsonConverter.ConvertDocumentReferences(responseString, pageNumber, cernerSiteNumber, patientId);
			// These sizes are used only for logging; -1 means the converted result or that map was
			// null.
			String msize = String.valueOf((
				(convResults!=null && convResults.getMap()!=null && convResults.getMap().entrySet()!=null) ? convResults.getMap().entrySet().size() : -1));
			String rsize = String.valueOf((
				(convResults!=null && convResults.getReports()!=null && convResults.getReports().entrySet()!=null) ? convResults.getReports().entrySet().size() : -1));
			String esize = String.valueOf((
				(convResults!=null && convResults.getEvents()!=null && convResults.getEvents().entrySet()!=null) ? convResults.getEvents().entrySet().size() : -1));
			logger.info("DocumentReference Page #"+pageNumber+" - valid map = "+msize+"; reports = "+rsize+"; events = "+esize+" - [http time: "+pageMillis+" ms]");        	 
			logger.debug("DocumentReference, Transaction ["+this.transactionId+"] returned " + responseString);
	        // A null conversion skips the merge for this page. Entries are merged by key, so a key
	        // seen on a later page overwrites the earlier value.
	        if (convResults!=null){
	        	 Iterator<Map.Entry<String,Series>> drIterator = convResults.getMap().entrySet().iterator();
	        	 Map.Entry<String,Series> entry = null;
	        	 while (drIterator.hasNext()) {
	        		 entry = drIterator.next();
	        		 result.getMap().put(entry.getKey(), entry.getValue());
	        	 }
	        	 Iterator<Map.Entry<String,String>> rIterator = convResults.getReports().entrySet().iterator();
	        	 Map.Entry<String,String> report = null;
	        	 while (rIterator.hasNext()) {
	        		 report = rIterator.next();
	        		 result.getReports().put(report.getKey(), report.getValue());
	        	 }
	        	 Iterator<Map.Entry<String,String>> eIterator = convResults.getEvents().entrySet().iterator();
	        	 Map.Entry<String,String> event = null;
	        	 while (eIterator.hasNext()) {
	        		 event = eIterator.next();
	        		 result.getEvents().put(event.getKey(), event.getValue());
	        	 }
	        	 // Overwritten on every non-null page, so the patient name comes from the last
	        	 // converted page, even when that name is null.
	        	 result.setPatientName(convResults.getPatientName());
	         }
		}
        // The result is never null here; the count is the number of merged DocumentReference
        // series entries.
        finalLogText = "Step 2d: DocumentReference valid count = "+ ((result==null) ? "null" : result.getMap().size());
        // add result to transaction debug log entry
        transactionContext.addDebugInformation(pageNumber + " pages; " + finalLogText);
        logger.info(finalLogText + " [time: " + httpQueryMilliSecs + " ms]");
        return result;
    }
    
    /**
     * Builds the CCL studies from the ND-CCL results, the CAMM studies and the DocumentReferences,
     * then removes duplicate single-image series.
     * 
     * @param cammResult
     */
	public void processCCL(Object cammResult) 
			throws MethodException
	{	
		// Everything below depends on getPatientStudies having stored a result; with no result the
		// method returns without changes.
		if (this.getResult()!=null) {
			Map<String,Series> docRefMap = this.getResult().getMap();
			Map<String,String> eventMap = this.getResult().getEvents();
			Map<String,String> reportMap = this.getResult().getReports();
			List<Study> cclStudies = this.getResult().getStudies();

			// The argument must be a CammResult; its siuid map supplies the CAMM studies matched
			// to each ND-CCL response.
			CammResult camm = (CammResult) cammResult;
			List<Study> cammStudies = camm.getStudies();
			Map<String, List<Study>> siuidMap = camm.getMap();
			
			// The merge runs only when there are DocumentReferences, a non-empty CAMM study list
			// and an ND-CCL thread with a listener; otherwise only the duplicate-series pass runs.
			if (docRefMap != null && !docRefMap.isEmpty() &&
				camm != null && cammStudies != null && !cammStudies.isEmpty() &&
				this.ndcclThread != null && this.ndcclThread.getListener() != null) {

			@SuppressWarnings("unchecked")
			List<CCLQResponse> ndcclResult = (List<CCLQResponse>) this.ndcclThread.getListener().getResult();
						
			if (ndcclResult!=null) {
				// fhirIdMap maps an event id to the CCL study that received that event's
				// DocumentReference series; cclMap maps a group IEN to the CCL study built for it.
				Map<String, Study> fhirIdMap = new HashMap<String, Study>();
				Map<String, Study> cclMap = new HashMap<String, Study>();
				// List of group IEN, in case of building multiple-series CCL study
				List<String> cammSeriesAdded = new ArrayList<String>();
				// list of study to remove from the consolidated CAMM studies list
				List<Study> cammStudyToRemove = new ArrayList<Study>();
				
				// Shared by all studies in this run, so series numbers keep rising across studies:
				// if the first study gets series 1 and 2, the next starts at 3.
				int seriesNumber = 0;
				
				for (CCLQResponse ccl : ndcclResult) {
					
					Long eventId = ccl.getEventId();	            	
	            	logger.debug("process(ND)CCL - eventId: "+eventId);                		
	            	String siuid = ccl.getSiUID();	            	
	            	// Reset for each response. It becomes "1" once a DocumentReference series is
	            	// added, so only CAMM series copied later in the same response's loop carry
	            	// "1".
	            	String associatedNoteResulted = "0";	            	
	            	Study cclStudy = null;
	            	// The event id as a string is the key into the DocumentReference, report and
	            	// event maps.
	            	String fhirEventId = eventId.toString();
	            	
					List<Study> cammStudiesFound = siuidMap.get(siuid);
					// A response whose siuid matches no CAMM study is skipped, and no CCL study is
					// built for it.
					if (cammStudiesFound==null){
						logger.info("process(ND)CCL -  cammStudies search - Report Image ID decoding failed for suid: "+ siuid);	
						// continue to next NDCCL response record
						continue;
					}	
					logger.debug("process(ND)CCL -  siuid: "+ siuid + " cnt:"+cammStudiesFound.size());	
					
					// multiple studies with same siuid, build CCL study
					for (Study cammStudyFound : cammStudiesFound) {
						// first build the CCL study and add to the result
						try {
							// A study is created for every matching CAMM study, even when one for
							// its group IEN already exists; in that case it is discarded and the
							// mapped study is used. A URN format error makes createCclStudy throw
							// a MethodException.
							cclStudy = this.createCclStudy(cammStudyFound);							
						} catch (URNPayloadBaseEncodingException e) {
							logger.error("Failed to process(ND)CCL - createCCLStudy.", e);
							throw new MethodException("Failed to process(ND)CCL - createCCLStudy", e);							
						}
						
						// build CCL study series from CAMM study
						if (!cammSeriesAdded.contains(cclStudy.getGroupIen())) {
							for (Series cammSeries : cammStudyFound.getSeries()) {

								logger.debug("process(ND)CCL -  add CAMM series "+cammSeries.getSeriesNumber() + " to CCL Study " + cclStudy.getStudyUrn().getStudyId());
								try {	
									// The number is used up even when addSeries fails, which
									// leaves a gap in the numbering.
									seriesNumber++;									
									this.addSeries(cclStudy, seriesNumber, cammSeries, associatedNoteResulted);
								} catch (MethodException e) {
									// A failed series copy is only logged, so the study is still
									// built from the remaining series.
									logger.error("process(ND)CCL - add CAMM Series error: " + e.getMessage());
								}
							}
							cammSeriesAdded.add(cclStudy.getGroupIen());
						}
						
						// handle the next CCL with groupIEN
						if (cclMap.get(cammStudyFound.getGroupIen()) == null) {
							logger.debug("process(ND)CCL -  createCCLStudy with groupIen: "+cammStudyFound.getGroupIen());
							
			            	logger.debug("process(ND)CCL -  DocRef exist? " + docRefMap.containsKey(fhirEventId));
			            	
			            	// Check if a DocumentReference was found for this Image, first set a report text if found
				            if (docRefMap.containsKey(fhirEventId)) {
				            	String reportText = reportMap.get(fhirEventId);
				            	if (reportText==null || reportText.isEmpty()){
				                	logger.debug("process(ND)CCL -   DocRefReport Content is NULL or empty");	                	
				                	// Fallback report text used when the DocumentReference has no
				                	// report content.
				                	reportText = "0^No Report for this Image";
				                }
				            	cclStudy.setRadiologyReport(reportText);
				            	String eventValue = eventMap.get(fhirEventId);
				            	if (eventValue==null) {
				                	logger.debug("process(ND)CCL -   DocRefReport Event   is NULL, not set!");	                				                	
				                }else {
				                	cclStudy.setEvent(eventValue);
				                }
				            	// If an associated DocRef was found, add the DocRef as a "series" to the CCL Study
				            	logger.debug("process(ND)CCL -  add DocRefReport series "+ docRefMap.get(fhirEventId).getSeriesNumber() + " to CCL Study " + cclStudy.getStudyUrn().getStudyId());
				            	try {	
				            		// HERE, series number is the new series number and set associatedNoteResulted to 0 - default
				            		seriesNumber++;
				            		// The DocumentReference is added as a further series of the
				            		// study, with its images flagged "0".
				            		this.addSeries(cclStudy, seriesNumber, docRefMap.get(fhirEventId),"0");									
								} catch (MethodException e) {
									logger.error("process(ND)CCL - add DocRef as Series error: " + e.getMessage());
								}

				            	associatedNoteResulted = "1";
				            }
				            
			               // make sure a radiology report text is always set
			               String radReport = cclStudy.getRadiologyReport();
			               // Makes sure the study has report text even when no DocumentReference
			               // matched this event id.
			               if (radReport==null || radReport.isEmpty()) {
			            	   cclStudy.setRadiologyReport("0^No Report for this Image");
			               }
														
				            // add this CCL study to results list
			            	cclStudies.add(cclStudy);			            	
			            	fhirIdMap.put(fhirEventId, cclStudy);
			            	cclMap.put(cclStudy.getGroupIen(), cclStudy);	            					
						} else {
							// get the CCL study from hashMap
							cclStudy = cclMap.get(cammStudyFound.getGroupIen());
							
							// In this branch a DocumentReference series for an event id is added
							// only if no study has been registered under that event id yet.
							Study studyWithReports = fhirIdMap.get(fhirEventId);
							// only need to look for a DocRef if it's not yet been found and added to study
							
							if (studyWithReports == null){
			            	// if the supplied eventId (reportId) is inside the docRefMap, add this series to the Study as a new series
				            if (docRefMap.containsKey(fhirEventId)) {
				            	// Report and event are filled only when they are still empty, so
				            	// the first response to supply them wins.
				            	if (cclStudy.getRadiologyReport()== null || cclStudy.getRadiologyReport().isEmpty()) {
				            		String reportText = reportMap.get(fhirEventId);
				            		if (reportText==null || reportText.isEmpty()){
				                    	logger.debug("process(ND)CCL -   DocRefReport Content is NULL or empty");
				                    	reportText = "0^No Report for this Image";
				                	}
				            		cclStudy.setRadiologyReport(reportText);
				                }
				            	
				            	if (cclStudy.getEvent()==null || cclStudy.getEvent().isEmpty()) {
				            		// set event if not set already  
						            String eventValue = eventMap.get(fhirEventId);
						            if (eventValue==null) {
						            	logger.debug("process(ND)CCL -   DocRefReport Event   is NULL, not set!");	                				                	
						            }else {
						            	cclStudy.setEvent(eventValue);
						            }
						            logger.debug("process(ND)CCL -  add DocRefReport series "+ docRefMap.get(fhirEventId).getSeriesNumber() + " to CCL Study " + cclStudy.getStudyUrn().getStudyId());
				            	}
				            	
				            	try {
				            		// HERE, the series number is a new series for this CCL Study
				            		seriesNumber++;				            		
				            		this.addSeries(cclStudy, seriesNumber, docRefMap.get(fhirEventId), "0");
									
								} catch (MethodException e) {
									logger.error("process(ND)CCL - add DocRef as Series error: " + e.getMessage());
								}    							
				            	// Registering the event id stops a later response for the same
				            	// event from adding its DocumentReference series again in this
				            	// branch.
				            	fhirIdMap.put(fhirEventId, cclStudy);
			            	}
						}
					}
						
						//add unique CAMM studies to the remove list
						if (!cammStudyToRemove.contains(cammStudyFound)) {
							cammStudyToRemove.add(cammStudyFound);
						}
						
					} // for cammStudyFound
				} // for ndcclResult

				// Matched CAMM studies are removed from the list returned by camm.getStudies()
				// only after all responses are processed.
				this.removeCammStudy(cammStudyToRemove, cammStudies);
				
			}
			}
		}
		// Guards the duplicate pass, which reads the stored result's studies.
		if (this.getResult() == null) {
			return;
		}
		// remove series holding one image that is already in another series
		for (Study s : this.getResult().getStudies()){
			// Insertion order is kept, so the surviving series stay in their original order.
			Set<Series> newSeries = new LinkedHashSet<Series>();
			Set<String> uniqueImageList = new HashSet<String>();
			for (Series ss : s.getSeries()){
				logger.debug("Inspecting series("+ss.getSeriesNumber()+") ");
				if (ss.getImageCount() == 1)
				{
					logger.debug("Found series("+ss.getSeriesNumber()+") with ONE image");
					boolean addseries = false;
					for (Image img : ss.getImages())
					{
						String imageUrn = img.getGlobalArtifactIdentifier().toString();
						if (!uniqueImageList.contains(imageUrn)){
							logger.debug("Found unique image " + imageUrn);
							uniqueImageList.add(imageUrn);
							addseries = true;
						}else
						{
							logger.debug("Removing Duplicate Image " + imageUrn);
						}
					}
					if (addseries)
					{
						logger.debug("Retaining series ("+ss.getSeriesNumber()+")");
						newSeries.add(ss);
					}
				}
				else
				{
					newSeries.add(ss);
				}
			}
			// The series set is replaced only when at least one series was dropped.
			if (newSeries.size() != s.getSeries().size())
			{
				s.setSeries(newSeries);
			}
		}
	}	
	// CAMM study to remove are subset of siuidMap, they are already considered in ndCCL
	private void removeCammStudy (List<Study> cammStudyToRemove, List<Study> cammStudies) {
		
		// Each study is removed by equals, taking out its first matching entry in the CAMM list.
		for (Study study : cammStudyToRemove) {
			cammStudies.remove(study);
			logger.debug("  removeCammStudy - "+study.getStudyUrn().getStudyId());
		}
	}
	
	// build and add CAMM series information to ndCCL study series
	private void addSeries(Study cclStudy, Integer seriesNumber, Series series, String associatedNoteResulted) 
			throws MethodException {
		
		// The running number serves as both the series IEN and the series number; the series UID
		// is left empty.
		logger.debug("  addSeries - Create new ND-CCL Study Series: "+seriesNumber.toString());	
		Series newSeries = new Series();
		newSeries.setSeriesIen(seriesNumber.toString());
		newSeries.setSeriesNumber(seriesNumber.toString());
		newSeries.setSeriesUid("");
		
		List<Image> images = new ArrayList<Image>();
		int imageSize = 0;
		
		for (Image image : series.getImages()) {
			// Each image is copied into the CCL study's id; the flag set next replaces the "0"
			// that copyImage sets.
			Image newImage = this.copyImage(image, cclStudy.getStudyUrn().getStudyId());
			// Associated Note Resulted flag, 1 to see report
			newImage.setAssociatedNoteResulted(associatedNoteResulted);
			
			images.add(newImage);
			imageSize++;
		}
		
		// The TreeSet orders images by their natural ordering, and images that compare equal are
		// kept only once.
		SortedSet<Image> sImages = new TreeSet<Image>(images);
		newSeries.addImages(sImages);

		cclStudy.addSeries(newSeries);
		
		// The image count grows by the number of copies made, matching the zero that
		// createCclStudy starts with.
		if (imageSize > 0) {
			cclStudy.setImageCount(cclStudy.getImageCount() + imageSize);
		}
		
		if (cclStudy.getFirstImage() == null) {
			// If the source series has no images and the study has no first image, images.get(0)
			// throws IndexOutOfBoundsException.
			cclStudy.setFirstImage(images.get(0));
		}
	}
	
	// construct new CCL Study with CAMM information
	private Study createCclStudy(Study cammStudy) throws URNPayloadBaseEncodingException, MethodException 
	{
		Study cclStudy = null;
		// The CAMM study's group IEN becomes the CCL study id. It is wrapped in a
		// DOCUMENT_REF_STUDY payload and encoded before being put into the study URN.
		String cclStudyId = cammStudy.getGroupIen();
		
		try {		
			CernerURNPayload payload = new CernerURNPayload(CernerURNPayloadType.DOCUMENT_REF_STUDY, cclStudyId);
			
			String encodedStudyId = CernerURNPayloadFactory.encodePayload(payload);
			
	    	StudyURN urn = StudyURN.create(cammStudy.getSiteNumber(), encodedStudyId, cammStudy.getPatientId());
	    	cclStudy = Study.create(urn, StudyLoadLevel.FULL, StudyDeletedImageState.doesNotIncludeDeletedImages);			
		} catch (URNFormatException uFX) {
			// A URN format error is rethrown as MethodException; a payload encoding error
			// propagates unchanged to processCCL.
			logger.error("createCclStudy - Error making Study URN for ND-CCL Studies ",uFX);
			throw new MethodException("createCclStudy - Error making Study URN for ND-CCL Studies", uFX);
		}
		logger.debug("  createCclStudy - New ND-CCL Study URN is "+ (cclStudy.getStudyUrn()==null ? "null!" : cclStudy.getStudyUrn()));
		
		cclStudy.setGroupIen(cammStudy.getGroupIen());
		cclStudy.setContextId(cclStudy.getStudyUrn().toString());

		cclStudy.setConsolidatedSiteNumber(cammStudy.getSiteNumber());
		// Needs a stored result; processCCL only calls this method after checking that one exists.
		cclStudy.setPatientName(this.getResult().getPatientName());	

		cclStudy.setDescription(cammStudy.getDescription());
		cclStudy.setSpecialty(cammStudy.getSpecialty());
		cclStudy.setSiteAbbr(cammStudy.getSiteAbbr());
		cclStudy.setSiteName(cammStudy.getSiteName());
		cclStudy.setProcedureDate(cammStudy.getProcedureDate());
		cclStudy.setDocumentDate(cammStudy.getDocumentDate());
		cclStudy.setCaptureDate(cammStudy.getCaptureDate());
		cclStudy.setNoteTitle(cammStudy.getNoteTitle());
		// addSeries counts the copied images
		cclStudy.setImageCount(0);
		cclStudy.setNumberOfDicomImages(cammStudy.getNumberOfDicomImages());
		cclStudy.setStudyUid(cammStudy.getStudyUid());
		// Copied from the CAMM study; addSeries sets a first image only when this is null.
		cclStudy.setFirstImage(cammStudy.getFirstImage());
		cclStudy.setSensitive(false);
		cclStudy.setImagePackage(cammStudy.getImagePackage());
		cclStudy.setImageType(cammStudy.getImageType());
		cclStudy.setStudyClass(cammStudy.getStudyClass());
		cclStudy.setOrigin(cammStudy.getOrigin());
		cclStudy.setCptCode(cammStudy.getCptCode());
		// event information
		cclStudy.setEvent(cammStudy.getEvent());
		
		cclStudy.setStudyStatus(cammStudy.getStudyStatus());
		cclStudy.setStudyViewStatus(cammStudy.getStudyViewStatus());
		
		return cclStudy;
	}
	
    /**
	 * Copy an Image from a CAMM study to a ND-CCL study.
	 * @param srcImage the image to copy
	 * @param studyId the ND-CCL study id
	 * @return Image object
	 * @throws MethodException 
	 */
	private Image copyImage(Image srcImage, String studyId) 
			throws MethodException
	{
		logger.debug("  copyImage - Copy Series Image with StudyId: " + studyId);
		try {
			ImageURN srcUrn = srcImage.getImageUrn();

			// The new URN keeps the source repository, image id and patient id but uses the CCL
			// study id, so the copy belongs to the new study.
			ImageURN imageUrn = ImageURN.create(srcUrn.getRepositoryUniqueId(),
					srcUrn.getImageId(),
					studyId,
					srcUrn.getPatientId());
			
			// Carries the source URN's patient identifier type over to the new URN.
			imageUrn.setPatientIdentifierTypeIfNecessary(srcUrn.getPatientIdentifierType());

			Image image = Image.create(imageUrn);
			image.setImgType(srcImage.getImgType());
			// The copy is always non-sensitive, without annotations, and active and viewable,
			// whatever the source image's values.
			image.setSensitive(false);
			image.setAssociatedNoteResulted("0");
			image.setImageHasAnnotations(false);
			image.setImageAnnotationStatus(0);		
			image.setImageUid(srcImage.getImageUid());		
			image.setImageNumber(srcImage.getImageNumber());
			image.setDescription(srcImage.getDescription());	
			image.setPatientName(srcImage.getPatientName());
			image.setProcedure(srcImage.getProcedure());		
			image.setProcedureDate(srcImage.getProcedureDate());
			image.setSiteAbbr(srcImage.getSiteAbbr());
			image.setImageStatus(ObjectStatus.ACTIVE);	
			image.setImageViewStatus(ObjectStatus.VIEWABLE);
			return image;
		} catch (URNFormatException urnfX) {
			// A URN format error is wrapped in MethodException, which addSeries propagates to
			// processCCL.
			throw new MethodException(urnfX);
		}
	}

    protected String encodeString(String value) throws MethodException
	{
		try {
			// Encodes with UTF-8 in HTML form encoding, so a space becomes "+".
			return URLEncoder.encode(value, utf8);
		} catch (UnsupportedEncodingException ueX) {
			throw new MethodException(ueX);
		}
	}
    
	//*********************************************************************************
	//  Override DataSource abstract methods
	//*********************************************************************************
        
    public Boolean isEventCompleted(){
    	// Polled by the asynchronous caller to know when getPatientStudies has finished.
    	return this.taskCompleted;
    }
    
    public String getErrorMessage(){
    	return this.errorMessage;
    }
    
    public String getDebugErrorMessage(){
    	return this.debugErrorMessage;
    }

    @Override
    public DocRefResult getResult()
    {
        // Null until getPatientStudies stores a successful query result.
        return this.dRefReportResults;
    }

    @Override
    public void setResult(Object result) 
    {
    	// Any object that is not a DocRefResult throws ClassCastException.
    	this.dRefReportResults = (DocRefResult) result;
    }
    
    // Not used
	@Override
	public void addOtherResults(Object studyResults) throws MethodException
	{
	}
	
	private String getWebResourceUrl(String methodUri, Map<String, String> urlParameterKeyValues) 
	         					throws ConnectionException
	{
		// Joins the connection path, the configured FHIR path and the method path with
		// placeholders filled, separated by "/".
		StringBuilder url = new StringBuilder();		
		url.append(this.getFHIRConnectionPath());		
		url.append("/");
		url.append(FHIRDocRefDataSourceProxy.fhirConfiguration.getFhirPath());
		url.append("/");
		url.append(RestProxyCommon.replaceMethodUriWithValues(methodUri, urlParameterKeyValues));																
		return url.toString();
	}
	
	private String getFHIRConnectionPath()
	{
		int fhirPort = Integer.parseInt(FHIRDocRefDataSourceProxy.fhirConfiguration.getFhirPort());
		String fhirConnectionUrl = 
			(FHIRDocRefDataSourceProxy.SECURE_FHIR_VIRTUAL_PROTOCOL.equalsIgnoreCase(FHIRDocRefDataSourceProxy.fhirConfiguration.getFhirProtocol()) ? "https" : "http")
			+ "://" + FHIRDocRefDataSourceProxy.fhirConfiguration.getFhirHost()
			+ ( fhirPort > 0 ? (":" + FHIRDocRefDataSourceProxy.fhirConfiguration.getFhirPort()) : "" );
			logger.debug(fhirConnectionUrl);
		return fhirConnectionUrl;
	}

	private String getQueryDate(Date queryDate)
	{		
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
		// uses the default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(queryDate);
	}

	private Date addDays(Date date, int days)
	{
	     // Calendar arithmetic rolls across month and year ends, and a negative count moves back
	     // in time.
	     Calendar cal = Calendar.getInstance();
	     cal.setTime(date);
	     cal.add(Calendar.DATE, days); 
	     return cal.getTime();
	}
    //*********************************************************************************
}
