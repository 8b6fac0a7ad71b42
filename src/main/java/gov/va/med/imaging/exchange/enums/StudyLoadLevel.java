package gov.va.med.imaging.exchange.enums;

/**
 * How much of a study is loaded.
 */
public enum StudyLoadLevel
{
	/**
	 * The only level defined; Study.create treats every study as loaded in full.
	 */
	FULL
}
