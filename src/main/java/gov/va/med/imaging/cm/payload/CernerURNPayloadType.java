package gov.va.med.imaging.cm.payload;

/**
 * What the data of a Cerner URN payload identifies.
 */
public enum CernerURNPayloadType
{
	/**
	 * These names are written into encoded payloads; renaming one stops earlier encodings from
	 * decoding.
	 */
	DOCUMENT_REF_STUDY,
	DOCUMENT_REF_IMAGE,
	DIAGNOSTIC_REPORT_STUDY,
	DIAGNOSTIC_REPORT_DOCUMENT
}
