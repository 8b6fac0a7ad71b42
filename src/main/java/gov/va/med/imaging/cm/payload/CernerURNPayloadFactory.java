package gov.va.med.imaging.cm.payload;

import gov.va.med.imaging.cm.exceptions.URNPayloadBaseDecodingException;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseEncodingException;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Encodes a payload as URN-safe text and back. The text is the base 16 form (digits and a to f)
 * of the UTF-8 bytes of "&lt;type name&gt;|&lt;data&gt;", so it never holds the URN separator "-"
 * and gives back any data exactly.
 */
public class CernerURNPayloadFactory
{
	private static final String SEPARATOR = "|";

	public static String encodePayload(CernerURNPayload payload)
	throws URNPayloadBaseEncodingException
	{
		if (payload.getPayloadType() == null || payload.getPayloadData() == null)
			throw new URNPayloadBaseEncodingException("Payload type and data are both required");
		// Each byte becomes two lowercase hex digits. For example, the data "12" adds "7c3132"
		// after the hex of the type name, since "|" is 7c.
		byte[] bytes = (payload.getPayloadType().name() + SEPARATOR + payload.getPayloadData()).getBytes(StandardCharsets.UTF_8);
		return HexFormat.of().formatHex(bytes);
	}

	public static CernerURNPayload decodePayload(String text)
	throws URNPayloadBaseDecodingException
	{
		String decoded;
		try
		{
			// parseHex ignores case and rejects an odd length or any non-hex character. Empty text
			// decodes to "" and then matches no type.
			decoded = new String(HexFormat.of().parseHex(text), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException | NullPointerException notHex)
		{
			throw new URNPayloadBaseDecodingException("Not an encoded payload: " + text, notHex);
		}
		// The name is matched together with "|", so a name that begins another name cannot match
		// it. Data may itself hold "|" and is kept whole.
		for (CernerURNPayloadType payloadType : CernerURNPayloadType.values())
		{
			if (decoded.startsWith(payloadType.name() + SEPARATOR))
				return new CernerURNPayload(payloadType, decoded.substring(payloadType.name().length() + SEPARATOR.length()));
		}
		// Hex that decodes to no known type prefix fails in the same way as text that is not hex.
		throw new URNPayloadBaseDecodingException("Not an encoded payload: " + text);
	}
}
