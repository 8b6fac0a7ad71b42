/*
 * Looks up a single encounter, by FIN number or by encounter id, through a
 * FHIREncounterDataSourceProxy built fresh on each call from the held configuration and access
 * token. Failures are not thrown. Connection, method and JSON errors, and a missing configuration
 * or token, are recorded as an error message and the lookup returns null, so callers check
 * getErrorMessage after a null result.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.fhir.translator.FHIREncounterWrapper;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class CernerFHIREncounterId
{
	private static final Logger logger = LogManager.getLogger(CernerFHIREncounterId.class);

	private FHIRConfiguration fhirConfig;
	private String accessToken;
	private String errorMessage;

	public CernerFHIREncounterId(FHIRConfiguration fhirConfig, String accessToken)
	{
		this.fhirConfig = fhirConfig;
		this.accessToken = accessToken;
		errorMessage = null;
	}

	public FHIREncounterWrapper getEncounterByFin(String finNumber)
	{
		logger.info("getEncounterByFin(" + finNumber + ") TransactionContext (" + TransactionContextFactory.get().getDisplayIdentity() + ").");
		// Both values must be non-null; otherwise no request is made and only the fixed
		// configuration message is recorded.
		if (fhirConfig != null && accessToken != null)
		{
			try
			{
				FHIREncounterDataSourceProxy proxy = new FHIREncounterDataSourceProxy(null, fhirConfig, null, accessToken);
				return proxy.getEncounterByFin(finNumber);
			}
			catch (ConnectionException cx)
			{
				setErrorMessage("Connection error " + cx.getMessage());
			}
			catch (MethodException mx)
			{
				setErrorMessage(mx.getMessage());
			}
			catch (JSONException jx)
			{
				setErrorMessage(jx.getMessage());
			}
		}
		else
			setErrorMessage("Configuration set incorrectly");

		// Unchecked exceptions from the proxy are not caught above and still propagate to the
		// caller.
		return null;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Each recorded failure is also logged at debug level; a later successful lookup does not
	 * clear the stored message.
	 */
	public void setErrorMessage(String errorMessage)
	{
		logger.debug("Error encountered in CernerFHIREncounterId: " + errorMessage);
		this.errorMessage = errorMessage;
	}

	/**
	 * Same guard, per-call proxy and error handling as getEncounterByFin; only the proxy method
	 * called differs.
	 */
	public FHIREncounterWrapper getEncounterById(String encounterId)
	{
		logger.info("getEncounterById(" + encounterId + ") TransactionContext (" + TransactionContextFactory.get().getDisplayIdentity() + ").");
		if (fhirConfig != null && accessToken != null)
		{
			try
			{
				FHIREncounterDataSourceProxy proxy = new FHIREncounterDataSourceProxy(null, fhirConfig, null, accessToken);
				return proxy.getEncounterById(encounterId);
			}
			catch (ConnectionException cx)
			{
				setErrorMessage("Connection error " + cx.getMessage());
			}
			catch (MethodException mx)
			{
				setErrorMessage(mx.getMessage());
			}
			catch (JSONException jx)
			{
				setErrorMessage(jx.getMessage());
			}
		}
		else
			setErrorMessage("Configuration set incorrectly");

		return null;
	}
}
