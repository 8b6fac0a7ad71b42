package gov.va.med.imaging.exchange.business;

import gov.va.med.imaging.exchange.enums.ImageQuality;
import gov.va.med.imaging.exchange.storage.ByteBufferBackedImageInputStream;

/**
 * An image as a data source returned it: its bytes, quality and media type.
 */
public class ImageStreamResponse
{
	/**
	 * The stream is fixed at construction. Quality and media type stay null until they are set.
	 */
	private final ByteBufferBackedImageInputStream imageStream;
	private ImageQuality imageQuality;
	private String mediaType;

	public ImageStreamResponse(ByteBufferBackedImageInputStream imageStream)
	{
		this.imageStream = imageStream;
	}

	/**
	 * The same stream is returned each time, so bytes read by one caller are gone for the next.
	 */
	public ByteBufferBackedImageInputStream getImageStream()
	{
		return imageStream;
	}

	public ImageQuality getImageQuality()
	{
		return imageQuality;
	}

	public void setImageQuality(ImageQuality imageQuality)
	{
		this.imageQuality = imageQuality;
	}

	public void setMediaType(String mediaType)
	{
		this.mediaType = mediaType;
	}

	/**
	 * The format received is the media type the data source gave, null until one is set.
	 */
	public String getImageFormat()
	{
		return mediaType;
	}
}
