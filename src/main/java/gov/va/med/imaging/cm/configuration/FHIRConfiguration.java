/*
 * A plain settings bean with a getter and a setter per field and no checks, so each value is
 * whatever the loader supplies, and null or 0 when absent. The fields cover the server address,
 * the query paths, the identifier systems, the key and trust stores, and two timeouts.
 */
package gov.va.med.imaging.cm.configuration;

/**
 * Where and how the FHIR server is reached; a bean that ProviderConfiguration loads by the name
 * "FHIRConfiguration".
 */
public class FHIRConfiguration
{
	private String fhirProtocol;
	private String fhirHttpProtocol;
	private String fhirHost;
	/**
	 * The port is held as text, so a caller that needs a number must parse it.
	 */
	private String fhirPort;
	private String fhirPath;
	private String fhirDiagReportPath;
	private String fhirIcnSystemIdentifier;
	private String fhirFinSystemIdentifier;
	private String fhirKeystoreUrl;
	/**
	 * The passphrase sits in a ConfigurationValue holder, so reading it takes
	 * getFhirKeystoreInPhrase().getValue(); a missing entry leaves this reference itself null.
	 */
	private ConfigurationValue fhirKeystoreInPhrase;
	private String fhirTruststoreUrl;
	/**
	 * Same holder form as the keystore passphrase, with the same null case.
	 */
	private ConfigurationValue fhirTruststoreInPhrase;
	/**
	 * The timeouts are plain ints, so an unset one stays 0.
	 */
	private int connectionTimeoutMs;
	private int metaDataTimeoutMs;

	public String getFhirProtocol()
	{
		return fhirProtocol;
	}

	public void setFhirProtocol(String fhirProtocol)
	{
		this.fhirProtocol = fhirProtocol;
	}

	public String getFhirHttpProtocol()
	{
		return fhirHttpProtocol;
	}

	public void setFhirHttpProtocol(String fhirHttpProtocol)
	{
		this.fhirHttpProtocol = fhirHttpProtocol;
	}

	public String getFhirHost()
	{
		return fhirHost;
	}

	public void setFhirHost(String fhirHost)
	{
		this.fhirHost = fhirHost;
	}

	public String getFhirPort()
	{
		return fhirPort;
	}

	public void setFhirPort(String fhirPort)
	{
		this.fhirPort = fhirPort;
	}

	public String getFhirPath()
	{
		return fhirPath;
	}

	public void setFhirPath(String fhirPath)
	{
		this.fhirPath = fhirPath;
	}

	public String getFhirDiagReportPath()
	{
		return fhirDiagReportPath;
	}

	public void setFhirDiagReportPath(String fhirDiagReportPath)
	{
		this.fhirDiagReportPath = fhirDiagReportPath;
	}

	public String getFhirIcnSystemIdentifier()
	{
		return fhirIcnSystemIdentifier;
	}

	public void setFhirIcnSystemIdentifier(String fhirIcnSystemIdentifier)
	{
		this.fhirIcnSystemIdentifier = fhirIcnSystemIdentifier;
	}

	public String getFhirFinSystemIdentifier()
	{
		return fhirFinSystemIdentifier;
	}

	public void setFhirFinSystemIdentifier(String fhirFinSystemIdentifier)
	{
		this.fhirFinSystemIdentifier = fhirFinSystemIdentifier;
	}

	public String getFhirKeystoreUrl()
	{
		return fhirKeystoreUrl;
	}

	public void setFhirKeystoreUrl(String fhirKeystoreUrl)
	{
		this.fhirKeystoreUrl = fhirKeystoreUrl;
	}

	public ConfigurationValue getFhirKeystoreInPhrase()
	{
		return fhirKeystoreInPhrase;
	}

	/**
	 * Replaces the whole holder; the text inside is changed through the holder's own setValue.
	 */
	public void setFhirKeystoreInPhrase(ConfigurationValue fhirKeystoreInPhrase)
	{
		this.fhirKeystoreInPhrase = fhirKeystoreInPhrase;
	}

	public String getFhirTruststoreUrl()
	{
		return fhirTruststoreUrl;
	}

	public void setFhirTruststoreUrl(String fhirTruststoreUrl)
	{
		this.fhirTruststoreUrl = fhirTruststoreUrl;
	}

	public ConfigurationValue getFhirTruststoreInPhrase()
	{
		return fhirTruststoreInPhrase;
	}

	public void setFhirTruststoreInPhrase(ConfigurationValue fhirTruststoreInPhrase)
	{
		this.fhirTruststoreInPhrase = fhirTruststoreInPhrase;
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
