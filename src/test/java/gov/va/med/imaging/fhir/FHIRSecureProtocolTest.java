/*
 * Shows that with the "fhirs" protocol a Person lookup succeeds over https against a server whose
 * certificate is self-signed, which works only if the configured stores are the ones in use. The
 * test makes the keystore with the JDK's keytool, starts the secure listener on it, and points the
 * FHIR configuration at that port and store. It then fetches a token and looks up the person.
 */
package gov.va.med.imaging.fhir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.rest.proxy.CMOauth2RestClient;
import gov.va.med.imaging.datasource.ProtocolRegistration;
import gov.va.med.imaging.fhir.util.FHIRCommonUtilities;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The "fhirs" protocol, in a JVM of its own: the stand-in serves https with a key made for the
 * test, and the registration loads that key's store as key and trust store for the requests.
 */
public class FHIRSecureProtocolTest
{
	@Test
	public void fhirsLoadsTheStoresThatHttpsRequestsUse()
	throws Exception
	{
		File keystore = new File(Files.createTempDirectory("tls").toFile(), "stand-in.p12");
		// Makes a self-signed RSA key for localhost with a matching SAN, so host name checks pass,
		// valid for two days in a PKCS12 store.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stand-in",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", keystore.getPath(), "-storepass", "stand-in", "-keypass", "stand-in").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		StandIn standIn = new StandIn();
		FHIRConfiguration config = standIn.fhirConfiguration;
		config.setFhirProtocol("fhirs");
		config.setFhirHttpProtocol("https");
		// Port 0 lets the server pick a free port, and startSecure returns the one it bound.
		config.setFhirPort(String.valueOf(standIn.server.startSecure(0, keystore.getPath(), "stand-in")));
		config.setFhirKeystoreUrl(keystore.toURI().toString());
		config.setFhirKeystoreInPhrase(StandIn.value("stand-in"));
		// The same store also serves as the trust store, since a self-signed certificate is its
		// own issuer.
		config.setFhirTruststoreUrl(keystore.toURI().toString());
		config.setFhirTruststoreInPhrase(StandIn.value("stand-in"));

		// The token URL still uses plain http, so the token is fetched without the https setup.
		String token = CMOauth2RestClient.getOauth2AccessToken(standIn.oauth2Configuration);
		assertEquals("12724066", FHIRCommonUtilities.getCernerPersonId(config, token, StandIn.ICN).getCernerPersonId());
		assertTrue(new ProtocolRegistration("fhirs").isProtocolHandlerRegistered());
	}
}
