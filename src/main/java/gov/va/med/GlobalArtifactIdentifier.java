package gov.va.med;

/**
 * Identifies an artifact across all sites; toString() gives its URN text.
 */
public interface GlobalArtifactIdentifier
{
}
