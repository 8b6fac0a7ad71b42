/*
 * Sends an authenticated GET for FHIR JSON and hands back the raw client response, using the base
 * REST client's request for the URL, media type and timeouts.
 */
package gov.va.med.imaging.fhir.proxy;

import com.sun.jersey.api.client.ClientResponse;

import gov.va.med.imaging.proxy.rest.AbstractRestClient;

import java.io.InputStream;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FHIRRestGetClient
extends AbstractRestClient
{
	private final static String httpHeaderConnection = "Connection";
	private final static String httpHeaderContentType = "Content-Type";	
	private final static String httpHeaderCacheControl = "cache-control";	
	private final static String httpHeaderAccept = "Accept";
	private final static String httpHeaderAuthorization = "Authorization";
	private final static String TOKEN_TYPE = "Bearer";
	private final static Logger logger = LogManager.getLogger(FHIRRestGetClient.class);

	
	private String accessToken;
	
	public FHIRRestGetClient(String url, String accessToken, MediaType mediaType, int connectionTimeoutMs, int metadataTimeoutMs)
	{
		super(url, mediaType, connectionTimeoutMs, metadataTimeoutMs);
		this.accessToken = accessToken;
	}
	
	@Override
	protected <T> ClientResponse executeMethodInternal(Class<T> c)
	{
	    // Every request asks for FHIR JSON and carries the stored access token as a Bearer
	    // authorization header.
	    getRequest().header( httpHeaderAccept, "application/json+fhir" );
	    getRequest().header( httpHeaderAuthorization, TOKEN_TYPE + " " + accessToken);
		return getRequest().get(ClientResponse.class);
	}

	/**
	 * This client adds no transaction headers of its own.
	 */
	@Override
	protected void addTransactionHeaders()
	{
	}
	
	
	/**
	 * Returns the ClientResponse itself rather than a parsed body, so the caller reads the body
	 * and the status from it.
	 */
	public ClientResponse getInputStreamResponse()
	{
		return executeMethodInternal(InputStream.class);
	}
	
	
	
	
}
