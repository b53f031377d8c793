package ai.resourcepack.ui.html.res;

/**
 * Turns a URI into decoded media this layer can paint. The caller supplies the
 * real resource store; this layer only decodes.
 */
public interface Resources {

	/** Resolves nothing. */
	Resources NONE = new Resources() {
		// Both methods return null, the same answer callers must already handle for a missing or
		// corrupt resource.
		@Override
		public Picture image(String uri) {
			return null;
		}

		@Override
		public Picture svg(String markup) {
			return null;
		}
	};

	/**
	 * Resolve {@code uri} and decode it.
	 *
	 * @return the decoded picture, or {@code null} when the resource is missing or
	 *         corrupt
	 */
	Picture image(String uri);

	/** Parse an SVG markup string. */
	Picture svg(String markup);
}
