package gov.va.med.imaging;

import gov.va.med.GlobalArtifactIdentifier;
import gov.va.med.PatientIdentifierType;
import gov.va.med.imaging.exceptions.URNFormatException;

/**
 * Identifies an image by site, image id, study id and patient id; the parts are joined with "-".
 */
public class ImageURN
implements GlobalArtifactIdentifier
{
	private final String repositoryUniqueId;
	private final String imageId;
	private final String studyId;
	private final String patientId;
	/**
	 * Not final and not set by create, so it stays null until setPatientIdentifierTypeIfNecessary
	 * gives it a value.
	 */
	private PatientIdentifierType patientIdentifierType;

	private ImageURN(String repositoryUniqueId, String imageId, String studyId, String patientId)
	{
		this.repositoryUniqueId = repositoryUniqueId;
		this.imageId = imageId;
		this.studyId = studyId;
		this.patientId = patientId;
	}

	public static ImageURN create(String repositoryUniqueId, String imageId, String studyId, String patientId)
	throws URNFormatException
	{
		// Checked before construction, so every ImageURN holds four non-null, non-empty parts.
		checkParts(repositoryUniqueId, imageId, studyId, patientId);
		return new ImageURN(repositoryUniqueId, imageId, studyId, patientId);
	}

	/**
	 * Every part of a URN must hold text.
	 */
	static void checkParts(String... parts)
	throws URNFormatException
	{
		for (String part : parts)
		{
			// The first null or empty part fails the whole URN; later parts are not looked at.
			if (part == null || part.isEmpty())
				throw new URNFormatException("URN part is null or empty");
		}
	}

	public String getRepositoryUniqueId()
	{
		return repositoryUniqueId;
	}

	public String getImageId()
	{
		return imageId;
	}

	/**
	 * The image id as the data source knows it.
	 */
	public String getImagingIdentifier()
	{
		// Gives the same value as getImageId.
		return imageId;
	}

	public String getPatientId()
	{
		return patientId;
	}

	public PatientIdentifierType getPatientIdentifierType()
	{
		return patientIdentifierType;
	}

	/**
	 * Sets the patient identifier type only when none is set yet.
	 */
	public void setPatientIdentifierTypeIfNecessary(PatientIdentifierType patientIdentifierType)
	{
		// A type once set is never replaced, so the first non-null value given wins.
		if (this.patientIdentifierType == null)
			this.patientIdentifierType = patientIdentifierType;
	}

	@Override
	public String toString()
	{
		// Parts are joined as they are. For example, "660", "1", "2", "3" gives
		// "urn:vaimage:660-1-2-3". Text from CernerURNPayloadFactory holds no "-", so it keeps the
		// parts apart.
		return "urn:vaimage:" + repositoryUniqueId + "-" + imageId + "-" + studyId + "-" + patientId;
	}
}
