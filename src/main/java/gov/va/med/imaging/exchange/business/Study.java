/*
 * Holds a study's identity as a StudyURN, its series and many descriptive values that data sources
 * set one by one. Each instance takes a number from a counter shared by all studies when it is
 * made, and compareTo falls back on that number. The stored image count is a plain field: nothing
 * here recomputes it from the series, so whoever fills a study must keep the two in step. Site
 * number and patient id are read back from the URN.
 */
package gov.va.med.imaging.exchange.business;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.StudyURN;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.exchange.enums.ObjectOrigin;
import gov.va.med.imaging.exchange.enums.ObjectStatus;
import gov.va.med.imaging.exchange.enums.StudyDeletedImageState;
import gov.va.med.imaging.exchange.enums.StudyLoadLevel;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A study identified by its StudyURN, with its series in the order they were added. Studies
 * order newest procedure date first (no date last), then by creation, so distinct studies never
 * compare equal.
 */
public class Study
implements Comparable<Study>
{
	/**
	 * Shared by every Study in the JVM; being atomic, studies made at the same time on different
	 * threads still get distinct numbers.
	 */
	private static final AtomicLong created = new AtomicLong();

	/**
	 * Set by the field initializer before the constructor body runs: the first study made gets 1,
	 * the next 2, and so on.
	 */
	private final long sequence = created.incrementAndGet();
	private final StudyURN studyUrn;
	/**
	 * Not final: setSeries swaps in the caller's own set, which addSeries then writes into;
	 * setting null makes the next addSeries throw NullPointerException.
	 */
	private Set<Series> series = new LinkedHashSet<Series>();
	private String radiologyReport;
	private String event;
	private String groupIen;
	private String description;
	private String specialty;
	private String siteAbbr;
	private String siteName;
	private String noteTitle;
	private String studyUid;
	private String imagePackage;
	private String imageType;
	private String studyClass;
	private String origin;
	private String cptCode;
	private Date procedureDate;
	private Date documentDate;
	/**
	 * Kept as text, unlike procedureDate and documentDate, which are Dates.
	 */
	private String captureDate;
	/**
	 * Set by callers only; adding series or images never changes it.
	 */
	private int imageCount;
	private int numberOfDicomImages;
	/**
	 * Held apart from the series, so it need not be one of their images.
	 */
	private Image firstImage;
	private ObjectStatus studyStatus;
	private ObjectStatus studyViewStatus;
	private String contextId;
	private String consolidatedSiteNumber;
	private String patientName;
	private String captureBy;
	private String procedure;
	private boolean sensitive;

	private Study(StudyURN studyUrn)
	{
		this.studyUrn = studyUrn;
	}

	/**
	 * Every study here is loaded in full, without deleted images.
	 */
	public static Study create(StudyURN studyUrn, StudyLoadLevel studyLoadLevel, StudyDeletedImageState studyDeletedImageState)
	{
		return new Study(studyUrn);
	}

	public static Study create(ObjectOrigin objectOrigin, String siteNumber, String studyId, PatientIdentifier patientIdentifier,
		StudyLoadLevel studyLoadLevel, StudyDeletedImageState studyDeletedImageState)
	throws URNFormatException
	{
		// Only the identifier's value goes into the URN, not its type, unlike Image.create; the
		// origin and the load parameters are not used, and a null patientIdentifier throws
		// NullPointerException.
		return new Study(StudyURN.create(siteNumber, studyId, patientIdentifier.getValue()));
	}

	public StudyURN getStudyUrn()
	{
		return studyUrn;
	}

	public String getSiteNumber()
	{
		// The site number is the URN's site id.
		return studyUrn.getSiteId();
	}

	public String getPatientId()
	{
		return studyUrn.getPatientId();
	}

	public Set<Series> getSeries()
	{
		return series;
	}

	public void setSeries(Set<Series> series)
	{
		// The given set is kept, not copied.
		this.series = series;
	}

	public void addSeries(Series newSeries)
	{
		series.add(newSeries);
	}

	public String getRadiologyReport()
	{
		return radiologyReport;
	}

	public void setRadiologyReport(String radiologyReport)
	{
		this.radiologyReport = radiologyReport;
	}

	public String getEvent()
	{
		return event;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public String getGroupIen()
	{
		return groupIen;
	}

	public void setGroupIen(String groupIen)
	{
		this.groupIen = groupIen;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getSpecialty()
	{
		return specialty;
	}

	public void setSpecialty(String specialty)
	{
		this.specialty = specialty;
	}

	public String getSiteAbbr()
	{
		return siteAbbr;
	}

	public void setSiteAbbr(String siteAbbr)
	{
		this.siteAbbr = siteAbbr;
	}

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName(String siteName)
	{
		this.siteName = siteName;
	}

	public String getNoteTitle()
	{
		return noteTitle;
	}

	public void setNoteTitle(String noteTitle)
	{
		this.noteTitle = noteTitle;
	}

	public String getStudyUid()
	{
		return studyUid;
	}

	public void setStudyUid(String studyUid)
	{
		this.studyUid = studyUid;
	}

	public String getImagePackage()
	{
		return imagePackage;
	}

	public void setImagePackage(String imagePackage)
	{
		this.imagePackage = imagePackage;
	}

	public String getImageType()
	{
		return imageType;
	}

	public void setImageType(String imageType)
	{
		this.imageType = imageType;
	}

	public String getStudyClass()
	{
		return studyClass;
	}

	public void setStudyClass(String studyClass)
	{
		this.studyClass = studyClass;
	}

	public String getOrigin()
	{
		return origin;
	}

	public void setOrigin(String origin)
	{
		this.origin = origin;
	}

	public String getCptCode()
	{
		return cptCode;
	}

	public void setCptCode(String cptCode)
	{
		this.cptCode = cptCode;
	}

	public Date getProcedureDate()
	{
		return procedureDate;
	}

	public void setProcedureDate(Date procedureDate)
	{
		this.procedureDate = procedureDate;
	}

	public Date getDocumentDate()
	{
		return documentDate;
	}

	public void setDocumentDate(Date documentDate)
	{
		this.documentDate = documentDate;
	}

	public String getCaptureDate()
	{
		return captureDate;
	}

	public void setCaptureDate(String captureDate)
	{
		this.captureDate = captureDate;
	}

	public int getImageCount()
	{
		return imageCount;
	}

	public void setImageCount(int imageCount)
	{
		this.imageCount = imageCount;
	}

	public int getNumberOfDicomImages()
	{
		return numberOfDicomImages;
	}

	public void setNumberOfDicomImages(int numberOfDicomImages)
	{
		this.numberOfDicomImages = numberOfDicomImages;
	}

	public Image getFirstImage()
	{
		return firstImage;
	}

	public void setFirstImage(Image firstImage)
	{
		this.firstImage = firstImage;
	}

	public ObjectStatus getStudyStatus()
	{
		return studyStatus;
	}

	public void setStudyStatus(ObjectStatus studyStatus)
	{
		this.studyStatus = studyStatus;
	}

	public ObjectStatus getStudyViewStatus()
	{
		return studyViewStatus;
	}

	public void setStudyViewStatus(ObjectStatus studyViewStatus)
	{
		this.studyViewStatus = studyViewStatus;
	}

	public void setContextId(String contextId)
	{
		this.contextId = contextId;
	}

	public void setConsolidatedSiteNumber(String consolidatedSiteNumber)
	{
		this.consolidatedSiteNumber = consolidatedSiteNumber;
	}

	public void setPatientName(String patientName)
	{
		this.patientName = patientName;
	}

	public void setCaptureBy(String captureBy)
	{
		this.captureBy = captureBy;
	}

	public void setProcedure(String procedure)
	{
		this.procedure = procedure;
	}

	public void setSensitive(boolean sensitive)
	{
		this.sensitive = sensitive;
	}

	@Override
	public int compareTo(Study other)
	{
		// Later dates sort first: for this study dated 2 March and the other 1 March, 1 March
		// compared with 2 March is negative, so this study comes first; on equal dates the
		// sequence decides.
		if (procedureDate != null && other.procedureDate != null)
		{
			int result = other.procedureDate.compareTo(procedureDate);
			if (result != 0)
				return result;
		}
		else if (procedureDate != other.procedureDate)
			return procedureDate == null ? 1 : -1;
		// Reached on equal dates, when both dates are null, or after the null check above (a study
		// without a date returns 1 and sorts after one with a date). Sequences are equal only for
		// the same object, so a TreeSet never merges two studies, and ties fall to the one made
		// earlier. Changing procedureDate of a study already in a sorted set leaves it in its old
		// place.
		return Long.compare(sequence, other.sequence);
	}
}
