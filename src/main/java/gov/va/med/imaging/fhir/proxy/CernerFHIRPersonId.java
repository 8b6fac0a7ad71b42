/*
 * Resolves a patient ICN to a person id through FHIRPersonDataSourceProxy. Callers construct it
 * with configuration, token and ICN, run execGetCernerPersonIdRequest, then read the person id,
 * the full PersonResult or the error message. The id and result start as null and are set only by
 * that request. Any Exception raised during the request becomes an error message rather than being
 * thrown.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.rest.type.PersonResult;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CernerFHIRPersonId
{
	private static final Logger logger = LogManager.getLogger(CernerFHIRPersonId.class);

	private FHIRConfiguration fhirConfig;
	private String accessToken;
	private String patientIcn;
	private String cernerPersonId;
	private String errorMessage;
	private PersonResult personResult;

	public CernerFHIRPersonId(FHIRConfiguration fhirConfig, String accessToken, String patientIcn)
	{
		this.fhirConfig = fhirConfig;
		this.accessToken = accessToken;
		this.patientIcn = patientIcn;
		errorMessage = null;
		cernerPersonId = null;
		personResult = null;
	}

	public void execGetCernerPersonIdRequest()
	{
		logger.info("getPatientICN(" + patientIcn + ") TransactionContext (" + TransactionContextFactory.get().getDisplayIdentity() + ").");
		// Without both configuration and token no proxy is built and the fixed configuration
		// message is stored.
		if (fhirConfig != null && accessToken != null)
		{
			try
			{
				FHIRPersonDataSourceProxy proxy = new FHIRPersonDataSourceProxy(null, fhirConfig, accessToken);
				personResult = proxy.getPersonResult(patientIcn);
				// When the proxy returns no result, its own error message is copied in. When the
				// result's getPersonId returns null, toString throws into the catch below, leaving
				// personResult set but cernerPersonId null.
				if (personResult != null)
					cernerPersonId = personResult.getPersonId().toString();
				else
					setErrorMessage(proxy.getErrorMessage());
			}
			catch (Exception e)
			{
				logger.debug("execGetCernerPersonIdRequest exception: " + e.getMessage());
				setErrorMessage("execGetCernerPersonIdRequest error: " + e.getMessage());
			}
		}
		else
			setErrorMessage("Configuration set incorrectly");

	}

	public PersonResult getPersonResult()
	{
		return personResult;
	}

	public String getCernerPersonId()
	{
		return cernerPersonId;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
