package gov.va.med.imaging.exchange.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Holds all bytes of an image stream in a ByteBuffer and reads them back as a stream.
 */
public class ByteBufferBackedImageInputStream
extends InputStream
{
	private final ByteBuffer buffer;

	/**
	 * @param inputStream	the stream to read to its end; it is closed afterwards
	 * @param size			the expected number of bytes, 0 when unknown; the bytes read decide
	 */
	public ByteBufferBackedImageInputStream(InputStream inputStream, int size)
	{
		// The whole source is read into memory and closed here, even when reading fails.
		try (InputStream in = inputStream)
		{
			buffer = ByteBuffer.wrap(in.readAllBytes());
		}
		catch (IOException ioX)
		{
			// A read failure is rethrown unchecked, since the constructor declares no IOException.
			throw new UncheckedIOException(ioX);
		}
	}

	@Override
	public int read()
	{
		// Masking to 0..255 keeps byte 0xFF from being returned as -1, the end-of-stream marker.
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] bytes, int offset, int length)
	{
		// A zero-length read returns 0 even at the end, as InputStream requires.
		if (length == 0)
			return 0;
		if (!buffer.hasRemaining())
			return -1;
		int count = Math.min(length, buffer.remaining());
		buffer.get(bytes, offset, count);
		return count;
	}

	@Override
	public int available()
	{
		// Exact, since every byte is already in memory.
		return buffer.remaining();
	}
}
