package gov.va.med.imaging.url.fhir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connection to the host of the "fhir" virtual protocol; connecting proves that the FHIR host
 * at the URL's host and port can be reached.
 */
public class FHIRConnection
extends URLConnection
{
	public FHIRConnection(URL url)
	{
		super(url);
	}

	/**
	 * Opens and closes a socket to the URL's host and port within the connect timeout.
	 */
	@Override
	public void connect()
	throws IOException
	{
		try (Socket socket = new Socket())
		{
			// A port of -1 means the URL names none, so the protocol's default port is used. A
			// timeout of 0 waits without limit.
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort() > 0 ? url.getPort() : url.getDefaultPort()), getConnectTimeout());
		}
		// Set only after the socket has connected and closed; a failure throws first and leaves it
		// false.
		connected = true;
	}
}
