package gov.va.med.imaging.cm.payload;

/**
 * A Cerner id carried inside a URN part, with the type that tells what the id is.
 */
public class CernerURNPayload
{
	/**
	 * Either part may be null here; encodePayload rejects a payload that lacks either one.
	 */
	private final CernerURNPayloadType payloadType;
	private final String payloadData;

	public CernerURNPayload(CernerURNPayloadType payloadType, String payloadData)
	{
		this.payloadType = payloadType;
		this.payloadData = payloadData;
	}

	public CernerURNPayloadType getPayloadType()
	{
		return payloadType;
	}

	public String getPayloadData()
	{
		return payloadData;
	}
}
