package gov.va.med.imaging.fhir.stubs;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.cm.rest.type.CammResult;
import gov.va.med.imaging.exceptions.URNFormatException;
import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.enums.ObjectOrigin;
import gov.va.med.imaging.exchange.enums.StudyDeletedImageState;
import gov.va.med.imaging.exchange.enums.StudyLoadLevel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the CAMM image archive, which can't be had here: the CammResult of a patient is
 * built from the studies held for the patient's ICN in stubs/data/camm-studies.json, each series
 * given as the ids of its images.
 */
public class CammArchiveStandIn
{
	public static CammResult getPatientStudies(PatientIdentifier patientIdentifier)
	throws IOException, URNFormatException
	{
		JSONObject archive = new JSONObject(new String(Files.readAllBytes(Paths.get(FHIRStandInServer.DATA_DIR, "camm-studies.json")), StandardCharsets.UTF_8));
		List<Study> studies = new ArrayList<Study>();
		for (Object held : archive.optJSONArray(patientIdentifier.getValue(), new JSONArray()))
		{
			JSONObject data = (JSONObject) held;
			String siteNumber = data.getString("siteNumber");
			String groupIen = data.getString("groupIen");
			Study study = Study.create(ObjectOrigin.VA, siteNumber, groupIen, patientIdentifier,
				StudyLoadLevel.FULL, StudyDeletedImageState.doesNotIncludeDeletedImages);
			study.setGroupIen(groupIen);
			study.setStudyUid(data.getString("studyUid"));
			study.setDescription(data.getString("description"));
			study.setProcedureDate(Date.valueOf(data.getString("procedureDate")));
			JSONArray seriesData = data.getJSONArray("series");
			for (int i = 0; i < seriesData.length(); i++)
			{
				Series series = new Series();
				series.setSeriesNumber(String.valueOf(i + 1));
				for (Object imageId : seriesData.getJSONArray(i))
				{
					Image image = Image.create(siteNumber, (String) imageId, groupIen, patientIdentifier, null);
					image.setImageNumber((String) imageId);
					image.setDescription(study.getDescription());
					image.setProcedureDate(study.getProcedureDate());
					series.addImage(image);
					if (study.getFirstImage() == null)
						study.setFirstImage(image);
				}
				study.addSeries(series);
				study.setImageCount(study.getImageCount() + series.getImageCount());
			}
			studies.add(study);
		}
		return new CammResult(studies);
	}
}
