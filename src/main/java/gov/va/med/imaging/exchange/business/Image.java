/*
 * Holds one image's identity as an ImageURN, fixed at creation, plus descriptive values that data
 * sources fill in through setters afterwards. Site number, patient id and the global artifact
 * identifier are all read back from the URN, not stored on their own, so they cannot drift from
 * it. The two create methods are the only way in: one wraps a URN already built, the other builds
 * the URN from site, image and study ids and a patient identifier, and can fail with
 * URNFormatException.
 */
package gov.va.med.imaging.exchange.business;

import gov.va.med.GlobalArtifactIdentifier;
import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.ImageURN;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.exchange.enums.ObjectStatus;

import java.util.Date;

/**
 * An image of a series, identified by its ImageURN. Images order by URN text alone, so copies
 * with the same URN compare equal.
 */
public class Image
implements Comparable<Image>
{
	/**
	 * Never reassigned; compareTo and the URN-backed getters all dereference it, so an Image made
	 * from a null URN throws NullPointerException on first use.
	 */
	private final ImageURN imageUrn;
	private int imgType;
	private String imageUid;
	private String imageNumber;
	private String description;
	private String patientName;
	private String procedure;
	private String siteAbbr;
	private Date procedureDate;
	private Date captureDate;
	private boolean sensitive;
	private boolean imageHasAnnotations;
	private String associatedNoteResulted;
	private int imageAnnotationStatus;
	private ObjectStatus imageStatus;
	private ObjectStatus imageViewStatus;

	/**
	 * Private so that every Image passes through one of the create methods.
	 */
	private Image(ImageURN imageUrn)
	{
		this.imageUrn = imageUrn;
	}

	public static Image create(ImageURN imageUrn)
	{
		return new Image(imageUrn);
	}

	/**
	 * The modality is not kept: the data sources here give none.
	 */
	public static Image create(String siteNumber, String imageId, String studyId, PatientIdentifier patientIdentifier, String modality)
	throws URNFormatException
	{
		// The URN is built from the identifier's value alone; a null patientIdentifier throws
		// NullPointerException here, before any URN exists.
		ImageURN imageUrn = ImageURN.create(siteNumber, imageId, studyId, patientIdentifier.getValue());
		// The identifier's type reaches the URN only through this second call, so it must follow
		// the create above.
		imageUrn.setPatientIdentifierTypeIfNecessary(patientIdentifier.getPatientIdentifierType());
		return new Image(imageUrn);
	}

	public ImageURN getImageUrn()
	{
		return imageUrn;
	}

	/**
	 * The same object getImageUrn returns, seen through its GlobalArtifactIdentifier type.
	 */
	public GlobalArtifactIdentifier getGlobalArtifactIdentifier()
	{
		return imageUrn;
	}

	public String getSiteNumber()
	{
		// The site number is the URN's repository unique id, not a separate field.
		return imageUrn.getRepositoryUniqueId();
	}

	public String getPatientId()
	{
		return imageUrn.getPatientId();
	}

	public int getImgType()
	{
		return imgType;
	}

	public void setImgType(int imgType)
	{
		this.imgType = imgType;
	}

	public String getImageUid()
	{
		return imageUid;
	}

	public void setImageUid(String imageUid)
	{
		this.imageUid = imageUid;
	}

	public String getImageNumber()
	{
		return imageNumber;
	}

	public void setImageNumber(String imageNumber)
	{
		this.imageNumber = imageNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getPatientName()
	{
		return patientName;
	}

	public void setPatientName(String patientName)
	{
		this.patientName = patientName;
	}

	public String getProcedure()
	{
		return procedure;
	}

	public void setProcedure(String procedure)
	{
		this.procedure = procedure;
	}

	public String getSiteAbbr()
	{
		return siteAbbr;
	}

	public void setSiteAbbr(String siteAbbr)
	{
		this.siteAbbr = siteAbbr;
	}

	public Date getProcedureDate()
	{
		return procedureDate;
	}

	public void setProcedureDate(Date procedureDate)
	{
		this.procedureDate = procedureDate;
	}

	public Date getCaptureDate()
	{
		return captureDate;
	}

	public void setCaptureDate(Date captureDate)
	{
		this.captureDate = captureDate;
	}

	public void setSensitive(boolean sensitive)
	{
		this.sensitive = sensitive;
	}

	public void setImageHasAnnotations(boolean imageHasAnnotations)
	{
		this.imageHasAnnotations = imageHasAnnotations;
	}

	public void setAssociatedNoteResulted(String associatedNoteResulted)
	{
		this.associatedNoteResulted = associatedNoteResulted;
	}

	public void setImageAnnotationStatus(int imageAnnotationStatus)
	{
		this.imageAnnotationStatus = imageAnnotationStatus;
	}

	public void setImageStatus(ObjectStatus imageStatus)
	{
		this.imageStatus = imageStatus;
	}

	public void setImageViewStatus(ObjectStatus imageViewStatus)
	{
		this.imageViewStatus = imageViewStatus;
	}

	@Override
	public int compareTo(Image other)
	{
		// Only the URN text is compared, and equals and hashCode are not overridden, so two Image
		// objects with equal URN text count as one in a TreeSet but as two in a HashSet or in
		// Series' LinkedHashSet.
		return imageUrn.toString().compareTo(other.imageUrn.toString());
	}
}
