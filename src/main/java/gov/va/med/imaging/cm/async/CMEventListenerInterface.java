package gov.va.med.imaging.cm.async;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.exchange.business.StudyFilter;

/**
 * A patient query that a CMAsyncThread runs; the query keeps its own result.
 */
public interface CMEventListenerInterface
{
	/**
	 * Runs the query; the last argument is whatever the query needs beside the patient.
	 */
	public void getPatientStudies(String personId, String cernerSiteNumber, PatientIdentifier patientIdentifier, StudyFilter studyFilter, Object argument);

	/**
	 * Typed as Object; each implementation decides what it stores.
	 */
	public Object getResult();

	/**
	 * Lets the stored result be replaced from outside the query.
	 */
	public void setResult(Object result);

	/**
	 * Merges the results of another query into this one.
	 */
	public void addOtherResults(Object otherResults)
	throws MethodException;
}
