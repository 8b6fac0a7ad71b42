/*
 * Converts FHIR JSON bundles from a Cerner service into VIX business objects. DocumentReference
 * pages become Series with Images, DiagnosticReport pages become Studies plus FhirReport
 * summaries, Encounter bundles become an encounter/person id pair or a location map, Person
 * bundles become a PersonResult, and Binary resources become a byte stream. Each public converter
 * parses the response with org.json, walks the bundle's entry[] array and reads fields through
 * getJsonString and getJsonLong, which turn a missing key into an empty string or zero. Document
 * and report attachments take the same path: the id after '/Binary/' in the url is wrapped in a
 * Cerner URN payload, and the content type picks a VistaImageType. Paging is left to the caller,
 * which uses getNextDocRefUrl or the nextPageURL of a DiagReportPageResult to find the next page.
 */
package gov.va.med.imaging.fhir.translator;

import com.sun.jersey.core.util.Base64;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseEncodingException;
import gov.va.med.imaging.cm.payload.CernerURNPayload;
import gov.va.med.imaging.cm.payload.CernerURNPayloadFactory;
import gov.va.med.imaging.cm.payload.CernerURNPayloadType;
import gov.va.med.imaging.cm.rest.type.DiagReportPageResult;
import gov.va.med.imaging.cm.rest.type.DocRefResult;
import gov.va.med.imaging.cm.rest.type.EncounterResult;
import gov.va.med.imaging.cm.rest.type.FhirReport;
import gov.va.med.imaging.cm.rest.type.PersonResult;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.dicom.common.utils.DicomUidGenerator;
import gov.va.med.imaging.dicom.common.utils.DicomUidType;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.Patient;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.enums.ObjectOrigin;
import gov.va.med.imaging.exchange.enums.ObjectStatus;
import gov.va.med.imaging.exchange.enums.StudyDeletedImageState;
import gov.va.med.imaging.exchange.enums.StudyLoadLevel;
import gov.va.med.imaging.exchange.enums.VistaImageType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the logger is the only field, so each converter builds a fresh
 * result object per call and keeps nothing between calls.
 */
public class FHIRJsonConverter
{
	/**
	 * Shared by every converter for debug tracing of entry counts, skipped items and created
	 * objects.
	 */
	private static Logger logger = LogManager.getLogger(FHIRJsonConverter.class);

	// derives VistaImageType from Document.content.attachment.contentType
	private static VistaImageType MediaTypeToImageType(String mediaType) {
		VistaImageType vistaImageType = VistaImageType.UNKNOWN_IMAGING_TYPE;
		// Matching is exact after lowercasing, so 'IMAGE/JPEG' maps to JPEG. A type with
		// parameters such as 'application/pdf; charset=x', the 'UNSUPPORTED' placeholder or an
		// empty string falls to the default UNKNOWN_IMAGING_TYPE. Callers pass strings from
		// getJsonString, which yields "" rather than null for a missing key.
		String mt = mediaType.toLowerCase();
		switch (mt) {
			case ("application/pdf"): vistaImageType = VistaImageType.PDF; break; 
			case ("application/dicom"): vistaImageType = VistaImageType.DICOM; break;
			// The doc, rtf and docx cases fall through to the same WORD_DOCUMENT assignment.
			case ("application/doc"): 
			case ("application/rtf"): 
			case ("application/docx"): vistaImageType = VistaImageType.WORD_DOCUMENT; break;
			case ("image/jpeg"): vistaImageType = VistaImageType.JPEG; break;
			case ("image/tiff"): vistaImageType = VistaImageType.TIFF; break;
			case ("text/html"): vistaImageType = VistaImageType.HTML; break;
			case ("text/xml"): vistaImageType = VistaImageType.ASCII_TEXT; break;
			case ("application/xml"): vistaImageType = VistaImageType.ASCII_TEXT; break;
			default: vistaImageType = VistaImageType.UNKNOWN_IMAGING_TYPE; break;
		}
		// Goes to standard output on every call, in addition to the callers' logger output.
		System.out.println("Document media type '" + mt + "', turned to VistaImageType '" + vistaImageType + "'");
		return vistaImageType;
	}

	/* FHIR DocumentReference -> Vix Series
	 * ------------------------------------
	 * Each entry.resource with an id becomes one Series (id = DocumentReference id).
	 * Used fields: subject.display (patient name), context.period.end (document date),
	 * type.text (title), content[].attachment (contentType, url, title, creation).
	 * Each content[].attachment with a url (and not HTML/XML) becomes one Image of the Series.
	 */      	
	public static DocRefResult ConvertDocumentReferences(String jsonResponse, int pageNumber, 
			String cernerSiteNumber, String icn) throws JSONException, URNFormatException, MethodException, ConnectionException, URNPayloadBaseEncodingException
	{
		logger.debug("Convert Document Reference JSON response to Map<SeriesUID, Series>...");
		DocRefResult result = new DocRefResult();

		// Null or empty input returns null, while a '[]' response or a bundle without entry[]
		// returns an empty DocRefResult, so callers can tell 'no response' from 'no documents'.
		if( jsonResponse == null ) {
			logger.debug("... Null DocRef json response passed!");
			return null;
		}
		if( jsonResponse.isEmpty() ) {
			logger.debug("... Empty DocRef json response passed!");
			return null;
		}
		if( jsonResponse.startsWith("[]") ) {
			logger.debug("... 0 items in DocRef json response");
			return result;			//empty resultsMap
		}
		// Text that is not a JSON object makes the constructor throw JSONException, which
		// propagates out of this method.
		JSONObject obj = new JSONObject(jsonResponse);
		if( !obj.has("entry") ) {
			logger.debug("... no entry in DocRef json response");
			return result;			//empty resultsMap
		}
		// The page number is used only to label the log line below.
		JSONArray objEntries = obj.getJSONArray("entry");
		logger.debug("DocumentReference Page#" + pageNumber + " - received entries: " + objEntries.length());

		// The same ICN-based identifier is attached to every image built from this page.
		PatientIdentifier patientIdentifier = PatientIdentifier.icnPatientIdentifier(icn);
		int cn = 1;
		for( int i=0; i < objEntries.length(); i++ ) {
			JSONObject objEntry = objEntries.getJSONObject(i);
			// Each entry must carry a resource object; getJSONObject throws JSONException when it
			// is absent, which aborts the whole page.
			JSONObject objResource = objEntry.getJSONObject("resource");
			String seriesId = getJsonString(objResource, "id");
			// An entry without an id yields "" from getJsonString and is skipped without a log
			// line.
			if( !seriesId.isEmpty() ) {		// seriesId is required
				String status = getJsonString(objResource, "docStatus"); 				//"docStatus": "final"
				// type and subject are required here, because getJSONObject throws if they are
				// absent; context is optional and checked with has().
				JSONObject objResourceType = objResource.getJSONObject("type");
				JSONObject objResourceSubject = objResource.getJSONObject("subject");
				// The result holds one patient name that each entry overwrites. It is set before
				// the content loop, so this entry's images copy its own subject.display.
				result.setPatientName( getJsonString(objResourceSubject, "display") );

				JSONObject objResourceContext = null;
				JSONObject objResourceContextPeriod = null;
				if( objResource.has("context") ) {
					objResourceContext = objResource.getJSONObject("context");
					if( objResourceContext.has("period") )
						objResourceContextPeriod = objResourceContext.getJSONObject("period");
				}
				String effectiveDateTime = "";
				Date captureDate = null;
				// When context.period is absent, the date text stays "" and captureDate stays
				// null. An 'end' missing inside period gives "", which UTCStringToDate cannot
				// parse and turns into null.
				if( objResourceContextPeriod != null )
				{
					effectiveDateTime = getJsonString(objResourceContextPeriod, "end"); 	//"end": "2014-04-30T20:01:35Z"
					captureDate = UTCStringToDate(effectiveDateTime);
				}

				// type.coding entries are ignored; only type.text is read as the document title
				String docTitle = null;
				if (objResourceType.has("text")) {
					docTitle = getJsonString(objResourceType, "text");		// boolean 'has' is only used as a quick test for existence
					if (docTitle.isEmpty()) {
						logger.debug("DocRef - EMPTY type.text field (for Title) at id=" + seriesId);
					}
				} else {
					logger.debug("DocRef - MISSING type.text field (for Title) at id=" + seriesId);
					docTitle = getJsonString(objResource, "resourceType") + " "+ seriesId;
				}

				logger.debug("Creating DocRef Series ID=" + seriesId);
				Series series = new Series();
				// The DocumentReference id serves as both series number and series UID, and later
				// as the key in all three result maps.
				series.setSeriesNumber(seriesId);
				series.setSeriesUid(seriesId);
				
				// Each content[].attachment is expected to be a distinct URL and becomes one Series image
				JSONArray objResourceContents = objResource.getJSONArray("content");
				Image firstImage = null;
				int imageCount = 0;
				List<String> noteTitle = new ArrayList<String>();

				// Holds the title of the most recently kept attachment. After the loop it feeds
				// the summary text, and it stays "" if no attachment was kept.
				String title = "";
				String contentType;
				// Each content entry must have an attachment object, or getJSONObject throws and
				// the page fails.
				for( int j=0; j < objResourceContents.length(); j++ ) {
					JSONObject objResourceContent = objResourceContents.getJSONObject(j);
					JSONObject objResourceContentAttachment = objResourceContent.getJSONObject("attachment");

					// Only include attachments that have a URL
                    if( !objResourceContentAttachment.has("url") ) {
                   	   logger.debug("  NO URL for DocRef Study#" + (i + 1) + " attachement[" + (j + 1) + "] -- item IGNORED! ");
                       continue;
                    }
                    // A missing contentType becomes 'UNSUPPORTED', which passes the html/xml
                    // filter and maps to UNKNOWN_IMAGING_TYPE.
                    if( objResourceContentAttachment.has("contentType") ) {
                    	contentType = getJsonString(objResourceContentAttachment, "contentType");
                    } else {
                    	contentType = "UNSUPPORTED";
                    }

                    // Ignore HTML and XML attachments (all others are acceptable)
                    if( contentType.contains("html") || contentType.contains("xml") ) {
                    	// The filter is a case-sensitive substring test, so any type containing
                    	// 'html' or 'xml', such as 'application/xhtml+xml', is dropped.
                    	logger.debug("  URL for DocRef HTML attachment (" + contentType + ") is Dropped! ");
                    	continue;  // SKIP
                    }

					String url = getJsonString(objResourceContentAttachment, "url");
					// The url must contain '/Binary/'. The segment after it becomes the raw image
					// id, e.g. '.../Binary/XR-123' gives 'XR-123'.
					String imageId = getImageIdBasedOnUrl(url);
					// The raw id is wrapped in a DOCUMENT_REF_IMAGE payload and encoded. The
					// encoded form is passed for both identifier arguments of Image.create, while
					// the raw id is kept as the image number.
					CernerURNPayload cernerURNPayload = new CernerURNPayload(CernerURNPayloadType.DOCUMENT_REF_IMAGE, imageId);
					String encodedImageId = CernerURNPayloadFactory.encodePayload(cernerURNPayload);
					Image image = Image.create(cernerSiteNumber, encodedImageId, encodedImageId,
							patientIdentifier, null);
					image.setPatientName(result.getPatientName());  			// ...so all images will have same patient name
					if( objResourceContentAttachment.has("title") ) {
						title = getJsonString(objResourceContentAttachment, "title");
						if (title.isEmpty()) 	//not null but empty
							logger.debug("DocRef - EMPTY attachment.title field (for Title) at id=" + seriesId);
					} else {
						logger.debug("DocRef - MISSING attachment.title field (for Title) at id=" + seriesId);	
						// Without an attachment title, the description becomes the result's
						// image-id prefix followed by the raw image id.
						title = result.getImageIDPrefix() + imageId;
					}
					image.setDescription(title);
					noteTitle.add(title);
					
					image.setImageNumber(imageId);
					image.setSiteAbbr(cernerSiteNumber);				// Cerner site
					VistaImageType vistaImageType = MediaTypeToImageType(contentType);
					// The type code comes from the content type, e.g. 'application/pdf' gives PDF
					// and 'image/tiff' gives TIFF.
					image.setImgType(vistaImageType.getImageType());  

					// The attachment's own creation time takes precedence over the
					// DocumentReference context.period.end, which may itself be null.
					if( objResourceContentAttachment.has("creation") )
						image.setCaptureDate( UTCStringToDate(getJsonString(objResourceContentAttachment, "creation")) );
					else
						image.setCaptureDate( captureDate );						// use DocRef context.period.end
					image.setAssociatedNoteResulted( "0" );			// Type (0 or 1) indicating whether or not this Image is associated with a TIU note.
					image.setImageUid("");							// UID of this image
					image.setImageStatus(ObjectStatus.ACTIVE);		// Status (Active/Inactive etc)
					image.setImageViewStatus(ObjectStatus.VIEWABLE);	// Viewable? (Viewable/NotViewable)
					image.setImageHasAnnotations( false );			// Does this Image have any annotations?
					image.setSensitive(false);
					
					logger.debug("DocRef - series: " + seriesId + " image: " +  imageId);
					// imageCount counts only attachments that survived the url and html/xml
					// checks; it decides below whether the series is kept.
					series.addImage(image);
					imageCount++;

					if( firstImage == null ) {
						firstImage = image;
					}
				}	// end-for-entry.content[j] items

				// Built once per entry after the content loop. Its title line uses the last kept
				// attachment's title, and its date line shows the raw period.end text, which is
				// empty when absent.
				String drTitle = "Patient Name   : " + result.getPatientName()					 + System.lineSeparator() 
						+ "Document Title : " + title  + System.lineSeparator()				// title of the last attached image
						+ "Document Date  : " + effectiveDateTime + System.lineSeparator() 
						+ "Document Status: " + status + System.lineSeparator() 
						+ "Report         : Open image viewer to display associated report.  Report will show as a PDF document.";  

				// An entry whose attachments were all skipped leaves nothing in the result.
				// Otherwise the series, its event 'Report/<id>' and its summary are stored under
				// the same key, the DocumentReference id.
				if( imageCount > 0 ) {
					result.getMap().put(series.getSeriesUid(), series);
					result.getEvents().put(series.getSeriesUid(), "Report/" + seriesId);
					result.getReports().put(series.getSeriesUid(), drTitle);
				}
			}
		}
		return result;
	}	

	/**
	 * The pattern is chosen by string length. Twenty characters (seconds and a trailing Z) uses
	 * the plain pattern. Twenty-four characters adds three millisecond digits before the Z.
	 * Twenty-nine characters (milliseconds plus a '+hh:mm' offset) ends in pattern X. Any other
	 * length, including the empty string, uses the millisecond-Z pattern and usually fails to
	 * parse.
	 */
	private static Date UTCStringToDate(String procedureDateUTC) {
		String format = "";
		switch (procedureDateUTC.length()) {
			case (20): format = "yyyy-MM-dd'T'HH:mm:ss'Z'"; break;
			case (24):
			case (30): format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; break;
			case (29): format = "yyyy-MM-dd'T'HH:mm:ss.SSSX"; break;
			default: format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; break;
		}
		DateFormat utcFormat = new SimpleDateFormat(format);
		// UTC matters for the patterns with a quoted 'Z', since a quoted letter carries no zone
		// and the time would otherwise be read in the JVM default zone.
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A parse failure is logged and returned as null rather than thrown, so every caller must
		// allow for a null date.
		try {
			logger.debug("Parsed date for " + procedureDateUTC + " is " + utcFormat.parse(procedureDateUTC));
			return utcFormat.parse(procedureDateUTC);
		} catch (ParseException e) {
			logger.warn("Unable to parse " + procedureDateUTC);
			return null;
		}
	}

	// The image id is the part of the attachment url following "/Binary/"
	private  static String getImageIdBasedOnUrl(String url) {
		// '/Binary/' holds no regex metacharacters, so split matches it literally. A url without
		// it gives a one-element array, and index 1 then throws ArrayIndexOutOfBoundsException.
		String[] urlParse = url.split("/Binary/");
		return urlParse[1];
	}

	/** 
	 * 
	 * @param jsonResponse entire page of response to parse for next url 
	 * @return next url or null
	 * @throws JSONException 
	 */	
	public static String getNextDocRefUrl(String jsonResponse) throws JSONException {
		logger.debug("Get Next DocRef URL from JSON response...");
		// Delegates unchanged to getNextPageUrl, the same lookup ConvertDiagnosticReports uses to
		// fill nextPageURL.
		return getNextPageUrl(jsonResponse);
	}

	/** if there is a next URL link based on the response, returns the next url
	 * 
	 * @param jsonResponse entire page of response to parse for next url 
	 * @return next url or null
	 * @throws JSONException 
	 */	
	private static String getNextPageUrl(String jsonResponse)
			throws JSONException {
		
		// "link" can hold multiple links (e.g. "self" and "next"); the url of the "next" relation is returned
		JSONObject obj = new JSONObject(jsonResponse);
		// The first link whose relation is 'next' wins. No link array, or no 'next' relation,
		// returns null.
		if( obj.has("link") ) {
			JSONArray objLinks = obj.getJSONArray("link");
			for(int i=0; i < objLinks.length(); i++ ) {
				JSONObject objLink = objLinks.getJSONObject(i);
				// A link object without 'relation' makes getString throw JSONException.
				if( objLink.getString("relation").equals("next") ) {
					return objLink.getString("url");
				}
			}
		}
		return null;
	}

	/**
	 * Returns the decoded bytes of a Binary resource as an in-memory stream; every other response
	 * ends in ConnectionException. An OperationOutcome with details in its first issue supplies
	 * details.text as the message. Anything else, including an OperationOutcome without issue
	 * details, uses the whole JSON text as the message.
	 */
	public static InputStream ConvertBinaryObject(String jsonResponse) throws JSONException, ConnectionException {

		JSONObject obj = new JSONObject(jsonResponse);

		if( obj.has("resourceType") ) {
			if( obj.getString("resourceType").equals("Binary") ) {
				String data = obj.getString("data");		//.data: Base64 encoded, so we'll need to decode it here
				// The Base64 text of the data field is decoded at once, so the whole document is
				// held in memory as a byte array.
				byte[] byteArray = Base64.decode(data.getBytes());
				return new ByteArrayInputStream(byteArray);

			} else if( obj.getString("resourceType").equals("OperationOutcome") ) {
				if( obj.has("issue") ) {
					// An empty issue array makes getJSONObject(0) throw JSONException instead of
					// ConnectionException.
					JSONArray objIssues = obj.getJSONArray("issue");
					JSONObject objIssue = objIssues.getJSONObject(0);		// only the first issue is used
					if( objIssue.has("details") ) {
						JSONObject objIssueDetails = objIssue.getJSONObject("details");
						String errMsg = objIssueDetails.getString("text");
						throw new ConnectionException(errMsg);
					}
				}
			}
		}
		// Reached for any resourceType other than Binary, for a missing resourceType, and for an
		// OperationOutcome whose first issue has no details.
		throw new ConnectionException(jsonResponse);
	}

	/* returns DiagReportPageResult containing:
	 * -- resultPage (List<FhirReport>): one FhirReport per final DiagnosticReport that has at least one image
	 * -- studyList (List<Study>): one Study per such DiagnosticReport, holding one Series with an Image
	 *    per presentedForm[] entry that has a url (HTML and XML entries are dropped)
	 * -- nextPageURL, when the response links to a next page
	 */
	public static DiagReportPageResult ConvertDiagnosticReports(String jsonResponse, int pageNumber, String cernerSiteNumber, String icn) throws JSONException, URNFormatException, MethodException, ConnectionException, URNPayloadBaseEncodingException {

		DiagReportPageResult pageResult = new DiagReportPageResult();
		logger.debug("Convert Page " + pageNumber + " Dignostic Reports JSON response to to Study/Image(s) list...");
		// These are the lists owned by pageResult. Adding to them fills the result directly, and
		// the setters at the end store the same lists again.
		List<FhirReport> diagReports = pageResult.getResultPage();
		List<Study>    drPageStudyList  = pageResult.getStudyList();	// images: 1 study has many images.
		
		// Same input contract as ConvertDocumentReferences: null or empty input yields null, and
		// '[]' or no entry[] yields an empty page. These early returns skip the next-link lookup,
		// so such a page has no nextPageURL.
		if( jsonResponse == null ) {
			logger.debug("... Null DiagRpt json response passed!");
			return null;
		}
		if( jsonResponse.isEmpty() ) {
			logger.debug("... Empty DiagRpt json response passed!");
			return null;
		}
		if( jsonResponse.startsWith("[]") ) {
			logger.debug("... 0 items in DiagRpt json response");
			return pageResult;   //empty result		
		}
		PatientIdentifier patientIdentifier = PatientIdentifier.icnPatientIdentifier(icn);
		JSONObject obj = new JSONObject(jsonResponse);
		if( !obj.has("entry") ) {
			logger.debug("... no entry in DiagRpt json response");
			return pageResult;   //empty result		
		}
		JSONArray objEntries = obj.getJSONArray("entry");
		logger.debug("DiagnosticReport Page#" + pageNumber + " - received entries: " + objEntries.length());
		String title = "";  // requires whole group scope
		for( int i=0; i < objEntries.length(); i++ ) {
			logger.debug("**DiagnosticReport processing " + (i+1) + " of " + objEntries.length());
			JSONObject objEntry = objEntries.getJSONObject(i);
			JSONObject objResource = objEntry.getJSONObject("resource");
			// A missing id reads as 0 and the entry is skipped. getLong accepts a JSON number or a
			// numeric string; a non-numeric id throws JSONException and aborts the page.
			Long drId = getJsonLong(objResource, "id");
			if( drId != 0L ) {		// drId required
				logger.debug("Processing DiagnosticReport Id:" + drId);
				// Save the status value from the DiagnosticReport for inclusion in the clinical report  
				String status = getJsonString(objResource, "status");
				// Skip any DiagnosticReport that is not final
				if (!status.equalsIgnoreCase("final")) {
					logger.debug("Skipping record DiagnosticReport id " + drId + " with status of '" + status + "'");
				} else {
					logger.debug("Value of 'issued' for DiagnosticReport id " + drId + " with issued of '" + getJsonString(objResource, "issued") + "'");
					// issued is the last-resort capture date and the FhirReport issue date. When
					// it is missing or unparsable the value is null.
					Date drIssueDate = UTCStringToDate(getJsonString(objResource, "issued"));
					
					// -- discipline: text of the first category; used in Study and FhirReport
					String drDiscipline = ""; 
					// Only the first category is read, because the loop breaks after one pass. An
					// empty array leaves drDiscipline as "".
					if( objResource.has("category") ) {
						JSONArray objCategories = objResource.getJSONArray("category");
						for( int j=0; j < objCategories.length(); j++ ) {
							JSONObject objResourceCategory = objCategories.getJSONObject(j);
							drDiscipline = getJsonString(objResourceCategory, "text");
							break;
						}
					}
					
					String patientName = "";
					if( objResource.has("subject") ) {
						JSONObject objResourceSubject = objResource.getJSONObject("subject");
						patientName = getJsonString(objResourceSubject, "display");
					}
	
					//STUDY
					// The DiagnosticReport id is the study id; it is encoded into a Cerner URN payload
					String studyId = getJsonString(objResource, "id"); // DiagRpt-Id
					CernerURNPayload cernerURNPayload = new CernerURNPayload(CernerURNPayloadType.DIAGNOSTIC_REPORT_STUDY, studyId);
					// The encoded study id becomes the study URN value and is also passed to
					// Image.create for each image of this report.
					String encodedStudyId = CernerURNPayloadFactory.encodePayload(cernerURNPayload);
					
					Date captureDate = null;
					// effectiveDateTime takes precedence over effectivePeriod.start. A report with
					// neither, or with values that fail to parse, gets the issued date.
					if (objResource.has("effectiveDateTime")) {
						logger.debug("Value of 'effectiveDateTime' for DiagnosticReport id " + drId + " with captureDate of '" + getJsonString(objResource, "effectiveDateTime") + "'");
						captureDate = UTCStringToDate(getJsonString(objResource, "effectiveDateTime"));
					} else if (objResource.has("effectivePeriod")) {
						JSONObject objResourceEffectivePeriod = objResource.getJSONObject("effectivePeriod");
						if( objResourceEffectivePeriod.has("start") ) {
							String start = getJsonString(objResourceEffectivePeriod, "start");
							logger.debug("Value of 'effectivePeriod->start' for DiagnosticReport id " + drId + " with captureDate of '" + start + "'");
							captureDate = UTCStringToDate(start); 
						}
					}
					// fall back to the issued date
					if( captureDate == null ) {
						captureDate = drIssueDate;  
					}
					
					//Series generated datum =>
					String seriesUuid = DicomUidGenerator.generate("", cernerSiteNumber, "RAD", DicomUidType.SeriesUid, new Date());
					logger.debug("Creating DiagRpt Study#" + (i+1) + " with studyId=" + studyId +" - Series UUID=" + seriesUuid);
					Series series = new Series();
					series.setSeriesNumber(seriesUuid);
					series.setSeriesUid(seriesUuid);
					
					// -- captureBy: display of the first resultsInterpreter
					String captureBy = "";
					if( objResource.has("resultsInterpreter") ) {
						JSONArray objresultsInterpreter = objResource.getJSONArray("resultsInterpreter");
						for( int j=0; j < objresultsInterpreter.length(); j++ ) {  //only process the 1st
							JSONObject objResultInterpreter = objresultsInterpreter.getJSONObject(j);
							captureBy = getJsonString(objResultInterpreter, "display");
							break;
						}
					}
					String drText = "";
					title = "";
					Image  firstImage = null;
					int    imageCount = 0;
					
					//DIAGNOSTIC REPORT - Documents (=> Series)
					//=================
					//Resource: presentedForm[] => DocImage{ }
					JSONArray  objResourcePForm = objResource.has("presentedForm") ? objResource.getJSONArray("presentedForm") : new JSONArray();
					logger.debug("Processing DiagnosticReport presentedForm with " + objResourcePForm.length() + " elements");
					for( int j=0; j < objResourcePForm.length(); j++ ) {
						JSONObject objPFEntryContent = objResourcePForm.getJSONObject(j);
						
	                    // Ignore PFEntries that don't have a URL
	                    if( !objPFEntryContent.has("url") ) {
	                   	   logger.debug("  NO URL for presentedForm[" + (j + 1) + "] -- item IGNORED! ");
	                       continue;
	                    }
	                    // Unlike the document-reference path, a missing contentType reads as "".
	                    // It passes the filter and maps to UNKNOWN_IMAGING_TYPE.
	                    String contentType = getJsonString(objPFEntryContent, "contentType");   // "contentType": "application/pdf"
	                    // Ignore HTML and XML attachments
	                    if( contentType.contains("html") ||
	                    		contentType.contains("xml") ) {
	                    	logger.debug("  URL for DiagRpt XML and HTML attachment is Dropped! ");
	                    	continue;  // SKIP
	                    }

	                    String url = getJsonString(objPFEntryContent, "url");    
	  					// Same '/Binary/' requirement as for document attachments, but the payload
	  					// type here is DIAGNOSTIC_REPORT_DOCUMENT.
	  					String imageId = getImageIdBasedOnUrl(url);
	  					CernerURNPayload cernerImageURNPayload = new CernerURNPayload(CernerURNPayloadType.DIAGNOSTIC_REPORT_DOCUMENT, imageId);
	  					String encodedImageId = CernerURNPayloadFactory.encodePayload(cernerImageURNPayload);
	  					Image image = Image.create(cernerSiteNumber, encodedImageId, encodedStudyId,
	  							patientIdentifier, null);
	  					
	  					// the first non-empty presentedForm title is used as the report title
	                    if( title.isEmpty() && objPFEntryContent.has("title") ) {      // e.g. "Cardiology Report"
	                       	String curTitle = getJsonString(objPFEntryContent, "title");
	                    	if (!curTitle.isEmpty())
	                    		title = curTitle;
	                    }
	                    if ( logger.isDebugEnabled() ) {
	                       	logger.debug("  contentType (" + (j+1) + "): " + contentType);
	                    }
	                    
						VistaImageType vistaImageType = MediaTypeToImageType(contentType);
						image.setAssociatedNoteResulted( "0" );			// Type (0 or 1) indicating whether or not this Image is associated with a TIU note.
						image.setImageUid("");							// UID of this image
						image.setImgType(vistaImageType.getImageType());
						image.setSensitive(false);
						image.setImageNumber(imageId);    
						image.setDescription( (title.isEmpty() ? "<none> " : title) + " (PDF)");
						image.setImageStatus(ObjectStatus.ACTIVE);		// Status (Active/Inactive etc)
						image.setImageViewStatus(ObjectStatus.VIEWABLE);// Viewable? (Viewable/NotViewable)
						image.setPatientName( patientName );
						
						// A null captureDate leaves the image's capture date unset.
						if (captureDate != null)
							image.setCaptureDate( captureDate ); 
						image.setSiteAbbr(cernerSiteNumber);				// Cerner site
						series.addImage(image);
						imageCount++;
						if (firstImage == null) {
							firstImage = image;
						}
						if ( logger.isDebugEnabled() ) { 
							logger.debug("Creating Image (" + imageCount + "):" + image.toString() );             
						}
					}	// end-for-presentedForm[j] items
					if ( logger.isDebugEnabled() ) { 
						logger.debug("DiagnosticReport ImageCount is " +imageCount);             
					}
					if( imageCount > 0 ) {			// discard Study => no Images anyhow
						//.. add the series to the study and the study to the page study list
						Study  study  = Study.create( ObjectOrigin.VA, cernerSiteNumber, encodedStudyId, patientIdentifier, 
								StudyLoadLevel.FULL, StudyDeletedImageState.doesNotIncludeDeletedImages );
						study.addSeries(series);
						study.setImageCount(imageCount);
						study.setNumberOfDicomImages(0);
						
						study.setOrigin("Cerner EHR");
						try {
						    // A null captureDate makes format throw. The Throwable is logged, the
						    // study gets no capture-date text, and the rest of the study is still
						    // built. The output zone is the JVM default zone.
						    final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
						    String strDate = dateFormat.format(captureDate);
						    study.setCaptureDate(strDate);
						} catch (Throwable t)
					    {
							logger.warn("Parsing error for capture date " + captureDate, t);	
					    }
						// The group IEN is 'R' plus the raw report id, e.g. id 123 gives 'R123'.
						// The event is 'Report/123', the same event form the document-reference
						// path stores.
						study.setGroupIen( "R" + studyId );
						study.setCaptureBy( captureBy );
						study.setEvent( "Report/" + studyId );		// format: Report/<DxReportId>
						// Must follow Study.create, because the context id is the text of the
						// study's own URN.
						study.setContextId( study.getStudyUrn().toString() );
						study.setFirstImage(firstImage);       
						study.setDocumentDate(null);
						study.setProcedureDate(captureDate);
						study.setProcedure("");
						study.setCptCode( "" );
						study.setImagePackage("RAD");
						study.setPatientName( patientName );
						// setProcedure is called twice, and this later call with the category text
						// decides the stored value.
						study.setProcedure(drDiscipline);
						study.setImageType("IMAGE");
						study.setStudyClass("CLIN");		
						study.setStudyStatus(ObjectStatus.VIEWABLE);		// StudyStatus
						study.setStudyViewStatus(ObjectStatus.VIEWABLE);    // StudyViewStatus
						study.setSiteName("");
						study.setSiteAbbr(cernerSiteNumber);
						
						// Only studies with at least one image reach the page list, so studyList
						// and resultPage stay paired one to one.
						drPageStudyList.add(study);		// study now has count of images... proceed
						if ( logger.isDebugEnabled() ) { 
						   logger.debug("Created DiagRpt Study (studyId=" + studyId + " imageCount=" + imageCount +")");             
						}
						
						// Generate plain text summary content for the report
						drText = 
								"Patient Name   : " + patientName + System.lineSeparator() +
								"Document Title : " + title  + System.lineSeparator() + 
								"Document Date  : " + captureDate + System.lineSeparator() +
								"Document Status: " + status + System.lineSeparator() +
								"Report         : " + "Open image viewer to display associated report.  Report will show as a PDF document.";  
						study.setDescription(title);
						study.setNoteTitle(title);    
						
						FhirReport diagReport = new FhirReport();
						// The FhirReport carries the numeric report id, while the study uses the
						// encoded string id.
						diagReport.setREventId(drId);			//drId
						diagReport.setRContent(drText);		//drContent
						diagReport.setRDiscipline(drDiscipline);
						diagReport.setRTitle(title); 	
						diagReport.setRIssueDate( drIssueDate );
						diagReports.add(diagReport);
					}	// end-if-(set imageCount>0)
					logger.debug("Created Page " + pageNumber + " DiagReport #" + (i+1) + ": (EventID = " + drId + "  Title = " + title + ")");
				}
			}	// end-if-drId!=0
		}	// end-for-all entry items
		
		pageResult.setStudyList(drPageStudyList);		//each study has an image list
		pageResult.setResultPage(diagReports);

		//same as getNextDocRefUrl
		String nextPageUrl = getNextPageUrl(jsonResponse);
		if( nextPageUrl != null ) {
			pageResult.setNextPageURL(nextPageUrl);
			if( logger.isDebugEnabled() ) {
				logger.debug("Go to NEXT DiagRpt PAGE: " + nextPageUrl);
			}
		}
		return pageResult;
	}

	/* Utility functions for FHIR processing
	 */
	private static String getJsonString(JSONObject jObj, String strName) throws JSONException {
		// A missing key gives "" instead of throwing, which is why callers test isEmpty(). A
		// present key is read with getString.
		String strValue = "";
		if( jObj.has(strName) )
			strValue = jObj.getString(strName);
		return strValue;
	}
	private static long getJsonLong(JSONObject jObj, String strName) throws JSONException {
		// A missing key gives 0. ConvertDiagnosticReports treats 0 as 'no id', and
		// ConvertEncounters uses it as a map key.
		long value = 0;
		if( jObj.has(strName) )
			value = jObj.getLong(strName);
		return value;
	}
	
	/** Convert the Cerner Encounter FHIR to a FHIREncounterWrapper
	 * 
	 * @param jsonResponse Encounter search bundle, expected to hold exactly one entry
	 * @return encounter id and person id parsed from subject.reference, or null
	 * @throws JSONException
	 */
	public static FHIREncounterWrapper ConvertEncounterID(String jsonResponse) throws JSONException {

		logger.debug("Convert Encounter JSON response to EncounterID...");

		// Every unusable input returns null: null, empty, '[]', no entry[], a wrong entry count,
		// or an entry without a resource. Callers cannot tell these cases apart.
		if( jsonResponse == null ) {
			logger.debug("... Null Encounter json response passed!");
			return null;
		}
		if( jsonResponse.isEmpty() ) {
			logger.debug("... Empty Encounter json response passed!");
			return null;
		}
		if( jsonResponse.startsWith("[]") ) {
			logger.debug("... 0 items in Encounter json response");
			return null;
		}
		JSONObject obj = new JSONObject(jsonResponse);
		if( !obj.has("entry") ) {
			logger.debug("... no entry in Encounters json response");
			return null;
		}
		
		JSONArray objEntries = obj.getJSONArray("entry");
		// Exactly one entry is accepted; zero or several encounters give null.
		if( objEntries.length() != 1 ) {
			logger.debug("ConvertEncounterID - received incorrect number of entries: " + objEntries.length());
			return null;
		}
		JSONObject objEntry = objEntries.getJSONObject(0);
		if (objEntry.has("resource")) {
			JSONObject objResource = objEntry.getJSONObject("resource");
			// An encounter without an id yields an empty encounterId in the wrapper rather than
			// null.
			String encounterId = getJsonString(objResource, "id");
			logger.info("ConvertEncounterID - parsed FHIR Encounter results and found encounterId " + encounterId);
			
			// subject.reference ("Patient/<id>") gives the person id used for verification
			String parsedPersonId = null;
			if (objResource.has("subject")) {
				JSONObject subject = objResource.getJSONObject("subject");
				String reference = FHIRJsonConverter.getJsonString(subject, "reference");
				if (reference != null) {
					// The reference is split on '/', and only a two-part form is used.
					// 'Patient/123' yields '123', while a bare '123' or 'Patient/123/_history/1'
					// leaves the person id null.
					String[] refParts = reference.split("/");
					if (refParts.length == 2) {
						parsedPersonId = refParts[refParts.length - 1];
						logger.info("ConvertEncounterID - parsed personID for verification " + parsedPersonId);
					}
				}
			}
			
			// The wrapper is returned even when no person id was parsed, so callers must check
			// that field for null.
			return new FHIREncounterWrapper(encounterId, parsedPersonId);
		}
		return null;
	}

	/**
	 * Builds only a map from encounter id to serviceProvider.display; no other encounter field is
	 * read.
	 */
	public static EncounterResult ConvertEncounters(String jsonResponse, int pageNumber, 
			String cernerSiteNumber, String icn) throws JSONException, URNFormatException, MethodException, ConnectionException, URNPayloadBaseEncodingException
	{
		logger.debug("Convert Encounter JSON response to List of EncounterResults...");
		EncounterResult result = new EncounterResult();
		// As a HashMap, a repeated encounter id keeps the last display seen, and encounters
		// without an id share key 0.
		Map<Long, String> locationsMap = new HashMap<Long,String>();

		// Null or empty input returns null. '[]' or no entry[] returns a result whose locations
		// were never set, since setLocations is reached only after the loop.
		if( jsonResponse == null ) {
			logger.debug("... Null Encounter json response passed!");
			return null;
		}
		if( jsonResponse.isEmpty() ) {
			logger.debug("... Empty Encounter json response passed!");
			return null;
		}
		if( jsonResponse.startsWith("[]") ) {
			logger.debug("... 0 items in Encounter json response");
			return result;			//empty resultsMap
		}
		
		JSONObject obj = new JSONObject(jsonResponse);
		if( !obj.has("entry") ) {
			logger.debug("... no entry in Encounters json response");
			return result;			//empty resultsMap
		}
		JSONArray objEntries = obj.getJSONArray("entry");
		logger.debug("EncounterResult Page#" + pageNumber + " - received entries: " + objEntries.length());

		for( int i=0; i < objEntries.length(); i++ ) {
			JSONObject objEntry = objEntries.getJSONObject(i);
			// Entries without a resource are skipped rather than failing the page.
			if (objEntry.has("resource")) {
				JSONObject objResource = objEntry.getJSONObject("resource");
				Long encounterId = getJsonLong(objResource, "id");
				// serviceProvider.display is used as the encounter location
				if( objResource.has("serviceProvider") ) {
					JSONObject objServiceProvider = objResource.getJSONObject("serviceProvider");
					String serviceProvider = getJsonString(objServiceProvider, "display");
					// Empty displays are not stored, so a missing location shows as an absent key
					// rather than an empty value.
					if (!serviceProvider.isEmpty())
						locationsMap.put(encounterId, serviceProvider);  
				}
			}
		}	// end-for-all entry items
		// Set even when no encounter had a location, in which case the map is empty.
		result.setLocations(locationsMap);
		return result;   
	}

	/**
	 * Reads a Person bundle expected to hold a single Person resource and returns its id, name,
	 * SSN, sex and birth date. Null, empty, '[]', no entry[], several entries and a non-Person
	 * resource all return null.
	 */
	public static PersonResult convertPerson(String jsonResponse) throws JSONException, URNFormatException, MethodException, ConnectionException, URNPayloadBaseEncodingException {
		logger.debug("Convert Person JSON response to PersonResult...");

		if( jsonResponse == null ) {
			logger.debug("... Null Person json response passed!");
			return null;
		}
		if( jsonResponse.isEmpty() ) {
			logger.debug("... Empty Person json response passed!");
			return null;
		}
		if( jsonResponse.startsWith("[]") ) {
			logger.debug("... 0 items in Person json response");
			return null;			//no PersonResult
		}

		JSONObject obj = new JSONObject(jsonResponse);
		if( !obj.has("entry") ) {
			logger.debug("... no entry in Person json response");
			return null;			//no PersonResult
		}

		JSONArray objEntries = obj.getJSONArray("entry");
		logger.debug("Person - received entries: " + objEntries.length());
        // Several entries for one ICN are treated as ambiguous and give null.
        if (objEntries.length() > 1) {
        	logger.warn("Person - received multiple entries (" + objEntries.length() + ") for ICN, returning null");
        	return null;			//no PersonResult
        }
        JSONObject objEntry = objEntries.getJSONObject(0);
        if (objEntry == null) {
        	return null;			//no PersonResult
        }
        
        JSONObject objResource = objEntry.getJSONObject("resource");
        String resourceType = getJsonString(objResource, "resourceType");     // "Person" expected
        // A resource of another type, or one without resourceType, gives null.
        if (!resourceType.equals("Person")) {
        	return null;			//no PersonResult
        }
        Long personId = FHIRJsonConverter.getJsonLong(objResource, "id");    
        if (personId==null) {
        	logger.warn("Person - received no PersonID for ICN, returning null");
        	return null;			//no PersonResult
        }
        
		// name: the first name[] entry with a non-empty "text" is used
        String name = "";
        if( objResource.has("name") ) {
        	JSONArray objResourceNames = objResource.getJSONArray("name");
        	// If no name entry has text, name ends as the empty string.
        	for( int i=0; i < objResourceNames.length(); i++ ) {
        		JSONObject objResourceName = objResourceNames.getJSONObject(i);
        		name = getJsonString(objResourceName, "text");
        		if( !name.isEmpty() )
        			break;		//use first name only
        	}
        }
        
		// ssn: value of the first identifier whose type.coding has the code "SS"
        String ssn = "000-00-0000";
        if( objResource.has("identifier") ) {
        	JSONArray objResourceIdentifiers = objResource.getJSONArray("identifier");
        	// The loop stops at the first identifier coded SS, and that identifier's value is
        	// returned even if it is empty.
        	for( int i=0; i < objResourceIdentifiers.length(); i++ ) {
        		JSONObject objResourceIdentifier = objResourceIdentifiers.getJSONObject(i);
        		Boolean isSSN = false;
        	    if( objResourceIdentifier.has("type") ) {		// look through the codings for the "SS" coded entry
        	    	JSONObject objResourceIdentifierType = objResourceIdentifier.getJSONObject("type");
        	    	JSONArray objResourceIdentifierTypeCodings = objResourceIdentifierType.getJSONArray("coding");
        	    	for( int j=0; j < objResourceIdentifierTypeCodings.length(); j++ ) {
        	    		JSONObject objResourceIdentifierTypeCoding = objResourceIdentifierTypeCodings.getJSONObject(j);
        	    		String code = getJsonString(objResourceIdentifierTypeCoding, "code");
        	    		if (code.equals("SS")) {		//Social Security number
	        	    		isSSN = true;
	        	    		break;
        	    		}
        	    	}
        	    }
        	    if (isSSN) {
        	    	ssn = getJsonString(objResourceIdentifier, "value");
        	    	break;
        	    }
        	}
        }
        
		// The gender text is handed to PatientSex.valueOfPatientSex; if that yields null, the
		// result carries no sex.
		String gender = getJsonString(objResource, "gender");   
		Patient.PatientSex patientSex = null;
		if( gender != null )
			patientSex = Patient.PatientSex.valueOfPatientSex(gender);
		
        String sDob = getJsonString(objResource, "birthDate");   //"birthDate": "yyyy-MM-dd"
        Date dob = null;
        if (sDob != null) {
	        try {
	            // birthDate is parsed as a plain date at midnight in the JVM default zone. An
	            // absent value ("") or a malformed one throws ParseException, which is swallowed
	            // and leaves dob unset.
	            dob = new SimpleDateFormat("yyyy-MM-dd").parse(sDob);
	        } catch (ParseException e) { }
		}
        
        // id, name and SSN are always set on the result, while dob and sex are set only when they
        // were parsed.
        PersonResult result = new PersonResult();
        result.setPersonId(personId);
        result.setName(name);
        result.setSsn(ssn);    
        if (dob != null)
        	result.setDob(dob);  
        if (patientSex != null)
        	result.setPatientSex(patientSex);
        return result;
	}
}
