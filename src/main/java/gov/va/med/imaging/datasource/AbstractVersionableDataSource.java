package gov.va.med.imaging.datasource;

import gov.va.med.imaging.artifactsource.ResolvedArtifactSource;

/**
 * Base of the data sources: the artifact source they serve and the protocol they speak.
 */
public abstract class AbstractVersionableDataSource
{
	/**
	 * Both are set once in the constructor; subclasses read them directly.
	 */
	protected final ResolvedArtifactSource resolvedArtifactSource;
	protected final String protocol;

	protected AbstractVersionableDataSource(ResolvedArtifactSource resolvedArtifactSource, String protocol)
	{
		this.resolvedArtifactSource = resolvedArtifactSource;
		this.protocol = protocol;
	}
}
