package gov.va.med.imaging.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers a virtual protocol (such as "fhir" or "fhirs") with the port its host serves, once
 * per JVM. A secure registration loads the given key and trust stores into the SSLContext that
 * https requests use from then on.
 */
public class ProtocolRegistration
{
	private final static Logger logger = LogManager.getLogger(ProtocolRegistration.class);
	/**
	 * Static, so a registration made through one instance is seen by all. ConcurrentHashMap allows
	 * registrations from several threads.
	 */
	private static final Map<String, Integer> registeredPorts = new ConcurrentHashMap<String, Integer>();

	private final String virtualProtocol;

	public ProtocolRegistration(String virtualProtocol)
	{
		this.virtualProtocol = virtualProtocol;
	}

	/**
	 * @throws IllegalArgumentException when the protocol has no URL handler in this JVM
	 */
	public URL createConnectionUrl(String httpProtocol, String host, int port)
	{
		try
		{
			return new URL(httpProtocol, host, port, "");
		}
		catch (MalformedURLException muX)
		{
			throw new IllegalArgumentException(muX);
		}
	}

	public void registerVirtualProtocol(int port)
	{
		// Registering the same protocol again replaces its earlier port.
		registeredPorts.put(virtualProtocol, port);
		logger.info("Virtual protocol '" + virtualProtocol + "' registered for port " + port);
	}

	/**
	 * Loads the stores that are given (a null url means none) into a TLS context that becomes the
	 * default of https requests; the protocol is registered only when that succeeds.
	 */
	public void registerSecureVirtualProtocol(String host, int port, String keystoreUrl, String keystorePass,
		String truststoreUrl, String truststorePass, int timeoutMs)
	{
		try
		{
			KeyManagerFactory keyManagerFactory = null;
			if (keystoreUrl != null)
			{
				keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The same passphrase opens both the store and the keys in it.
				keyManagerFactory.init(loadStore(keystoreUrl, keystorePass), keystorePass.toCharArray());
			}
			TrustManagerFactory trustManagerFactory = null;
			if (truststoreUrl != null)
			{
				trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(loadStore(truststoreUrl, truststorePass));
			}
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null manager array makes SSLContext fall back to the JVM's default key or trust
			// managers.
			sslContext.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
				trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
			// This applies to the whole JVM: every HttpsURLConnection made afterwards uses this
			// context, not only this protocol's.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			// Registration comes after the context is installed, so a failure in loading stores
			// leaves isProtocolHandlerRegistered false.
			registerVirtualProtocol(port);
		}
		catch (IOException | GeneralSecurityException x)
		{
			// Failures are logged, not thrown; callers see them only through
			// isProtocolHandlerRegistered.
			logger.error("Failed to register secure protocol '" + virtualProtocol + "' for " + host + ":" + port, x);
		}
	}

	private static KeyStore loadStore(String storeUrl, String storePass)
	throws IOException, GeneralSecurityException
	{
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// Any URL the JVM can open is accepted, such as a file: URL; the stream is closed after
		// loading.
		try (InputStream in = new URL(storeUrl).openStream())
		{
			// A null passphrase loads the store without checking its integrity.
			store.load(in, storePass == null ? null : storePass.toCharArray());
		}
		return store;
	}

	public boolean isProtocolHandlerRegistered()
	{
		return registeredPorts.containsKey(virtualProtocol);
	}
}
