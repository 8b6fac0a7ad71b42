/*
 * Answers token grants and FHIR reads and searches from two data files that the constructor loads
 * once, so changes to those files take effect only after a restart. Each started server, http or
 * https, sends every request through handle, which records it in the request list before
 * dispatching. All servers share one set of issued tokens, so a token granted by one is accepted
 * by the other.
 */
package gov.va.med.imaging.fhir.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Cerner FHIR server and its OAuth2 token service, which can't be had here.
 * One JDK HTTP server on loopback serves both:
 * - POST /oauth2/token: the client credentials grant; the Basic client id and secret must be a
 *   pair of stubs/data/token-clients.properties, and each grant issues a fresh bearer token.
 * - GET /fhir/r4/Type?_id=a,b,c and /fhir/r4/Type?identifier=system|value: a searchset Bundle of
 *   the stored resources that match; GET /fhir/r4/Type/id: the stored resource. The resources are
 *   those of stubs/data/fhir-resources.json. Anything unknown answers an OperationOutcome with
 *   404, and a request without a bearer token that this server issued gets 401.
 * Given a keystore, it serves the same over https too.
 * 
 * Start: FHIRStandInServer [port [httpsPort keystoreFile keystorePassword]]
 */
public class FHIRStandInServer
{
	public static final String DATA_DIR = "stubs/data";
	public static final String TOKEN_PATH = "/oauth2/token";
	public static final String FHIR_BASE_PATH = "/fhir/r4/";

	private final JSONArray resources;
	private final Properties clients = new Properties();
	/**
	 * Tokens are never removed, so a token stays accepted long after the 570-second expires_in it
	 * is issued with, whereas in OAuth2 expires_in is the token's lifetime.
	 */
	private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public FHIRStandInServer()
	throws IOException
	{
		resources = new JSONArray(new String(Files.readAllBytes(Paths.get(DATA_DIR, "fhir-resources.json")), StandardCharsets.UTF_8));
		try (Reader reader = new FileReader(Paths.get(DATA_DIR, "token-clients.properties").toFile(), StandardCharsets.UTF_8))
		{
			clients.load(reader);
		}
	}

	public static void main(String[] args)
	throws Exception
	{
		FHIRStandInServer standIn = new FHIRStandInServer();
		int port = standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("FHIR and token stand-in listening on http://localhost:" + port);
		if (args.length > 3)
		{
			port = standIn.startSecure(Integer.parseInt(args[1]), args[2], args[3]);
			System.out.println("FHIR and token stand-in listening on https://localhost:" + port);
		}
	}

	/**
	 * Serves http on the loopback port given (0: any free port) and answers the port.
	 */
	public int start(int port)
	throws IOException
	{
		return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
	}

	/**
	 * Serves https with the key of the keystore file on the loopback port given (0: any free port)
	 * and answers the port.
	 */
	public int startSecure(int port, String keystoreFile, String keystorePassword)
	throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keystoreFile))
		{
			keyStore.load(in, keystorePassword.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keystorePassword.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		return serve(server);
	}

	private int serve(HttpServer server)
	{
		server.createContext("/", this::handle);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	public void stop()
	{
		for (HttpServer server : servers)
			server.stop(0);
	}

	/**
	 * Method, path and query of each request answered, in order.
	 */
	public List<String> getRequests()
	{
		return requests;
	}

	private void handle(HttpExchange exchange)
	throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		try
		{
			if (path.equals(TOKEN_PATH) && exchange.getRequestMethod().equals("POST"))
				issueToken(exchange);
			else if (!path.startsWith(FHIR_BASE_PATH) || !exchange.getRequestMethod().equals("GET"))
				answer(exchange, 404, operationOutcome("not-found", "Unknown request " + path));
			else if (!issuedTokens.contains(bearerToken(exchange)))
				answer(exchange, 401, operationOutcome("login", "Bearer token missing or not issued here"));
			else
				fhir(exchange, path.substring(FHIR_BASE_PATH.length()).split("/"), query);
		}
		catch (RuntimeException x)
		{
			answer(exchange, 400, operationOutcome("invalid", String.valueOf(x.getMessage())));
		}
	}

	private void issueToken(HttpExchange exchange)
	throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = authorization != null && authorization.startsWith("Basic ")
			? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)
			: new String[0];
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (credentials.length != 2 || !credentials[1].equals(clients.getProperty(credentials[0])))
		{
			answer(exchange, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		if (!parameters(form).optString("grant_type").equals("client_credentials"))
		{
			answer(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
			return;
		}
		String token = UUID.randomUUID().toString();
		issuedTokens.add(token);
		answer(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
			.put("expires_in", 570).put("scope", parameters(form).optString("scope")));
	}

	private static String bearerToken(HttpExchange exchange)
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
	}

	private void fhir(HttpExchange exchange, String[] segments, String query)
	throws IOException
	{
		// Only a read by type and id, or a search with exactly one parameter, _id or identifier,
		// is answered. FHIR R4 defines many more search parameters and modifiers, and all of those
		// get 404 here.
		JSONObject search = parameters(query);
		if (segments.length == 2 && query == null)
		{
			for (Object resource : resources)
			{
				if (isResource((JSONObject) resource, segments[0], segments[1]))
				{
					answer(exchange, 200, (JSONObject) resource);
					return;
				}
			}
		}
		else if (segments.length == 1 && search.length() == 1 && (search.has("_id") || search.has("identifier")))
		{
			JSONArray entries = new JSONArray();
			for (Object resource : resources)
			{
				if (matches((JSONObject) resource, segments[0], search))
					entries.put(new JSONObject().put("fullUrl", segments[0] + "/" + ((JSONObject) resource).getString("id")).put("resource", resource));
			}
			JSONObject bundle = new JSONObject().put("resourceType", "Bundle").put("type", "searchset").put("total", entries.length());
			if (entries.length() > 0)
				bundle.put("entry", entries);
			answer(exchange, 200, bundle);
			return;
		}
		answer(exchange, 404, operationOutcome("not-found", "Resource " + String.join("/", segments) + " is not known"));
	}

	private static boolean isResource(JSONObject resource, String type, String id)
	{
		return resource.getString("resourceType").equals(type) && resource.getString("id").equals(id);
	}

	private static boolean matches(JSONObject resource, String type, JSONObject search)
	{
		if (search.has("_id"))
		{
			for (String id : search.getString("_id").split(","))
			{
				if (isResource(resource, type, id))
					return true;
			}
			return false;
		}
		String[] token = search.getString("identifier").split("\\|", 2);
		if (!resource.getString("resourceType").equals(type) || token.length != 2)
			return false;
		for (Object identifier : resource.optJSONArray("identifier", new JSONArray()))
		{
			if (token[0].equals(((JSONObject) identifier).optString("system")) && token[1].equals(((JSONObject) identifier).optString("value")))
				return true;
		}
		return false;
	}

	/**
	 * The decoded name=value pairs of a query or form.
	 */
	private static JSONObject parameters(String text)
	{
		JSONObject parameters = new JSONObject();
		if (text != null && !text.isEmpty())
		{
			for (String pair : text.split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	private static JSONObject operationOutcome(String code, String text)
	{
		return new JSONObject().put("resourceType", "OperationOutcome").put("issue", new JSONArray().put(
			new JSONObject().put("severity", "error").put("code", code).put("details", new JSONObject().put("text", text))));
	}

	private static void answer(HttpExchange exchange, int status, JSONObject body)
	throws IOException
	{
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
