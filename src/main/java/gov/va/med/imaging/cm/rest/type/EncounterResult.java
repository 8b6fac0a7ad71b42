/*
 * Carries a patient id and a map from encounter id to location text; the map starts empty, and
 * setLocations replaces it by reference, so callers must not pass null.
 */
package gov.va.med.imaging.cm.rest.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Encounter locations by encounter id; the map is never null.
 */
public class EncounterResult
{
	private String patientId;
	private Map<Long, String> locations = new HashMap<Long, String>();

	public String getPatientId()
	{
		return patientId;
	}

	public void setPatientId(String patientId)
	{
		this.patientId = patientId;
	}

	public Map<Long, String> getLocations()
	{
		return locations;
	}

	public void setLocations(Map<Long, String> locations)
	{
		this.locations = locations;
	}
}
