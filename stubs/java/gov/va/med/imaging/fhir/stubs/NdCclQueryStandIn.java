package gov.va.med.imaging.fhir.stubs;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.cm.CCLQResponse;
import gov.va.med.imaging.cm.async.CMEventListenerInterface;
import gov.va.med.imaging.exchange.business.StudyFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the ND-CCL query service, which can't be had here: the query's rows (event id,
 * study instance UID) are those held for the person in stubs/data/ndccl-rows.csv.
 */
public class NdCclQueryStandIn
implements CMEventListenerInterface
{
	private List<CCLQResponse> rows;

	@Override
	public void getPatientStudies(String personId, String cernerSiteNumber, PatientIdentifier patientIdentifier, StudyFilter studyFilter, Object argument)
	{
		List<CCLQResponse> personRows = new ArrayList<CCLQResponse>();
		try
		{
			for (String line : Files.readAllLines(Paths.get(FHIRStandInServer.DATA_DIR, "ndccl-rows.csv")))
			{
				String[] fields = line.split(",");
				if (fields[0].equals(personId))
					personRows.add(new CCLQResponse(Long.valueOf(fields[1]), fields[2]));
			}
		}
		catch (IOException ioX)
		{
			throw new UncheckedIOException(ioX);
		}
		rows = personRows;
	}

	@Override
	public List<CCLQResponse> getResult()
	{
		return rows;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setResult(Object result)
	{
		rows = (List<CCLQResponse>) result;
	}

	/**
	 * Adds the rows of another ND-CCL query to these.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void addOtherResults(Object otherResults)
	{
		rows.addAll((List<CCLQResponse>) otherResults);
	}
}
