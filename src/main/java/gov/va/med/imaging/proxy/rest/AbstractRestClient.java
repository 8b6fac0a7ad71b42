package gov.va.med.imaging.proxy.rest;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the REST clients: one request to one url, through a Jersey client with the given
 * connect and read timeouts.
 */
public abstract class AbstractRestClient
{
	private final static Logger logger = LogManager.getLogger(AbstractRestClient.class);

	private final String url;
	private final WebResource.Builder request;
	/**
	 * Holds the text of the last failure. A later success does not clear it.
	 */
	private String debugErrorMessage = "";

	public AbstractRestClient(String url, MediaType mediaType, int connectionTimeoutMs, int metadataTimeoutMs)
	{
		this.url = url;
		// One Jersey client per instance with its own timeouts. The builder keeps the accept type
		// for every call.
		Client client = Client.create();
		client.setConnectTimeout(connectionTimeoutMs);
		// Both timeouts are in milliseconds. The read timeout is how long to wait for an answer
		// once connected.
		client.setReadTimeout(metadataTimeoutMs);
		this.request = client.resource(url).accept(mediaType);
	}

	/**
	 * The same builder on every call, so headers added through it all go with the request.
	 */
	protected WebResource.Builder getRequest()
	{
		return request;
	}

	/**
	 * Sends the request and gives the entity of a 2xx answer; any other status, or a failure to
	 * reach the server, is a ConnectionException, with the server's answer kept in
	 * getDebugErrorMessage().
	 */
	public <T> T executeRequest(Class<T> c)
	throws ConnectionException
	{
		// Headers must be on the builder before executeMethodInternal sends it.
		addTransactionHeaders();
		int status;
		try
		{
			ClientResponse response = executeMethodInternal(c);
			status = response.getStatus();
			// Any 2xx status counts as success: 204 / 100 is 2.
			if (status / 100 == 2)
				return response.getEntity(c);
			// The body is read as text for the debug message; a response without a body gives "".
			debugErrorMessage = response.hasEntity() ? response.getEntity(String.class) : "";
		}
		catch (ClientHandlerException chX)
		{
			// A transport failure also keeps its message for getDebugErrorMessage.
			debugErrorMessage = chX.getMessage();
			throw new ConnectionException("Request to " + url + " failed: " + chX.getMessage(), chX);
		}
		// Only the debug log carries the server's answer; the exception names just the url and
		// status.
		logger.debug("Request to " + url + " answered " + status + ": " + debugErrorMessage);
		throw new ConnectionException("Request to " + url + " answered HTTP status " + status);
	}

	public String getDebugErrorMessage()
	{
		return debugErrorMessage;
	}

	protected abstract <T> ClientResponse executeMethodInternal(Class<T> c);

	protected abstract void addTransactionHeaders();
}
