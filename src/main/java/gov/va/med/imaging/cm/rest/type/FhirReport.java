/*
 * A mutable report holder filled through setters, with every field null until set. Only the event
 * id can be read back, and putToString gives every field but the content as one line.
 */
package gov.va.med.imaging.cm.rest.type;

import java.util.Date;

/**
 * One final DiagnosticReport: its event id, summary text, discipline, title and issue date.
 */
public class FhirReport
{
	private Long reportEventId;
	private String reportContent;
	private String reportDiscipline;
	private String reportTitle;
	private Date reportIssueDate;

	public Long getREventId()
	{
		return reportEventId;
	}

	public void setREventId(Long reportEventId)
	{
		this.reportEventId = reportEventId;
	}

	public void setRContent(String reportContent)
	{
		this.reportContent = reportContent;
	}

	public void setRDiscipline(String reportDiscipline)
	{
		this.reportDiscipline = reportDiscipline;
	}

	public void setRTitle(String reportTitle)
	{
		this.reportTitle = reportTitle;
	}

	public void setRIssueDate(Date reportIssueDate)
	{
		this.reportIssueDate = reportIssueDate;
	}

	public String putToString()
	{
		// Event 7, discipline "RAD" and title "CT" give: Event 7, RAD "CT" issued followed by the
		// date's text; unset fields print as null.
		return "Event " + reportEventId + ", " + reportDiscipline + " \"" + reportTitle + "\" issued " + reportIssueDate;
	}
}
