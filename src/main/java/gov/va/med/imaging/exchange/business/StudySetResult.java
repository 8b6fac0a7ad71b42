package gov.va.med.imaging.exchange.business;

import java.util.Collection;
import java.util.SortedSet;

/**
 * The studies a query returned, kept in their sorted set.
 */
public class StudySetResult
{
	private final SortedSet<Study> artifacts;

	private StudySetResult(SortedSet<Study> artifacts)
	{
		this.artifacts = artifacts;
	}

	/**
	 * A result holding every study found; the set itself is kept, so studies added to it later
	 * belong to the result.
	 */
	public static StudySetResult createFullResult(SortedSet<Study> artifacts)
	{
		return new StudySetResult(artifacts);
	}

	/**
	 * Returns the sorted set itself, in its order; changes made through it change the result.
	 */
	public Collection<Study> getArtifacts()
	{
		return artifacts;
	}

	public int getArtifactSize()
	{
		return artifacts.size();
	}
}
