package gov.va.med.imaging.cm.rest.type;

import gov.va.med.imaging.exchange.business.Study;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CAMM studies of a patient, and the same studies grouped by study instance UID.
 */
public class CammResult
{
	private final List<Study> studies;
	private final Map<String, List<Study>> map = new HashMap<String, List<Study>>();

	/**
	 * The list is kept as given, so later changes to it show in getStudies but not in the map.
	 */
	public CammResult(List<Study> studies)
	{
		this.studies = studies;
		// Studies that share a UID go into one list in input order. A null UID becomes a key too,
		// as HashMap allows.
		for (Study study : studies)
			map.computeIfAbsent(study.getStudyUid(), siuid -> new ArrayList<Study>()).add(study);
	}

	public List<Study> getStudies()
	{
		return studies;
	}

	public Map<String, List<Study>> getMap()
	{
		return map;
	}
}
