package gov.va.med.imaging.cm.rest.type;

import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DocumentReferences by id: a series each, their events and report texts, and the CCL studies built
 * from them; none of these is ever null.
 */
public class DocRefResult
{
	/**
	 * Ends in a space so the Binary id follows as a separate word, as in "Binary 42".
	 */
	private static final String IMAGE_ID_PREFIX = "Binary ";

	/**
	 * Keyed by DocumentReference id as text. assignDocRefReportToStudies looks up ND-CCL event ids
	 * here with toString.
	 */
	private final Map<String, Series> map = new HashMap<String, Series>();
	private final Map<String, String> events = new HashMap<String, String>();
	private final Map<String, String> reports = new HashMap<String, String>();
	private final List<Study> studies = new ArrayList<Study>();
	/**
	 * The only field that can be null; it stays null until setPatientName.
	 */
	private String patientName;

	public Map<String, Series> getMap()
	{
		return map;
	}

	public Map<String, String> getEvents()
	{
		return events;
	}

	public Map<String, String> getReports()
	{
		return reports;
	}

	public List<Study> getStudies()
	{
		return studies;
	}

	public String getPatientName()
	{
		return patientName;
	}

	public void setPatientName(String patientName)
	{
		this.patientName = patientName;
	}

	/**
	 * The text put before a Binary id to describe an attachment that has no title.
	 */
	public String getImageIDPrefix()
	{
		return IMAGE_ID_PREFIX;
	}
}
