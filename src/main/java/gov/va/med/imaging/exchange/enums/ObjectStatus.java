package gov.va.med.imaging.exchange.enums;

/**
 * Status of a study or image.
 */
public enum ObjectStatus
{
	/**
	 * Study and Image each hold one value for status and one for view status.
	 */
	ACTIVE,
	VIEWABLE
}
