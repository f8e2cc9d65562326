/*
 * Stand-in for the maker's outside library (lib.VBI): the library's trace, written to the log.
 */
package lib;

import org.slf4j.LoggerFactory;

public final class VBI {

	private VBI() {
	}

	public static void Trace(String as_texto) {
		LoggerFactory.getLogger(VBI.class).info(as_texto);
	}
}
