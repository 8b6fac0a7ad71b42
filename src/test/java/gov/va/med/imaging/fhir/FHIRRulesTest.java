/*
 * Checks the rules behind the FHIR jobs against the running StandIn server that FHIRJobsTest sets
 * up: how event and encounter ids are cleaned and split into _id queries, how URN payloads encode
 * and decode, what processCCL leaves alone when there are no ND-CCL pairs, and how failed lookups,
 * refused tokens and failed image fetches are reported. Most tests build a proxy, run it through
 * the run, ndccl, docRefs or diagRpts helpers imported from FHIRJobsTest, and then inspect its
 * result, its error message or the request log the server keeps. Tests that count requests clear
 * that shared log first.
 */
package gov.va.med.imaging.fhir;

import static gov.va.med.imaging.fhir.FHIRJobsTest.EVENT_IDS;
import static gov.va.med.imaging.fhir.FHIRJobsTest.PATIENT;
import static gov.va.med.imaging.fhir.FHIRJobsTest.PERSON_ID;
import static gov.va.med.imaging.fhir.FHIRJobsTest.diagRpts;
import static gov.va.med.imaging.fhir.FHIRJobsTest.docRefs;
import static gov.va.med.imaging.fhir.FHIRJobsTest.ndccl;
import static gov.va.med.imaging.fhir.FHIRJobsTest.run;
import static gov.va.med.imaging.fhir.FHIRJobsTest.standIn;
import static gov.va.med.imaging.fhir.FHIRJobsTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.va.med.imaging.ImageURN;
import gov.va.med.imaging.cm.async.CMAsyncThread;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseDecodingException;
import gov.va.med.imaging.cm.payload.CernerURNPayload;
import gov.va.med.imaging.cm.payload.CernerURNPayloadFactory;
import gov.va.med.imaging.cm.payload.CernerURNPayloadType;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.business.StudySetResult;
import gov.va.med.imaging.fhir.proxy.CernerFHIREncounterId;
import gov.va.med.imaging.fhir.proxy.CernerFHIRPersonId;
import gov.va.med.imaging.fhir.proxy.FHIRDiagRptDataSourceProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDocRefDataSourceProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDocRefImageProxy;
import gov.va.med.imaging.fhir.proxy.FHIREncounterDataSourceProxy;
import gov.va.med.imaging.fhir.stubs.CammArchiveStandIn;
import gov.va.med.imaging.fhir.util.FHIRCommonUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules and error paths that the jobs rest on.
 */
public class FHIRRulesTest
{
	/**
	 * Reuses FHIRJobsTest's class setup, since most tests here run against the standIn, token and
	 * helper methods imported from that class.
	 */
	@BeforeClass
	public static void startStandIn()
	throws Exception
	{
		FHIRJobsTest.startStandIn();
	}

	@Test
	public void idsAreQueriedInBatchesOf99()
	throws Exception
	{
		// The request log is shared across tests, so it is cleared first; otherwise batchSizes
		// would also count queries made by earlier tests.
		standIn.server.getRequests().clear();
		Set<Long> eventIds = new LinkedHashSet<Long>();
		List<String> encounterIds = new ArrayList<String>();
		// 247 made-up ids; with the known EVENT_IDS added after them the set holds 253 ids, which
		// split as 99 + 99 + 55 in the DocumentReference and DiagnosticReport queries, as the
		// assertions below expect.
		for (long id = 1; id <= 247; id++)
		{
			eventIds.add(id);
			encounterIds.add(String.valueOf(id));
		}
		// LinkedHashSet keeps insertion order, so the known event ids land in the last batch, and
		// the result checks below show that batches after the first are still merged into the
		// result.
		eventIds.addAll(EVENT_IDS);
		// One real encounter id after the 247 numbers makes 248 ids, split as 99 + 99 + 50, with
		// the known encounter in the last batch.
		encounterIds.add("97701002");
		CMAsyncThread cclThread = ndccl(PERSON_ID);
		// Only the known events produce document references; none of the 247 made-up ids adds a
		// key.
		assertEquals(new HashSet<String>(Arrays.asList("200001", "200002", "300003")), docRefs(eventIds, cclThread).getResult().getMap().keySet());
		assertEquals(2, diagRpts(eventIds, cclThread).getResult().getReportResultList().size());
		FHIREncounterDataSourceProxy encounters = new FHIREncounterDataSourceProxy(null, standIn.fhirConfiguration, standIn.oauth2Configuration, token);
		run(encounters, PERSON_ID, encounterIds);
		assertEquals("Cardiology Clinic", encounters.getResult().getLocations().get(97701002L));
		assertEquals(Arrays.asList(99, 99, 55), standIn.batchSizes("DocumentReference"));
		assertEquals(Arrays.asList(99, 99, 55), standIn.batchSizes("DiagnosticReport"));
		assertEquals(Arrays.asList(99, 99, 50), standIn.batchSizes("Encounter"));
	}

	@Test
	public void encounterIdsAreDedupedAndZeroAndNonNumbersDropped()
	throws Exception
	{
		standIn.server.getRequests().clear();
		FHIREncounterDataSourceProxy encounters = new FHIREncounterDataSourceProxy(null, standIn.fhirConfiguration, standIn.oauth2Configuration, token);
		// Five inputs: the duplicate, "0" and "abc" are dropped, leaving two ids in first-seen
		// order and sent in a single query.
		run(encounters, PERSON_ID, Arrays.asList("97701001", "0", "97701001", "abc", "97701002"));
		assertEquals(Collections.singletonList("GET /fhir/r4/Encounter?_id=97701001,97701002"), standIn.server.getRequests());
		assertEquals(2, encounters.getResult().getLocations().size());
	}

	@Test
	public void encounterPrefixesAreStrippedAndUnknownEncountersAreNull()
	{
		// Both lookups accept an id with a prefix, and the prefix must not reach the result; an
		// unknown FIN or id gives null rather than a wrapper with an error.
		assertEquals("97701002", FHIRCommonUtilities.getEncounterIdByFin("FIN5550002").getEncounterId());
		assertEquals("97701001", FHIRCommonUtilities.getEncounterById("enc97701001").getEncounterId());
		assertNull(FHIRCommonUtilities.getEncounterIdByFin("5559999"));
		assertNull(FHIRCommonUtilities.getEncounterById("97709999"));
	}

	@Test
	public void urnPayloadsRoundTripAndOtherTextIsRefused()
	throws Exception
	{
		for (CernerURNPayloadType type : CernerURNPayloadType.values())
		{
			// The data mixes a hyphen, a pipe, a space and a non-ASCII letter, and every payload
			// type must give all of them back unchanged.
			String encoded = CernerURNPayloadFactory.encodePayload(new CernerURNPayload(type, "XR-2000|01 ü"));
			// The encoded form must not contain a hyphen, even though the data does.
			assertFalse(encoded.contains("-"));
			CernerURNPayload decoded = CernerURNPayloadFactory.decodePayload(encoded);
			assertEquals(type, decoded.getPayloadType());
			assertEquals("XR-2000|01 ü", decoded.getPayloadData());
		}
		// Text that encodePayload did not produce must be refused: a bare number, a raw binary id
		// and plain letters.
		for (String text : new String[] {"7001", "XR-200001", "abc"})
		{
			try
			{
				CernerURNPayloadFactory.decodePayload(text);
				// fail throws AssertionError, which the catch below does not take, so a decode
				// that succeeds fails the test.
				fail("decoded " + text);
			}
			catch (URNPayloadBaseDecodingException expected)
			{
			}
		}
	}

	@Test
	public void withoutNdCclPairsNoImageStudyChanges()
	throws Exception
	{
		// The ND-CCL thread for a person id with no event/study pairs; both proxies below are fed
		// this same thread.
		CMAsyncThread noRows = ndccl("99999999");
		FHIRDiagRptDataSourceProxy proxy = diagRpts(EVENT_IDS, noRows);
		// Merges the document references into the report's study set, which then holds two
		// studies.
		proxy.addOtherResults(docRefs(EVENT_IDS, noRows).getResult());
		assertEquals(2, proxy.getResult().getStudySetResult().getArtifactSize());
		// The archive's studies for PATIENT are copied into a sorted set so that createFullResult
		// receives them in a fixed order.
		StudySetResult imageStudies = StudySetResult.createFullResult(new TreeSet<Study>(CammArchiveStandIn.getPatientStudies(PATIENT).getStudies()));
		proxy.processCCL(imageStudies);
		// A null id list means processCCL changed no image study.
		assertNull(proxy.getResult().getIdList());
		// Each archive study keeps the series it was read with: two for group 7002 and one for
		// each of the others.
		for (Study study : imageStudies.getArtifacts())
			assertEquals(study.getGroupIen().equals("7002") ? 2 : 1, study.getSeries().size());
	}

	@Test
	public void personLookupFailuresAreReported()
	{
		// An ICN the server does not know gives a result with a null id and an error message, not
		// an exception.
		CernerFHIRPersonId unknown = FHIRCommonUtilities.getCernerPersonId(standIn.fhirConfiguration, token, "1000000000V000000");
		assertNull(unknown.getCernerPersonId());
		assertEquals("Cerner PersonId is null", unknown.getErrorMessage());
		// A null configuration is reported the same way, through the error message.
		CernerFHIRPersonId unconfigured = FHIRCommonUtilities.getCernerPersonId(null, token, StandIn.ICN);
		assertNull(unconfigured.getCernerPersonId());
		assertEquals("Configuration set incorrectly", unconfigured.getErrorMessage());
		// The encounter lookup also reports a null configuration through its message and returns
		// null for the FIN.
		CernerFHIREncounterId encounter = new CernerFHIREncounterId(null, token);
		assertNull(encounter.getEncounterByFin("5550001"));
		assertEquals("Configuration set incorrectly", encounter.getErrorMessage());
	}

	@Test
	public void imageFailuresAreConnectionExceptions()
	throws Exception
	{
		// Copies the working token settings with a different secret, so that only the secret can
		// make the token request fail.
		Oauth2Configuration wrongSecret = new Oauth2Configuration();
		wrongSecret.setAccessTokenUrl(standIn.oauth2Configuration.getAccessTokenUrl());
		wrongSecret.setScopes(standIn.oauth2Configuration.getScopes());
		wrongSecret.setBasicAuthUsername(standIn.oauth2Configuration.getBasicAuthUsername());
		wrongSecret.setBasicAuthInPhrase(StandIn.value("not-the-secret"));
		// The 401 case uses the known binary, so only the refused token can make it fail; the 404
		// case uses valid credentials with an unknown binary.
		ImageURN known = ImageURN.create(StandIn.SITE, encodedImageId("XR-200001"), "1", StandIn.ICN);
		ImageURN unknown = ImageURN.create(StandIn.SITE, encodedImageId("XR-999999"), "1", StandIn.ICN);
		assertConnectionException(new FHIRDocRefImageProxy(standIn.fhirConfiguration, wrongSecret), known, "answered HTTP status 401");
		assertConnectionException(new FHIRDocRefImageProxy(standIn.fhirConfiguration, standIn.oauth2Configuration), unknown, "answered HTTP status 404");
	}

	/**
	 * Builds the image-id part of an ImageURN: the binary id wrapped in a DOCUMENT_REF_IMAGE
	 * payload and encoded.
	 */
	private static String encodedImageId(String binaryId)
	throws Exception
	{
		return CernerURNPayloadFactory.encodePayload(new CernerURNPayload(CernerURNPayloadType.DOCUMENT_REF_IMAGE, binaryId));
	}

	/**
	 * Fails if getImage returns normally; any exception other than ConnectionException propagates
	 * and also fails the test. The actual message is passed to assertTrue, so a mismatch shows it.
	 */
	private static void assertConnectionException(FHIRDocRefImageProxy proxy, ImageURN urn, String message)
	throws Exception
	{
		try
		{
			proxy.getImage(urn);
			fail("no ConnectionException for " + urn);
		}
		catch (ConnectionException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains(message));
		}
	}

	@Test
	public void queriesWithATokenTheServerDidNotIssueReportTheRefusal()
	throws Exception
	{
		// A token the server never issued; the proxy must absorb the refusal instead of throwing
		// it.
		FHIRDocRefDataSourceProxy proxy = new FHIRDocRefDataSourceProxy(null, standIn.fhirConfiguration, standIn.oauth2Configuration, "not-issued", EVENT_IDS);
		run(proxy, PERSON_ID, ndccl(PERSON_ID));
		// The job still ends, with a null result. The refusal goes into the error message, tagged
		// with the resource type and exception class, followed by '|' and a body starting with '{'
		// that holds the server's reason.
		assertTrue(proxy.isEventCompleted());
		assertNull(proxy.getResult());
		assertTrue(proxy.getErrorMessage(), proxy.getErrorMessage().startsWith("DocumentReference - ConnectionException: "));
		assertTrue(proxy.getErrorMessage(), proxy.getErrorMessage().contains("|{") && proxy.getErrorMessage().contains("Bearer token missing or not issued here"));
	}
}
