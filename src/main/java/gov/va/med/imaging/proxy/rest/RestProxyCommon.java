package gov.va.med.imaging.proxy.rest;

import java.util.Map;

/**
 * Helpers shared by the REST proxies.
 */
public class RestProxyCommon
{
	/**
	 * Replaces each key of the map, braces included (e.g. "{id}"), with its value.
	 */
	public static String replaceMethodUriWithValues(String uri, Map<String, String> urlParameterKeyValues)
	{
		String result = uri;
		// A plain text replace, not a regex. Every occurrence of each key is replaced, in the
		// map's iteration order.
		for (Map.Entry<String, String> entry : urlParameterKeyValues.entrySet())
			result = result.replace(entry.getKey(), entry.getValue());
		return result;
	}
}
