package gov.va.med.imaging.cm;

/**
 * One row of the ND-CCL query: an event id and the study instance UID it belongs to.
 */
public class CCLQResponse
{
	/**
	 * CCLCommonUtilities compares this id with report event ids as a Long and with
	 * DocumentReference ids as text.
	 */
	private final Long eventId;
	private final String siUID;

	public CCLQResponse(Long eventId, String siUID)
	{
		this.eventId = eventId;
		this.siUID = siUID;
	}

	public Long getEventId()
	{
		return eventId;
	}

	public String getSiUID()
	{
		return siUID;
	}
}
