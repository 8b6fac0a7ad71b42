package gov.va.med.imaging.exchange.enums;

/**
 * Image types, each with its own numeric code.
 */
public enum VistaImageType
{
	/**
	 * Codes are not consecutive, so match on getImageType(), never on ordinal().
	 */
	UNKNOWN_IMAGING_TYPE(0),
	JPEG(1),
	TIFF(3),
	ASCII_TEXT(10),
	PDF(15),
	HTML(16),
	WORD_DOCUMENT(17),
	DICOM(100);

	private final int imageType;

	private VistaImageType(int imageType)
	{
		this.imageType = imageType;
	}

	public int getImageType()
	{
		return imageType;
	}
}
