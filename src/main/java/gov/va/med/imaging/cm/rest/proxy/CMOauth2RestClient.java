package gov.va.med.imaging.cm.rest.proxy;

import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;

/**
 * Gets OAuth2 access tokens for a given configuration.
 */
public class CMOauth2RestClient
{
	/**
	 * Requests a new token from the configured token service, with the configured client
	 * credentials and scopes joined by single spaces.
	 */
	public static String getOauth2AccessToken(Oauth2Configuration config)
	throws ConnectionException
	{
		// A new client is made on each call, so no token is cached and every call sends a request.
		CMOauth2TokenRestClient oauth2Client = new CMOauth2TokenRestClient(
			config.getAccessTokenUrl(),
			String.join(" ", config.getScopes()),
			config.getBasicAuthUsername().getValue(),
			config.getBasicAuthInPhrase().getValue(),
			config.getConnectionTimeoutMs(),
			config.getMetaDataTimeoutMs());
		// JSONException from org.json is unchecked and passes out of this method.
		oauth2Client.refreshAccessToken();
		return oauth2Client.getAccessToken();
	}
}
