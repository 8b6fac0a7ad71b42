/*
 * Pairs an identifier value with its type; the constructor is private, so the one factory here is
 * the only way to build one, and every instance is of type icn.
 */
package gov.va.med;

/**
 * A patient identifier value together with the kind of identifier it is.
 */
public class PatientIdentifier
{
	private final String value;
	private final PatientIdentifierType patientIdentifierType;

	private PatientIdentifier(String value, PatientIdentifierType patientIdentifierType)
	{
		this.value = value;
		this.patientIdentifierType = patientIdentifierType;
	}

	/**
	 * The value is stored unchecked, so null or empty text passes through.
	 */
	public static PatientIdentifier icnPatientIdentifier(String icn)
	{
		return new PatientIdentifier(icn, PatientIdentifierType.icn);
	}

	public String getValue()
	{
		return value;
	}

	public PatientIdentifierType getPatientIdentifierType()
	{
		return patientIdentifierType;
	}
}
