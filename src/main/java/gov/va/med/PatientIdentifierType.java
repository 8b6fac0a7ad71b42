package gov.va.med;

/**
 * The kind of value a PatientIdentifier holds.
 */
public enum PatientIdentifierType
{
	/**
	 * The only kind; icnPatientIdentifier always sets it.
	 */
	icn
}
