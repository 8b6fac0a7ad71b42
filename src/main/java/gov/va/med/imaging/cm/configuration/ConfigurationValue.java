package gov.va.med.imaging.cm.configuration;

/**
 * A configured text value, such as a client id or a store's passphrase, given as it is stored.
 */
public class ConfigurationValue
{
	/**
	 * Null until setValue is called.
	 */
	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
