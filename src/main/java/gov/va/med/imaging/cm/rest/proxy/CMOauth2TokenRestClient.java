/*
 * Sends a client-credentials token request on each refresh. The constructor fixes the endpoint,
 * scopes and credentials, the overrides build the Basic header and the form-encoded POST, and
 * refreshAccessToken keeps the returned token until the next refresh.
 */
package gov.va.med.imaging.cm.rest.proxy;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.util.Base64;

import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.proxy.rest.AbstractRestClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks an OAuth2 token service for an access token with the client credentials grant.
 */
public class CMOauth2TokenRestClient
extends AbstractRestClient
{
	private final static String httpHeaderAuthorization = "Authorization";
	private final static String utf8 = "UTF-8";

	private final String scopes;
	private final String clientId;
	private final String clientSecret;
	private String accessToken;

	public CMOauth2TokenRestClient(String tokenUrl, String scopes, String clientId, String clientSecret, int connectionTimeoutMs, int metadataTimeoutMs)
	{
		super(tokenUrl, MediaType.APPLICATION_JSON_TYPE, connectionTimeoutMs, metadataTimeoutMs);
		this.scopes = scopes;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/**
	 * Requests a new token and keeps it; a refused request leaves the previous token.
	 */
	public void refreshAccessToken()
	throws ConnectionException, JSONException
	{
		String response = executeRequest(String.class);
		// Parsing throws JSONException when the body is not JSON or lacks access_token; the field
		// then keeps the earlier token, or null before the first success.
		accessToken = new JSONObject(response).getString("access_token");
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	@Override
	protected <T> ClientResponse executeMethodInternal(Class<T> c)
	{
		try
		{
			// The scopes arrive space-separated, and URL encoding turns "a b" into "a+b" in the
			// form body.
			String form = "grant_type=client_credentials&scope=" + URLEncoder.encode(scopes, utf8);
			return getRequest().type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).post(ClientResponse.class, form);
		}
		catch (UnsupportedEncodingException ueX)
		{
			// The platform always supports UTF-8, so this branch only turns the checked exception
			// into an unchecked one.
			throw new IllegalStateException(ueX);
		}
	}

	/**
	 * The client credentials go with every token request, as Basic authorization.
	 */
	@Override
	protected void addTransactionHeaders()
	{
		// For client id "app" and secret "pw" the header is "Basic " followed by the Base64 of
		// "app:pw".
		String credentials = new String(Base64.encode(clientId + ":" + clientSecret), StandardCharsets.US_ASCII);
		getRequest().header(httpHeaderAuthorization, "Basic " + credentials);
	}
}
