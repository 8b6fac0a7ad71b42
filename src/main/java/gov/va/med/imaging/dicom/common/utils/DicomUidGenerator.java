package gov.va.med.imaging.dicom.common.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

/**
 * Generates DICOM UIDs.
 */
public class DicomUidGenerator
{
	/**
	 * The UID is a random UUID written as a number under the "2.25" arc, which needs no
	 * registered root: a new UID of digits and dots, at most 44 characters, on every call.
	 */
	public static String generate(String root, String site, String imagePackage, DicomUidType uidType, Date date)
	{
		UUID uuid = UUID.randomUUID();
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(uuid.getMostSignificantBits());
		bytes.putLong(uuid.getLeastSignificantBits());
		// Signum 1 reads the 16 big-endian bytes as unsigned, so the number is never negative and
		// has at most 39 digits: 44 characters with "2.25.".
		String uid = new BigInteger(1, bytes.array()).toString();
		return "2.25." + uid;
	}
}
