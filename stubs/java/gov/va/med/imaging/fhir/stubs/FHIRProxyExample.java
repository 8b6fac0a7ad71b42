package gov.va.med.imaging.fhir.stubs;

import gov.va.med.PatientIdentifier;
import gov.va.med.imaging.cm.CCLQResponse;
import gov.va.med.imaging.cm.async.CMAsyncThread;
import gov.va.med.imaging.cm.async.CMEventListenerInterface;
import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.cm.rest.type.CammResult;
import gov.va.med.imaging.cm.rest.type.DocRefResult;
import gov.va.med.imaging.cm.rest.type.FhirReport;
import gov.va.med.imaging.cm.rest.type.PersonResult;
import gov.va.med.imaging.datasource.ProviderConfiguration;
import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.ImageStreamResponse;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.business.StudySetResult;
import gov.va.med.imaging.fhir.proxy.CernerFHIRPersonId;
import gov.va.med.imaging.fhir.proxy.FHIRDiagRptDataSourceProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDiagRptImageProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDocRefDataSourceProxy;
import gov.va.med.imaging.fhir.proxy.FHIRDocRefImageProxy;
import gov.va.med.imaging.fhir.proxy.FHIREncounterDataSourceProxy;
import gov.va.med.imaging.fhir.translator.FHIREncounterWrapper;
import gov.va.med.imaging.fhir.util.FHIRCommonUtilities;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * EXAMPLE standing in for the imaging exchange server that loads the proxies, which is not part
 * of this project: against the running FHIRStandInServer it loads both configurations and runs
 * every job in the server's order, printing each result.
 * 
 * Run: FHIRProxyExample [icn [fin [encounterId]]]
 */
public class FHIRProxyExample
{
	private static final String CERNER_SITE_NUMBER = "200";

	public static void main(String[] args)
	throws Exception
	{
		String icn = args.length > 0 ? args[0] : "1012345678V123456";
		String fin = args.length > 1 ? args[1] : "5550001";
		String encounterId = args.length > 2 ? args[2] : "97701002";
		TransactionContextFactory.get().setDisplayIdentity("FHIR proxy example");
		FHIRConfiguration fhirConfig = (FHIRConfiguration) new ProviderConfiguration("FHIRConfiguration", 1.0).loadConfiguration();
		Oauth2Configuration oauth2Config = (Oauth2Configuration) new ProviderConfiguration("Oauth2Configuration", 1.0).loadConfiguration();

		String token = FHIRCommonUtilities.getOauth2AccessToken();
		System.out.println("Access token: " + token);

		CernerFHIRPersonId person = FHIRCommonUtilities.getCernerPersonId(fhirConfig, token, icn);
		PersonResult personResult = person.getPersonResult();
		if (personResult == null)
		{
			System.out.println("No person for ICN " + icn + ": " + person.getErrorMessage());
			return;
		}
		System.out.println("Person for ICN " + icn + ": id " + person.getCernerPersonId() + ", " + personResult.getName()
			+ ", SSN " + personResult.getSsn() + ", born " + personResult.getDob() + ", " + personResult.getPatientSex());

		List<String> encounterIds = new ArrayList<String>();
		for (FHIREncounterWrapper encounter : new FHIREncounterWrapper[] {FHIRCommonUtilities.getEncounterIdByFin(fin), FHIRCommonUtilities.getEncounterById(encounterId)})
		{
			System.out.println("Encounter: " + (encounter == null ? "not found" : encounter.getEncounterId() + " of person " + encounter.getPersonId()));
			if (encounter != null)
				encounterIds.add(encounter.getEncounterId());
		}

		PatientIdentifier patientIdentifier = PatientIdentifier.icnPatientIdentifier(icn);
		String personId = person.getCernerPersonId();
		CMAsyncThread cclThread = start(new NdCclQueryStandIn(), personId, patientIdentifier, null);
		cclThread.join();
		Set<Long> eventIds = new LinkedHashSet<Long>();
		for (CCLQResponse row : ((NdCclQueryStandIn) cclThread.getListener()).getResult())
		{
			System.out.println("ND-CCL row: event " + row.getEventId() + ", study UID " + row.getSiUID());
			eventIds.add(row.getEventId());
		}

		FHIREncounterDataSourceProxy encounters = new FHIREncounterDataSourceProxy(null, fhirConfig, oauth2Config, token);
		FHIRDocRefDataSourceProxy docRefs = new FHIRDocRefDataSourceProxy(null, fhirConfig, oauth2Config, token, eventIds);
		FHIRDiagRptDataSourceProxy diagRpts = new FHIRDiagRptDataSourceProxy(null, fhirConfig, oauth2Config, token, eventIds);
		for (CMAsyncThread thread : new CMAsyncThread[] {start(encounters, personId, patientIdentifier, encounterIds),
			start(docRefs, personId, patientIdentifier, cclThread), start(diagRpts, personId, patientIdentifier, cclThread)})
			thread.join();
		System.out.println("Encounter locations: " + encounters.getResult().getLocations() + encounters.getErrorMessage());

		DocRefResult docRefResult = docRefs.getResult();
		System.out.println("Document references of " + docRefResult.getPatientName() + ": events " + docRefResult.getEvents() + docRefs.getErrorMessage());
		for (Series series : docRefResult.getMap().values())
			printSeries("  DocumentReference", series);

		CammResult camm = CammArchiveStandIn.getPatientStudies(patientIdentifier);
		docRefs.processCCL(camm);
		for (Study study : docRefResult.getStudies())
			printStudy("CCL study", study);
		for (Study study : camm.getStudies())
			printStudy("CAMM study left", study);

		for (FhirReport report : diagRpts.getResult().getReportResultList())
			System.out.println("Diagnostic report: " + report.putToString() + diagRpts.getErrorMessage());
		Image diagRptImage = diagRpts.getResult().getStudySetResult().getArtifacts().iterator().next().getFirstImage();
		diagRpts.addOtherResults(docRefResult);
		for (Study study : diagRpts.getResult().getStudySetResult().getArtifacts())
			printStudy("Report study", study);

		SortedSet<Study> imageStudies = new TreeSet<Study>(docRefResult.getStudies());
		imageStudies.addAll(camm.getStudies());
		diagRpts.processCCL(StudySetResult.createFullResult(imageStudies));
		System.out.println("Image studies changed by the report series: " + diagRpts.getResult().getIdList());

		Image docRefImage = docRefResult.getMap().values().iterator().next().getImages().iterator().next();
		printImage("Document reference image", docRefImage, new FHIRDocRefImageProxy(fhirConfig, oauth2Config).getImage(docRefImage.getImageUrn()));
		printImage("Diagnostic report image", diagRptImage, new FHIRDiagRptImageProxy(fhirConfig, oauth2Config).getImage(diagRptImage.getImageUrn()));
	}

	private static CMAsyncThread start(CMEventListenerInterface listener, String personId, PatientIdentifier patientIdentifier, Object argument)
	{
		CMAsyncThread thread = new CMAsyncThread(listener, personId, CERNER_SITE_NUMBER, patientIdentifier, null, argument);
		thread.start();
		return thread;
	}

	private static void printSeries(String label, Series series)
	{
		System.out.println(label + " series " + series.getSeriesNumber() + ": " + series.getImageCount() + " image(s)");
		for (Image image : series.getImages())
			System.out.println("    " + image.getImageNumber() + " - " + image.getImageUrn());
	}

	private static void printStudy(String label, Study study)
	{
		System.out.println(label + " " + study.getGroupIen() + " (study UID " + study.getStudyUid() + ", " + study.getImageCount()
			+ " images), report: " + String.valueOf(study.getRadiologyReport()).split(System.lineSeparator())[0]);
		for (Series series : study.getSeries())
			printSeries("  ", series);
	}

	private static void printImage(String label, Image image, ImageStreamResponse response)
	throws Exception
	{
		System.out.println(label + " " + image.getImageNumber() + ": " + response.getImageStream().readAllBytes().length
			+ " bytes, " + response.getImageFormat() + ", " + response.getImageQuality());
	}
}
