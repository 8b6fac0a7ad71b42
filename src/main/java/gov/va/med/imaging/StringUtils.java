package gov.va.med.imaging;

import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtils
{
	/**
	 * Splits the text at each occurrence of the delimiter, taken literally; text without the
	 * delimiter gives one part.
	 */
	public static String[] split(String text, String delimiter)
	{
		// A limit of -1 keeps trailing empty parts, so split("a-b-", "-") gives "a", "b" and "".
		return text.split(Pattern.quote(delimiter), -1);
	}
}
