/*
 * Collects a series' images in the order they were added, alongside its number, UID and IEN; the
 * image count is always the size of that set, so it cannot disagree with the images held.
 */
package gov.va.med.imaging.exchange.business;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * A series of a study: its images in the order they were added.
 */
public class Series
{
	private String seriesNumber;
	private String seriesUid;
	private String seriesIen;
	/**
	 * Membership goes by Image equality, which is object identity here: adding the same Image
	 * object twice keeps one, while two Image objects with the same URN are both kept.
	 */
	private final Set<Image> images = new LinkedHashSet<Image>();

	public String getSeriesNumber()
	{
		return seriesNumber;
	}

	public void setSeriesNumber(String seriesNumber)
	{
		this.seriesNumber = seriesNumber;
	}

	public String getSeriesUid()
	{
		return seriesUid;
	}

	public void setSeriesUid(String seriesUid)
	{
		this.seriesUid = seriesUid;
	}

	public void setSeriesIen(String seriesIen)
	{
		this.seriesIen = seriesIen;
	}

	public Set<Image> getImages()
	{
		// The live set, not a copy: images a caller adds to it count toward getImageCount.
		return images;
	}

	public int getImageCount()
	{
		return images.size();
	}

	public void addImage(Image image)
	{
		images.add(image);
	}

	public void addImages(SortedSet<Image> sortedImages)
	{
		// The sorted set's iteration order is appended after any images already present.
		images.addAll(sortedImages);
	}
}
