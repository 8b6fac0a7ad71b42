/*
 * A settings bean for token requests: the token service URL, the scope list, client credentials in
 * ConfigurationValue holders, and two timeouts. Each accessor stores or returns the reference
 * unchanged, with no checks.
 */
package gov.va.med.imaging.cm.configuration;

import java.util.List;

/**
 * The OAuth2 token service and the client credentials used with it; a bean that
 * ProviderConfiguration loads by the name "Oauth2Configuration".
 */
public class Oauth2Configuration
{
	private String accessTokenUrl;
	/**
	 * The list is stored by reference, so a change a caller makes to it after setScopes shows here
	 * too.
	 */
	private List<String> scopes;
	/**
	 * CMOauth2RestClient reads both holders through getValue() with no null check, so both must be
	 * set before a token is requested.
	 */
	private ConfigurationValue basicAuthUsername;
	private ConfigurationValue basicAuthInPhrase;
	private int connectionTimeoutMs;
	private int metaDataTimeoutMs;

	public String getAccessTokenUrl()
	{
		return accessTokenUrl;
	}

	public void setAccessTokenUrl(String accessTokenUrl)
	{
		this.accessTokenUrl = accessTokenUrl;
	}

	public List<String> getScopes()
	{
		return scopes;
	}

	public void setScopes(List<String> scopes)
	{
		this.scopes = scopes;
	}

	public ConfigurationValue getBasicAuthUsername()
	{
		return basicAuthUsername;
	}

	public void setBasicAuthUsername(ConfigurationValue basicAuthUsername)
	{
		this.basicAuthUsername = basicAuthUsername;
	}

	public ConfigurationValue getBasicAuthInPhrase()
	{
		return basicAuthInPhrase;
	}

	public void setBasicAuthInPhrase(ConfigurationValue basicAuthInPhrase)
	{
		this.basicAuthInPhrase = basicAuthInPhrase;
	}

	public int getConnectionTimeoutMs()
	{
		return connectionTimeoutMs;
	}

	public void setConnectionTimeoutMs(int connectionTimeoutMs)
	{
		this.connectionTimeoutMs = connectionTimeoutMs;
	}

	public int getMetaDataTimeoutMs()
	{
		return metaDataTimeoutMs;
	}

	public void setMetaDataTimeoutMs(int metaDataTimeoutMs)
	{
		this.metaDataTimeoutMs = metaDataTimeoutMs;
	}
}
