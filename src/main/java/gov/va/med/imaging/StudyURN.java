/*
 * Builds an immutable study identifier from three text parts, rejecting null or empty parts
 * through ImageURN's shared check before construction, and renders it as URN text with a fixed
 * prefix.
 */
package gov.va.med.imaging;

import gov.va.med.imaging.exceptions.URNFormatException;

/**
 * Identifies a study by site, study id and patient id; the parts are joined with "-".
 */
public class StudyURN
{
	private final String siteId;
	private final String studyId;
	private final String patientId;

	private StudyURN(String siteId, String studyId, String patientId)
	{
		this.siteId = siteId;
		this.studyId = studyId;
		this.patientId = patientId;
	}

	public static StudyURN create(String siteId, String studyId, String patientId)
	throws URNFormatException
	{
		ImageURN.checkParts(siteId, studyId, patientId);
		return new StudyURN(siteId, studyId, patientId);
	}

	public String getSiteId()
	{
		return siteId;
	}

	public String getStudyId()
	{
		return studyId;
	}

	public String getPatientId()
	{
		return patientId;
	}

	@Override
	public String toString()
	{
		// Site "660", study "12" and patient "99" give "urn:vastudy:660-12-99"; a part that itself
		// holds "-" is joined unchanged.
		return "urn:vastudy:" + siteId + "-" + studyId + "-" + patientId;
	}
}
