package gov.va.med.imaging.fhir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.cm.async.CMAsyncThread;
import gov.va.med.imaging.cm.async.CMEventListenerInterface;
import gov.va.med.imaging.cm.rest.type.CammResult;
import gov.va.med.imaging.cm.rest.type.DocRefResult;
import gov.va.med.imaging.cm.rest.type.FhirReport;
import gov.va.med.imaging.cm.rest.type.FhirReportResults;
import gov.va.med.imaging.datasource.ProtocolRegistration;
import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.Patient;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.business.StudySetResult;
import gov.va.med.imaging.fhir.proxy.CernerFHIRPersonId;
import gov.va.med.imaging.fhir.proxy.FHIRDiagRptDataSourceProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDiagRptImageProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDocRefDataSourceProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDocRefImageProxy;
import gov.va.med.imaging.fhir.proxy.FHIREncounterDataSourceProxy;
import gov.va.med.imaging.fhir.proxy.FHIRProtocolRegistration;
import gov.va.med.imaging.fhir.stubs.CammArchiveStandIn;
import gov.va.med.imaging.fhir.stubs.NdCclQueryStandIn;
import gov.va.med.imaging.fhir.translator.FHIREncounterWrapper;
import gov.va.med.imaging.fhir.util.FHIRCommonUtilities;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test per job, through the proxies as the loading server joins them, on the stand-in's data.
 */
public class FHIRJobsTest
{
	/**
	 * The person id the test ICN resolves to; the proxies are always run for this person.
	 */
	static final String PERSON_ID = "12724066";
	static final PatientIdentifier PATIENT = PatientIdentifier.icnPatientIdentifier(StandIn.ICN);
	/**
	 * A LinkedHashSet keeps the ids in the order listed; tests that need another id copy this set
	 * rather than change it, since it is shared.
	 */
	static final Set<Long> EVENT_IDS = new LinkedHashSet<Long>(Arrays.asList(300001L, 200001L, 200003L, 200002L, 300002L, 300003L));

	/**
	 * Static and set once in startStandIn, then read by every test; no test replaces them.
	 */
	static StandIn standIn;
	static String token;

	@BeforeClass
	public static void startStandIn()
	throws Exception
	{
		standIn = new StandIn().storeConfigurations();
		// The token every proxy here is given; tokenIsFreshOnEveryCall compares a second fetch
		// against it.
		token = FHIRCommonUtilities.getOauth2AccessToken();
	}

	static CMAsyncThread run(CMEventListenerInterface listener, String personId, Object argument)
	throws InterruptedException
	{
		// Site and patient are the same for every run; only the listener, person id and argument
		// differ.
		CMAsyncThread thread = new CMAsyncThread(listener, personId, StandIn.SITE, PATIENT, null, argument);
		thread.start();
		// Join before returning, so the caller reads the listener's results only after the thread
		// has finished.
		thread.join();
		return thread;
	}

	static CMAsyncThread ndccl(String personId)
	throws InterruptedException
	{
		// No argument: the query thread stands first in the chain, and its finished thread becomes
		// the argument of the document and report proxies.
		return run(new NdCclQueryStandIn(), personId, null);
	}

	static FHIRDocRefDataSourceProxy docRefs(Set<Long> eventIds, CMAsyncThread cclThread)
	throws Exception
	{
		FHIRDocRefDataSourceProxy proxy = new FHIRDocRefDataSourceProxy(null, standIn.fhirConfiguration, standIn.oauth2Configuration, token, eventIds);
		// The thread passed as argument is the NdCcl query thread whose rows the proxy pairs its
		// results with; the person is always PERSON_ID.
		run(proxy, PERSON_ID, cclThread);
		return proxy;
	}

	static FHIRDiagRptDataSourceProxy diagRpts(Set<Long> eventIds, CMAsyncThread cclThread)
	throws Exception
	{
		FHIRDiagRptDataSourceProxy proxy = new FHIRDiagRptDataSourceProxy(null, standIn.fhirConfiguration, standIn.oauth2Configuration, token, eventIds);
		run(proxy, PERSON_ID, cclThread);
		return proxy;
	}

	static Set<String> groupIens(Iterable<Study> studies)
	{
		// A set, so the check ignores order and two studies with the same IEN count once.
		Set<String> iens = new HashSet<String>();
		studies.forEach(study -> iens.add(study.getGroupIen()));
		return iens;
	}

	static Study study(Iterable<Study> studies, String groupIen)
	{
		for (Study study : studies)
			if (groupIen.equals(study.getGroupIen()))
				return study;
		// Fails the test naming the IEN that was looked for, instead of handing a null to the
		// assertions that follow.
		throw new AssertionError("no study " + groupIen);
	}

	static void assertImageCountIsImagesHeld(Study study)
	{
		// Sums getImageCount over every series and checks it against the count stored on the
		// study, since Study does not keep the two equal itself.
		assertEquals(study.getSeries().stream().mapToInt(Series::getImageCount).sum(), study.getImageCount());
	}

	static byte[] pdf(String binaryId)
	{
		// The bytes a binary for this id is expected to decode to; ASCII, so each character is one
		// byte.
		return ("%PDF-1.4\n% stand-in document " + binaryId + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void tokenIsFreshOnEveryCall()
	throws Exception
	{
		String another = FHIRCommonUtilities.getOauth2AccessToken();
		// Thirty-six hex digits and hyphens, the text form of a UUID.
		assertTrue(another.matches("[0-9a-f-]{36}"));
		assertNotEquals(token, another);
	}

	@Test
	public void personIsResolvedFromTheIcn()
	throws Exception
	{
		CernerFHIRPersonId person = FHIRCommonUtilities.getCernerPersonId(standIn.fhirConfiguration, StandIn.ICN);
		assertEquals(PERSON_ID, person.getCernerPersonId());
		assertEquals("DOE, JANE A", person.getPersonResult().getName());
		assertEquals("123-45-6789", person.getPersonResult().getSsn());
		// Parsed at midnight in the default time zone, so the person's date of birth must be that
		// same instant.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1950-03-15"), person.getPersonResult().getDob());
		assertEquals(Patient.PatientSex.Female, person.getPersonResult().getPatientSex());
	}

	@Test
	public void encounterIsFoundByFin()
	{
		FHIREncounterWrapper encounter = FHIRCommonUtilities.getEncounterIdByFin("5550001");
		assertEquals("97701001", encounter.getEncounterId());
		assertEquals(PERSON_ID, encounter.getPersonId());
	}

	@Test
	public void encounterIsFoundById()
	{
		FHIREncounterWrapper encounter = FHIRCommonUtilities.getEncounterById("97701002");
		assertEquals("97701002", encounter.getEncounterId());
		assertEquals(PERSON_ID, encounter.getPersonId());
	}

	@Test
	public void encounterLocationsAreTheServiceProviders()
	throws Exception
	{
		FHIREncounterDataSourceProxy proxy = new FHIREncounterDataSourceProxy(null, standIn.fhirConfiguration, standIn.oauth2Configuration, token);
		// Here the argument is the list of encounter ids to look up, as text.
		run(proxy, PERSON_ID, Arrays.asList("97701001", "97701002"));
		Map<Long, String> expected = new HashMap<Long, String>();
		expected.put(97701001L, "Radiology Clinic");
		expected.put(97701002L, "Cardiology Clinic");
		// The locations map is keyed by the encounter ids as numbers, even though they went in as
		// strings.
		assertEquals(expected, proxy.getResult().getLocations());
		// No error shows as an empty message, not null.
		assertEquals("", proxy.getErrorMessage());
	}

	@Test
	public void documentReferencesBecomeSeriesEventsAndReports()
	throws Exception
	{
		// ndccl runs to completion before the document proxy starts.
		DocRefResult result = docRefs(EVENT_IDS, ndccl(PERSON_ID)).getResult();
		// 200003 holds only HTML and XML attachments; 200001 an HTML and a url-less one beside its PDF
		assertEquals(new HashSet<String>(Arrays.asList("200001", "200002", "300003")), result.getMap().keySet());
		Series series = result.getMap().get("200001");
		assertEquals(1, series.getImageCount());
		assertEquals("Chest X-Ray Report", series.getImages().iterator().next().getDescription());
		assertEquals("Report/200001", result.getEvents().get("200001"));
		assertTrue(result.getReports().get("200001").contains("Document Status: final"));
		assertEquals("DOE, JANE A", result.getPatientName());
	}

	@Test
	public void cclStudiesAreBuiltFromCammStudiesAndDocumentReferences()
	throws Exception
	{
		FHIRDocRefDataSourceProxy proxy = docRefs(EVENT_IDS, ndccl(PERSON_ID));
		CammResult camm = CammArchiveStandIn.getPatientStudies(PATIENT);
		// The test expects this call to take from camm the studies it joins: only the unmatched
		// 7004 is left afterwards.
		proxy.processCCL(camm);
		List<Study> cclStudies = proxy.getResult().getStudies();
		// the row of study UID 1.2.999.1.9 has no CAMM study and is skipped
		assertEquals(new HashSet<String>(Arrays.asList("7001", "7002", "7003")), groupIens(cclStudies));
		assertEquals(Arrays.asList("7004"), camm.getStudies().stream().map(Study::getGroupIen).collect(Collectors.toList()));
		// A study with no matching report keeps this placeholder text as its report.
		assertEquals("0^No Report for this Image", study(cclStudies, "7001").getRadiologyReport());
		assertImageCountIsImagesHeld(study(cclStudies, "7001"));
		assertImageCountIsImagesHeld(study(cclStudies, "7003"));
		Study chest = study(cclStudies, "7002");
		assertTrue(chest.getRadiologyReport().startsWith("Patient Name   : DOE, JANE A"));
		assertEquals("Report/200001", chest.getEvent());
		// both CAMM series hold the same one image: the second is dropped; the document reference's series follows
		assertEquals(Arrays.asList("CHEST 2 VIEWS", "Chest X-Ray Report"), chest.getSeries().stream()
			.flatMap(series -> series.getImages().stream()).map(Image::getDescription).collect(Collectors.toList()));
	}

	@Test
	public void finalDiagnosticReportsBecomeSortedStudies()
	throws Exception
	{
		// 300004 is final but presents no form: it adds nothing, and the other reports stay
		Set<Long> eventIds = new LinkedHashSet<Long>(EVENT_IDS);
		// Added to a copy, so EVENT_IDS stays the same for the other tests.
		eventIds.add(300004L);
		FhirReportResults results = diagRpts(eventIds, ndccl(PERSON_ID)).getResult();
		// Of the given ids, only 300001 and 300003 come back as reports, in that order.
		assertEquals(Arrays.asList(300001L, 300003L), results.getReportResultList().stream().map(FhirReport::getREventId).collect(Collectors.toList()));
		List<String> iens = results.getStudySetResult().getArtifacts().stream().map(Study::getGroupIen).collect(Collectors.toList());
		// Listed in the study set's own sorted order, the order Study.compareTo gives.
		assertEquals(Arrays.asList("R300001", "R300003"), iens);
		Study head = study(results.getStudySetResult().getArtifacts(), "R300001");
		assertEquals(1, head.getImageCount());
		assertEquals("CT Head Report", head.getDescription());
	}

	@Test
	public void documentReferencesPairedByNdCclRowsJoinTheReportStudies()
	throws Exception
	{
		// One query thread feeds both proxies, so they pair against the same rows.
		CMAsyncThread cclThread = ndccl(PERSON_ID);
		FHIRDiagRptDataSourceProxy proxy = diagRpts(EVENT_IDS, cclThread);
		// Document results are merged into the report proxy's result before it is read.
		proxy.addOtherResults(docRefs(EVENT_IDS, cclThread).getResult());
		StudySetResult studies = proxy.getResult().getStudySetResult();
		// 300003 is a DocumentReference and a DiagnosticReport too: neither its report study nor its pair is made twice
		assertEquals(new HashSet<String>(Arrays.asList("R300001", "R300003", "200001", "200002")), groupIens(studies.getArtifacts()));
		assertEquals("1.2.999.1.2", study(studies.getArtifacts(), "200001").getStudyUid());
		assertEquals("", study(studies.getArtifacts(), "200002").getNoteTitle());
		assertImageCountIsImagesHeld(study(studies.getArtifacts(), "200001"));
		// The pairs of study UID and report the joins produced.
		assertEquals(4, proxy.getResult().getSIUIDReportPairs().size());
	}

	@Test
	public void reportSeriesArePutOntoTheImageStudies()
	throws Exception
	{
		CMAsyncThread cclThread = ndccl(PERSON_ID);
		FHIRDiagRptDataSourceProxy proxy = diagRpts(EVENT_IDS, cclThread);
		proxy.addOtherResults(docRefs(EVENT_IDS, cclThread).getResult());
		StudySetResult imageStudies = StudySetResult.createFullResult(new TreeSet<Study>(CammArchiveStandIn.getPatientStudies(PATIENT).getStudies()));
		proxy.processCCL(imageStudies);
		// The ids of the image studies a report was joined to; 7004 is not among them.
		assertEquals(new HashSet<String>(Arrays.asList("7001", "7002", "7003")), new HashSet<String>(proxy.getResult().getIdList()));
		Study head = study(imageStudies.getArtifacts(), "7001");
		Series reportSeries = study(proxy.getResult().getStudySetResult().getArtifacts(), "R300001").getSeries().iterator().next();
		// Series do not override equals, so this checks that the report study's own series object
		// was added to the image study.
		assertTrue(head.getSeries().contains(reportSeries));
		// The study's stored count after the join.
		assertEquals(3, head.getImageCount());
		// 7004, left unjoined, keeps its single series.
		assertEquals(1, study(imageStudies.getArtifacts(), "7004").getSeries().size());
	}

	@Test
	public void documentReferenceImageIsTheDecodedBinary()
	throws Exception
	{
		Image image = docRefs(EVENT_IDS, ndccl(PERSON_ID)).getResult().getMap().get("200001").getImages().iterator().next();
		// The image stream holds every byte in memory, so readAllBytes gives the whole decoded
		// binary.
		byte[] bytes = new FHIRDocRefImageProxy(standIn.fhirConfiguration, standIn.oauth2Configuration).getImage(image.getImageUrn()).getImageStream().readAllBytes();
		assertArrayEquals(pdf("XR-200001"), bytes);
	}

	@Test
	public void diagnosticReportImageIsTheDecodedBinary()
	throws Exception
	{
		StudySetResult studies = diagRpts(EVENT_IDS, ndccl(PERSON_ID)).getResult().getStudySetResult();
		// The report study's first image is the one whose URN the image proxy fetches.
		Image image = study(studies.getArtifacts(), "R300003").getFirstImage();
		byte[] bytes = new FHIRDiagRptImageProxy(standIn.fhirConfiguration, standIn.oauth2Configuration).getImage(image.getImageUrn()).getImageStream().readAllBytes();
		assertArrayEquals(pdf("DR-300003"), bytes);
	}

	@Test
	public void fhirProtocolIsRegistered()
	throws Exception
	{
		FHIRProtocolRegistration.registerFhirProtocol(standIn.fhirConfiguration);
		// Checks the registration by protocol name, through a ProtocolRegistration made fresh for
		// "fhir".
		assertTrue(new ProtocolRegistration("fhir").isProtocolHandlerRegistered());
	}
}
