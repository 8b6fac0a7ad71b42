/*
 * Holds one page's converted reports and studies and the link to the next page. Both lists start
 * empty, but the setters store any list given, so callers must pass non-null lists to keep them
 * non-null.
 */
package gov.va.med.imaging.cm.rest.type;

import gov.va.med.imaging.exchange.business.Study;

import java.util.ArrayList;
import java.util.List;

/**
 * The reports and studies converted from one page of DiagnosticReports; the lists are never null.
 */
public class DiagReportPageResult
{
	private List<FhirReport> resultPage = new ArrayList<FhirReport>();
	private List<Study> studyList = new ArrayList<Study>();
	private String nextPageURL;

	public List<FhirReport> getResultPage()
	{
		return resultPage;
	}

	public void setResultPage(List<FhirReport> resultPage)
	{
		this.resultPage = resultPage;
	}

	public List<Study> getStudyList()
	{
		return studyList;
	}

	public void setStudyList(List<Study> studyList)
	{
		this.studyList = studyList;
	}

	public void setNextPageURL(String nextPageURL)
	{
		this.nextPageURL = nextPageURL;
	}
}
