/*
 * Retrieves a document-reference image from a FHIR server as a Binary resource. getImage decodes
 * the image URN's identifier into a Binary id, places it, URL-encoded, into fhirBinaryPath, and
 * prefixes scheme, host, port and the configured FHIR path. It then fetches an OAuth2 token,
 * issues a GET with FHIRRestGetClient and converts the JSON reply into a stream held by an
 * ImageStreamResponse. The constructor registers the FHIR protocol for the configuration and keeps
 * the transaction context that getImage writes to.
 */
package gov.va.med.imaging.fhir.proxy;

import gov.va.med.GlobalArtifactIdentifier;
import gov.va.med.imaging.ImageURN;
import gov.va.med.imaging.StringUtils;
import gov.va.med.imaging.cm.configuration.FHIRConfiguration;
import gov.va.med.imaging.cm.configuration.Oauth2Configuration;
import gov.va.med.imaging.cm.exceptions.URNPayloadBaseDecodingException;
import gov.va.med.imaging.cm.payload.CernerURNPayload;
import gov.va.med.imaging.cm.payload.CernerURNPayloadFactory;
import gov.va.med.imaging.cm.rest.proxy.CMOauth2RestClient;
import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;
import gov.va.med.imaging.core.interfaces.exceptions.MethodException;
import gov.va.med.imaging.datasource.exceptions.RegisterProtocolException;
import gov.va.med.imaging.exceptions.URNPayloadException;
import gov.va.med.imaging.exchange.business.ImageStreamResponse;
import gov.va.med.imaging.exchange.enums.ImageQuality;
import gov.va.med.imaging.exchange.storage.ByteBufferBackedImageInputStream;
import gov.va.med.imaging.fhir.rest.endpoints.FHIRProxyAdapterRestUri;
import gov.va.med.imaging.fhir.translator.FHIRJsonConverter;
import gov.va.med.imaging.proxy.rest.RestProxyCommon;
import gov.va.med.imaging.transactioncontext.TransactionContext;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class FHIRDocRefImageProxy
{
	private final static Logger logger = LogManager.getLogger(FHIRDocRefImageProxy.class);

	/**
	 * Matched case-insensitively against the configured protocol; fhirs gives https, while every
	 * other value, null included, gives http.
	 */
	private final static String SECURE_FHIR_VIRTUAL_PROTOCOL = "fhirs";

	/**
	 * Obtained once at construction; getImage adds debug text and records the received image
	 * format and quality here.
	 */
	private TransactionContext transactionContext;

	private FHIRConfiguration fhirConfiguration;
	private Oauth2Configuration oauth2Configuration;

	public FHIRDocRefImageProxy(FHIRConfiguration fhirConfiguration, Oauth2Configuration oauth2Configuration) throws RegisterProtocolException
	{
		this.transactionContext = TransactionContextFactory.get();
		this.fhirConfiguration = fhirConfiguration;
		this.oauth2Configuration = oauth2Configuration;

		// Register the FHIR protocol.
		FHIRProtocolRegistration.registerFhirProtocol(fhirConfiguration);
	}

	/*
	 * Perform the decoding of the {payload} uri along the way.
	 * */
	public ImageStreamResponse getImage(GlobalArtifactIdentifier gai) throws MethodException, ConnectionException,
			URNPayloadException, URNPayloadBaseDecodingException
	{
		// Identifiers that are not ImageURN instances fail here with ClassCastException, before
		// any network call.
		ImageURN imageUrn = (ImageURN) gai;
		logger.info("Doc Ref ImageURN " + imageUrn);

		// Extract the image ID
		String imageId = getDocRefBinaryId(imageUrn.getImagingIdentifier());
		logger.debug("Doc Ref ImageId "+imageId);

		// Build the url
		String url = "";
		try
		{
			Map<String, String> urlParameterKeyValues = new HashMap<String, String>();
			// Encoding with UTF-8 stops the id from adding path segments: a/b c is substituted as
			// a%2Fb+c.
			urlParameterKeyValues.put("{binaryId}", URLEncoder.encode(imageId, StandardCharsets.UTF_8));

			StringBuilder fhirDocRefImagePath = new StringBuilder(FHIRProxyAdapterRestUri.fhirBinaryPath.length());
			fhirDocRefImagePath.append(FHIRProxyAdapterRestUri.fhirBinaryPath);
			url = getWebResourceUrl(fhirDocRefImagePath.toString(), urlParameterKeyValues);
		}
		catch (ConnectionException ce)
		{
			// Only ConnectionException is wrapped; a non-numeric configured port raises
			// NumberFormatException from getFHIRConnectionPath and escapes unchanged.
			throw new ConnectionException("getImage: Failed to compose URL source! Error:"+ ce.getMessage());
		}

		// Create the FHIR rest client
		String accessToken = CMOauth2RestClient.getOauth2AccessToken(oauth2Configuration);
		// Each getImage call requests its own token, and the connection and metadata timeouts are
		// read from the FHIR configuration.
		FHIRRestGetClient fhirClient = new FHIRRestGetClient(url, accessToken, MediaType.APPLICATION_JSON_TYPE,
				this.fhirConfiguration.getConnectionTimeoutMs(), this.fhirConfiguration.getMetaDataTimeoutMs());

		logger.debug("Executing " + url);

		// Execute the query
		String jsonResponse;
		try
		{
			jsonResponse = fhirClient.executeRequest(String.class);
		}
		catch (ConnectionException ce)
		{
			// Full debug detail is kept only in the transaction context; the new exception holds
			// just the first element of the message split at '|', and the original is not attached
			// as its cause.
			transactionContext.addDebugInformation(fhirClient.getDebugErrorMessage());
			String[] errorMessage = StringUtils.split(ce.getMessage(), "|");
			throw new ConnectionException(errorMessage[0]);
		}

		// Populate the ImageStreamReponse for binary data
		try
		{
			// Convert the binary data to an input stream
			InputStream inputStream = FHIRJsonConverter.ConvertBinaryObject(jsonResponse);

			// Create the image response object.
			ImageStreamResponse imageStreamResponse = null;
			// If the converter yields no stream the response stays null, and getImage returns null
			// instead of throwing.
			if (inputStream != null)
			{
				imageStreamResponse = new ImageStreamResponse(new ByteBufferBackedImageInputStream(inputStream, 0));
				// Quality and media type are set to fixed values for every Binary reply, whatever
				// its content.
				imageStreamResponse.setImageQuality(ImageQuality.DIAGNOSTICUNCOMPRESSED);
				imageStreamResponse.setMediaType("application/octet-stream");
				// A missing image format is stored as an empty string rather than null.
				transactionContext.setDataSourceImageFormatReceived(
						imageStreamResponse.getImageFormat() == null ? "" : imageStreamResponse.getImageFormat().toString());
				transactionContext.setDataSourceImageQualityReceived(imageStreamResponse.getImageQuality().toString());
			}

			return imageStreamResponse;
		}
		catch (JSONException e)
		{
			// Failures to parse the JSON reply are reported as ConnectionException carrying the
			// parser's message.
			throw new ConnectionException("getImage: Failed to convert Document Reference Image! Error:"+ e.getMessage());
		}
	}

	/**
	 * Decodes the identifier through CernerURNPayloadFactory and returns its payload data as the
	 * Binary id; a malformed value raises URNPayloadBaseDecodingException directly out of
	 * getImage.
	 */
	private String getDocRefBinaryId(String imageId) throws URNPayloadBaseDecodingException
	{
		// Extract the encoded image ID
		final CernerURNPayload cernerURNPayload = CernerURNPayloadFactory.decodePayload(imageId);
		final String origImageId = cernerURNPayload.getPayloadData();
		logger.debug("original imageId:"+ origImageId);

		return origImageId;
	}

	/*
	 * Construct the complete URL string.
	 * e.g. https://<FHIR Host>:<FHIR Port>/<FHIR Alias Path>/Binary/<binaryId>
	 * */
	private String getWebResourceUrl(String methodUri, Map<String, String> urlParameterKeyValues) throws ConnectionException
	{
		// Parts are joined with single slashes without trimming, so a configured FHIR path
		// starting or ending with a slash produces a doubled slash.
		StringBuilder url = new StringBuilder();
		url.append(getFHIRConnectionPath());
		url.append("/");
		url.append(this.fhirConfiguration.getFhirPath());
		url.append("/");
		url.append(RestProxyCommon.replaceMethodUriWithValues(methodUri, urlParameterKeyValues));

		return url.toString();
	}

	private String getFHIRConnectionPath()
	{
		int fhirPort = Integer.parseInt(fhirConfiguration.getFhirPort());

		String cmConnectionUrl = (SECURE_FHIR_VIRTUAL_PROTOCOL
				.equalsIgnoreCase(fhirConfiguration.getFhirProtocol()) ? "https" : "http") + "://"
				+ fhirConfiguration.getFhirHost() + (fhirPort > 0 ? ":" + fhirConfiguration.getFhirPort() : "");

		logger.debug(cmConnectionUrl);
		return cmConnectionUrl;
	}
}
