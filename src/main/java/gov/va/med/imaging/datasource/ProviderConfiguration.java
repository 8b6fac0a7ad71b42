package gov.va.med.imaging.datasource;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a stored provider configuration by name and version: the bean file
 * "&lt;name&gt;-&lt;version&gt;.xml", written by java.beans.XMLEncoder, in the directory that the
 * system property "imaging.configuration.dir" names ("config" by default).
 */
public class ProviderConfiguration
{
	public static final String CONFIGURATION_DIR_PROPERTY = "imaging.configuration.dir";

	private final String name;
	private final double version;

	public ProviderConfiguration(String name, double version)
	{
		this.name = name;
		this.version = version;
	}

	public Object loadConfiguration()
	throws IOException
	{
		// The version is a double, so version 1 gives "name-1.0.xml". A missing file throws
		// FileNotFoundException, an IOException, from the next line.
		File file = new File(System.getProperty(CONFIGURATION_DIR_PROPERTY, "config"), name + "-" + version + ".xml");
		// Closing the decoder also closes the file stream, even when readObject throws.
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file))))
		{
			return decoder.readObject();
		}
	}
}
