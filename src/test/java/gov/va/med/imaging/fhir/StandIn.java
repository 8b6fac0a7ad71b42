package gov.va.med.imaging.fhir;

import gov.va.med.imaging.cm.configuration.ConfigurationValue;
import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.datasource.ProviderConfiguration;
import gov.va.med.imaging.fhir.stubs.FHIRStandInServer;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Test helper: the FHIR and token stand-in on a free loopback port, with both stored
 * configurations written to a directory of their own and pointed at it.
 */
public class StandIn
{
	public static final String ICN = "1012345678V123456";
	public static final String SITE = "200";

	public final FHIRStandInServer server = new FHIRStandInServer();
	public final FHIRConfiguration fhirConfiguration = new FHIRConfiguration();
	public final Oauth2Configuration oauth2Configuration = new Oauth2Configuration();

	/**
	 * Serves http on a free port; the FHIR configuration names that port and "fhir".
	 */
	public StandIn()
	throws Exception
	{
		// Port 0 takes a free port; start returns the one it bound, and the rest of the
		// configuration uses it.
		int port = server.start(0);
		fhirConfiguration.setFhirProtocol("fhir");
		fhirConfiguration.setFhirHttpProtocol("http");
		fhirConfiguration.setFhirHost("localhost");
		fhirConfiguration.setFhirPort(String.valueOf(port));
		fhirConfiguration.setFhirPath("fhir/r4");
		fhirConfiguration.setFhirDiagReportPath("fhir/r4");
		fhirConfiguration.setFhirIcnSystemIdentifier("urn:oid:2.999.1.1");
		fhirConfiguration.setFhirFinSystemIdentifier("urn:oid:2.999.1.2");
		// Requests give up after 5 seconds instead of hanging a test.
		fhirConfiguration.setConnectionTimeoutMs(5000);
		fhirConfiguration.setMetaDataTimeoutMs(5000);
		// The token endpoint is served by the same server and port as FHIR.
		oauth2Configuration.setAccessTokenUrl("http://localhost:" + port + "/oauth2/token");
		// A modifiable list; Arrays.asList alone is fixed-size.
		oauth2Configuration.setScopes(new ArrayList<String>(Arrays.asList("system/Person.read", "system/Binary.read")));
		oauth2Configuration.setBasicAuthUsername(value("imaging-exchange"));
		oauth2Configuration.setBasicAuthInPhrase(value("stand-in-secret"));
		oauth2Configuration.setConnectionTimeoutMs(5000);
		oauth2Configuration.setMetaDataTimeoutMs(5000);
	}

	/**
	 * Wraps plain text in the ConfigurationValue type that the configurations take for names and
	 * secrets.
	 */
	public static ConfigurationValue value(String text)
	{
		ConfigurationValue value = new ConfigurationValue();
		value.setValue(text);
		return value;
	}

	/**
	 * Stores both configurations where ProviderConfiguration loads them from.
	 */
	public StandIn storeConfigurations()
	throws Exception
	{
		File dir = Files.createTempDirectory("config").toFile();
		// The file names pair the class name with version 1.0, the name and version
		// FHIRProxyExample loads by.
		write(new File(dir, "FHIRConfiguration-1.0.xml"), fhirConfiguration);
		write(new File(dir, "Oauth2Configuration-1.0.xml"), oauth2Configuration);
		// A JVM-wide property, so every later ProviderConfiguration load in this JVM reads this
		// directory.
		System.setProperty(ProviderConfiguration.CONFIGURATION_DIR_PROPERTY, dir.getPath());
		return this;
	}

	private static void write(File file, Object configuration)
	throws Exception
	{
		// Closing the encoder flushes the XML; without it the file can be left incomplete.
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file)))
		{
			encoder.writeObject(configuration);
		}
	}

	/**
	 * The number of ids in each _id query of this resource type that the stand-in answered, in
	 * order.
	 */
	public List<Integer> batchSizes(String resourceType)
	{
		// "GET /fhir/r4/Encounter?_id=97701001,97701002" counts as 2. Requests without _id are
		// skipped.
		String prefix = "GET /fhir/r4/" + resourceType + "?_id=";
		return server.getRequests().stream().filter(request -> request.startsWith(prefix))
			.map(request -> request.substring(prefix.length()).split(",").length).collect(Collectors.toList());
	}
}
