package gov.va.med.imaging.fhir.rest.endpoints;

/**
 * The purpose of this class is to provide the path associated with each rest method.  Please use
 * the following format when creating new properties.
 * 
 * public static final String {accessMethodName}Path
 * 
 * Example:
 *    public static final String fhirDocumentReferencePath
 */
public class FHIRProxyAdapterRestUri
{
	
	/**
	 * Paths have no leading slash. Placeholders in braces, such as {eventIds}, are substituted per
	 * request.
	 */
	public static final String fhirDocumentReferencePath                   = "DocumentReference?_id={eventIds}";
	public static final String fhirDiagnosticReportPath                    = "DiagnosticReport?_id={eventIds}";
	public static final String fhirBinaryPath                              = "Binary/{binaryId}";
	public static final String fhirEncounterPath                           = "Encounter?_id={encounterIds}";
	public static final String fhirEncounterByFinPath                      = "Encounter?identifier={finoid}";
	/**
	 * Patients are looked up through the Person resource by identifier, not through Patient.
	 */
	public static final String fhirPatientPath                             = "Person?identifier={id}";	
}
