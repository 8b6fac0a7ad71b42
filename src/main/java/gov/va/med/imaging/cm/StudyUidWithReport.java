package gov.va.med.imaging.cm;

/**
 * Pairs a study instance UID with the event id of a report that belongs to it.
 */
public class StudyUidWithReport
{
	private final String siuid;
	/**
	 * Held as text. CCLCommonUtilities makes it from a Long with toString and compares it with
	 * payload data.
	 */
	private final String reportEventId;

	public StudyUidWithReport(String siuid, String reportEventId)
	{
		this.siuid = siuid;
		this.reportEventId = reportEventId;
	}

	public String getSIUID()
	{
		return siuid;
	}

	public String getREventId()
	{
		return reportEventId;
	}

	public String putToString()
	{
		return "SIUID " + siuid + " - Report " + reportEventId;
	}
}
