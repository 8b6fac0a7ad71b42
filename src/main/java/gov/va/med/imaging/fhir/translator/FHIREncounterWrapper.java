package gov.va.med.imaging.fhir.translator;

/**
 * An encounter id with the id of the person the encounter belongs to, kept for verification.
 */
public class FHIREncounterWrapper
{
	private final String encounterId;
	private final String personId;

	/**
	 * Both ids are stored as given, without any check; either may be null.
	 */
	public FHIREncounterWrapper(String encounterId, String personId)
	{
		this.encounterId = encounterId;
		this.personId = personId;
	}

	public String getEncounterId()
	{
		return encounterId;
	}

	public String getPersonId()
	{
		return personId;
	}
}
