package gov.va.med.imaging.dicom.common.utils;

/**
 * The kind of DICOM UID to generate.
 */
public enum DicomUidType
{
	/**
	 * The only kind defined here; callers pass it to DicomUidGenerator.generate.
	 */
	SeriesUid
}
