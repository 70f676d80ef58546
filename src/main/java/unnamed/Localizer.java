/*
 * localize returns its argument unchanged, including null, doing no translation.
 */
package unnamed;

public final class Localizer {

	public static String localize(String str) {
		return str;
	}
	
}
