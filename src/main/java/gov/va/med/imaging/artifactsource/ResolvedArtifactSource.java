package gov.va.med.imaging.artifactsource;

/**
 * An artifact source whose location has been resolved.
 */
public interface ResolvedArtifactSource
{
}
