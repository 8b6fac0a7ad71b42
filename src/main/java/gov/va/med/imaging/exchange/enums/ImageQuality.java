package gov.va.med.imaging.exchange.enums;

/**
 * Quality of an image stream.
 */
public enum ImageQuality
{
	/**
	 * The only quality defined; ImageStreamResponse leaves quality null until it is set.
	 */
	DIAGNOSTICUNCOMPRESSED
}
