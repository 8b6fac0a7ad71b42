/*
 * Wraps one listener call in a Thread: the constructor captures the query arguments, run() hands
 * them unchanged to the listener, and the caller reads the outcome through getListener() once the
 * thread is done, since run() returns nothing.
 */
package gov.va.med.imaging.cm.async;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.exchange.business.StudyFilter;

/**
 * Runs one listener's patient query on a thread of its own; the listener keeps the result.
 */
public class CMAsyncThread
extends Thread
{
	private final CMEventListenerInterface listener;
	private final String personId;
	private final String cernerSiteNumber;
	private final PatientIdentifier patientIdentifier;
	private final StudyFilter studyFilter;
	private final Object argument;

	public CMAsyncThread(CMEventListenerInterface listener, String personId, String cernerSiteNumber,
		PatientIdentifier patientIdentifier, StudyFilter studyFilter, Object argument)
	{
		this.listener = listener;
		this.personId = personId;
		this.cernerSiteNumber = cernerSiteNumber;
		this.patientIdentifier = patientIdentifier;
		this.studyFilter = studyFilter;
		this.argument = argument;
	}

	@Override
	public void run()
	{
		// The listener stores any result; a runtime exception thrown here ends the thread and does
		// not reach the thread that started it.
		listener.getPatientStudies(personId, cernerSiteNumber, patientIdentifier, studyFilter, argument);
	}

	public CMEventListenerInterface getListener()
	{
		return listener;
	}
}
