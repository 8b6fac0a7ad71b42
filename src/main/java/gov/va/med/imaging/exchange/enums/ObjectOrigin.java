package gov.va.med.imaging.exchange.enums;

/**
 * Where a study comes from.
 */
public enum ObjectOrigin
{
	/**
	 * The only origin defined; Study.create takes it but does not keep it.
	 */
	VA
}
