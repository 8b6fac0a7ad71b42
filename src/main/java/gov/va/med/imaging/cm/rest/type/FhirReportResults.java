package gov.va.med.imaging.cm.rest.type;

import gov.va.med.imaging.cm.StudyUidWithReport;
import gov.va.med.imaging.exchange.business.StudySetResult;

import java.util.List;

/**
 * The DiagnosticReports of a query, their studies, the study UID - report pairs found for them
 * and the IENs of the image studies that the pairs changed.
 */
public class FhirReportResults
{
	/**
	 * All fields stay null until set; unlike DiagReportPageResult, nothing has a default.
	 */
	private List<FhirReport> reportResultList;
	private StudySetResult studySetResult;
	private List<StudyUidWithReport> sIUIDReportPairs;
	/**
	 * When set from transplantReportSeriesToImageStudies, this holds group IENs, each only once.
	 */
	private List<String> idList;

	public List<FhirReport> getReportResultList()
	{
		return reportResultList;
	}

	public void setReportResultList(List<FhirReport> reportResultList)
	{
		this.reportResultList = reportResultList;
	}

	public StudySetResult getStudySetResult()
	{
		return studySetResult;
	}

	public void setStudySetResult(StudySetResult studySetResult)
	{
		this.studySetResult = studySetResult;
	}

	public List<StudyUidWithReport> getSIUIDReportPairs()
	{
		return sIUIDReportPairs;
	}

	public void setSIUIDReportPairs(List<StudyUidWithReport> sIUIDReportPairs)
	{
		this.sIUIDReportPairs = sIUIDReportPairs;
	}

	public List<String> getIdList()
	{
		return idList;
	}

	public void setIdList(List<String> idList)
	{
		this.idList = idList;
	}
}
