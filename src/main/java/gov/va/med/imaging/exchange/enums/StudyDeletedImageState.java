package gov.va.med.imaging.exchange.enums;

/**
 * Whether a study's images include deleted ones.
 */
public enum StudyDeletedImageState
{
	/**
	 * The only state defined, matching what Study.create says of every study.
	 */
	doesNotIncludeDeletedImages
}
