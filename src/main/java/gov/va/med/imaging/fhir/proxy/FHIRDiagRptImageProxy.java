/*
 * Fetches a diagnostic-report image from a FHIR server as a Binary resource. getImage decodes the
 * image URN's identifier into a Binary id and substitutes it into fhirBinaryPath behind the
 * scheme, host, port and configured FHIR path. It then obtains an OAuth2 token, runs a GET through
 * FHIRRestGetClient and turns the JSON reply into a stream wrapped in an ImageStreamResponse. The
 * constructor registers the FHIR protocol for the configuration and captures the transaction
 * context that getImage later updates.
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

public class FHIRDiagRptImageProxy
{
	private final static Logger logger = LogManager.getLogger(FHIRDiagRptImageProxy.class);

	/**
	 * Compared ignoring case against the configured protocol: fhirs selects https, and any other
	 * value, including null, selects http.
	 */
	private final static String SECURE_FHIR_VIRTUAL_PROTOCOL = "fhirs";

	/**
	 * Captured once in the constructor; getImage writes debug text and the received image format
	 * and quality into it.
	 */
	private TransactionContext transactionContext;

	private FHIRConfiguration fhirConfiguration;
	private Oauth2Configuration oauth2Configuration;

	public FHIRDiagRptImageProxy(FHIRConfiguration fhirConfiguration, Oauth2Configuration oauth2Configuration) throws RegisterProtocolException
	{
		this.transactionContext = TransactionContextFactory.get();
		this.fhirConfiguration = fhirConfiguration;
		this.oauth2Configuration = oauth2Configuration;

		// Register the FHIR protocol.
		FHIRProtocolRegistration.registerFhirProtocol(fhirConfiguration);
	}

	public ImageStreamResponse getImage(GlobalArtifactIdentifier gai) throws MethodException, ConnectionException,
			URNPayloadException, URNPayloadBaseDecodingException
	{
		// Any identifier that is not an ImageURN fails this cast with ClassCastException before
		// any request is made.
		ImageURN imageUrn = (ImageURN) gai;
		logger.info("Diag Rpt ImageURN " + imageUrn);

		// Extract the image ID
		String imageId = getDiagRptBinaryId(imageUrn.getImagingIdentifier());
		logger.debug("Diag Rpt ImageId "+imageId);

		// Build the url
		String url = "";
		try
		{
			Map<String, String> urlParameterKeyValues = new HashMap<String, String>();
			// UTF-8 form encoding keeps the id inside one path segment: a slash becomes %2F and a
			// space becomes +, so the id a/b c is sent as a%2Fb+c.
			urlParameterKeyValues.put("{binaryId}", URLEncoder.encode(imageId, StandardCharsets.UTF_8));

			StringBuilder fhirDiagRptImagePath = new StringBuilder(FHIRProxyAdapterRestUri.fhirBinaryPath.length());
			fhirDiagRptImagePath.append(FHIRProxyAdapterRestUri.fhirBinaryPath);
			url = getWebResourceUrl(fhirDiagRptImagePath.toString(), urlParameterKeyValues);
		}
		catch (ConnectionException ce)
		{
			// Only ConnectionException is rewrapped here; a non-numeric configured port throws
			// NumberFormatException from getFHIRConnectionPath, which passes through uncaught.
			throw new ConnectionException("getImage: Failed to compose URL source! Error:"+ ce.getMessage());
		}

		// Create the FHIR rest client
		String accessToken = CMOauth2RestClient.getOauth2AccessToken(oauth2Configuration);
		// A new token is requested on every getImage call, and both timeouts come from the FHIR
		// configuration.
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
			// The client's debug detail goes only to the transaction context; the rethrown
			// exception carries just the first element of the message split at '|', without the
			// original as its cause.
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
			// A null stream from the converter leaves the response null, so getImage returns null
			// rather than throwing and callers must allow for that.
			if (inputStream != null)
			{
				imageStreamResponse = new ImageStreamResponse(new ByteBufferBackedImageInputStream(inputStream, 0));
				imageStreamResponse.setImageQuality(ImageQuality.DIAGNOSTICUNCOMPRESSED);
				imageStreamResponse.setMediaType("application/octet-stream");
				// A null image format is recorded as an empty string, so this call never passes
				// null to the context.
				transactionContext.setDataSourceImageFormatReceived(
						imageStreamResponse.getImageFormat() == null ? "" : imageStreamResponse.getImageFormat().toString());
				transactionContext.setDataSourceImageQualityReceived(imageStreamResponse.getImageQuality().toString());
			}

			return imageStreamResponse;
		}
		catch (JSONException e)
		{
			// JSON parsing failures also surface as ConnectionException, with the parser's message
			// appended.
			throw new ConnectionException("getImage: Failed to convert Diagnostic Report Document! Error:"+ e.getMessage());
		}
	}

	/**
	 * Decodes the identifier with CernerURNPayloadFactory and returns its payload data as the
	 * Binary id; a malformed identifier raises URNPayloadBaseDecodingException straight out of
	 * getImage.
	 */
	private String getDiagRptBinaryId(String imageId) throws URNPayloadBaseDecodingException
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
		// Pieces are joined with single slashes and not trimmed, so a configured FHIR path with a
		// leading or trailing slash yields a doubled slash.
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
