package gov.va.med.imaging.cm.util;

import gov.va.med.imaging.cm.CCLQResponse;
import gov.va.med.imaging.cm.StudyUidWithReport;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseDecodingException;
import gov.va.med.imaging.cm.payload.CernerURNPayload;
import gov.va.med.imaging.cm.payload.CernerURNPayloadFactory;
import gov.va.med.imaging.cm.payload.CernerURNPayloadType;
import gov.va.med.imaging.cm.rest.type.DocRefResult;
import gov.va.med.imaging.cm.rest.type.FhirReport;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.business.StudySetResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ties reports to image studies through the rows of the ND-CCL query.
 */
public class CCLCommonUtilities
{
	private final static Logger logger = LogManager.getLogger(CCLCommonUtilities.class);

	/**
	 * A pair (the row's study UID, the event id as text) for each ND-CCL row whose event id is
	 * the event id of one of the reports.
	 */
	public static List<StudyUidWithReport> assignReportToStudies(List<CCLQResponse> cclResult, List<FhirReport> reports)
	{
		// A set makes each row check a single lookup; reports that share an event id count once.
		Set<Long> reportEventIds = new HashSet<Long>();
		for (FhirReport report : reports)
			reportEventIds.add(report.getREventId());
		List<StudyUidWithReport> pairs = new ArrayList<StudyUidWithReport>();
		// One pair for each matching row, in row order; duplicate rows give duplicate pairs.
		for (CCLQResponse row : cclResult)
		{
			if (reportEventIds.contains(row.getEventId()))
				pairs.add(new StudyUidWithReport(row.getSiUID(), row.getEventId().toString()));
		}
		return pairs;
	}

	/**
	 * A pair (the row's study UID, the event id as text) for each ND-CCL row whose event id is
	 * the id of one of the DocumentReferences.
	 */
	public static List<StudyUidWithReport> assignDocRefReportToStudies(List<CCLQResponse> cclResult, DocRefResult docRefResult)
	{
		List<StudyUidWithReport> pairs = new ArrayList<StudyUidWithReport>();
		for (CCLQResponse row : cclResult)
		{
			// The row's event id must not be null, since toString is called on it to match the
			// text keys of the map.
			if (docRefResult.getMap().containsKey(row.getEventId().toString()))
				pairs.add(new StudyUidWithReport(row.getSiUID(), row.getEventId().toString()));
		}
		return pairs;
	}

	/**
	 * For each pair, the report study whose study id is a payload of the given type holding the
	 * pair's event id gives its series to every image study whose study UID is the pair's.
	 * 
	 * @return the group IENs of the image studies that gained a series, each once
	 */
	public static List<String> transplantReportSeriesToImageStudies(StudySetResult imageStudies, StudySetResult reportStudies,
		CernerURNPayloadType payloadType, List<StudyUidWithReport> sIUIDReportPairs)
	{
		List<String> changedIens = new ArrayList<String>();
		// The cost grows with pairs times report studies times image studies. One pair may feed
		// several image studies that share its UID.
		for (StudyUidWithReport pair : sIUIDReportPairs)
		{
			for (Study reportStudy : reportStudies.getArtifacts())
			{
				// A report study whose id is not a payload of this type gives null, so it never
				// matches and is skipped.
				if (!pair.getREventId().equals(getPayloadData(reportStudy, payloadType)))
					continue;
				for (Study imageStudy : imageStudies.getArtifacts())
				{
					if (!pair.getSIUID().equals(imageStudy.getStudyUid()))
						continue;
					for (Series series : reportStudy.getSeries())
					{
						// This relies on Series equality: a series already present is neither
						// added nor counted again.
						if (imageStudy.getSeries().contains(series))
							continue;
						imageStudy.addSeries(series);
						// Each added series adds its images: 5 images plus a 3-image series gives
						// 8.
						imageStudy.setImageCount(imageStudy.getImageCount() + series.getImageCount());
						// The list keeps the order of first change and holds each IEN only once.
						if (!changedIens.contains(imageStudy.getGroupIen()))
							changedIens.add(imageStudy.getGroupIen());
					}
				}
			}
		}
		logger.debug("transplantReportSeriesToImageStudies - changed " + changedIens.size() + " image studies: " + changedIens);
		return changedIens;
	}

	/**
	 * The data of the study id's payload, or null when the study id is no payload of that type.
	 */
	private static String getPayloadData(Study study, CernerURNPayloadType payloadType)
	{
		try
		{
			// Null or non-hex text fails inside decodePayload and is caught below as "not a
			// payload".
			CernerURNPayload payload = CernerURNPayloadFactory.decodePayload(study.getStudyUrn().getStudyId());
			return payload.getPayloadType() == payloadType ? payload.getPayloadData() : null;
		}
		catch (URNPayloadBaseDecodingException notPayload)
		{
			return null;
		}
	}
}
