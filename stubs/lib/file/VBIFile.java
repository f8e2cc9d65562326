/*
 * Stand-in for the maker's outside library (lib.file.VBIFile): the failures of the library's file
 * access.
 */
package lib.file;

public final class VBIFile {

	private VBIFile() {
	}

	public static class VBIFileInputOutputException extends Exception {
		private static final long serialVersionUID = 1L;

		public VBIFileInputOutputException(String as_mensagem, Throwable ao_causa) {
			super(as_mensagem, ao_causa);
		}
	}

	public static class VBIFileFileNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public VBIFileFileNotFoundException(String as_mensagem, Throwable ao_causa) {
			super(as_mensagem, ao_causa);
		}
	}
}
