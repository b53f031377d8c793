package ai.resourcepack.ui.libs.common.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Version-string inspection for the update check. Pure and side-effect free, and deliberately
 * lenient: the SpigotMC endpoint answers with a bare version string, so release and pre-release
 * versions must both compare sanely and anything weird must read as "not newer" rather than
 * throwing.
 */
public final class Versions {
	private Versions() {
	}

	/**
	 * The whole string must be 1 to 32 characters, drawn only from ASCII letters, digits, '.',
	 * '+', '_' and '-'.
	 */
	private static final Pattern WELL_FORMED =
			Pattern.compile("[0-9A-Za-z.+_-]{1,32}");

	/** A published version string that is short and free of markup or control characters. */
	public static boolean wellFormed(String s) {
		return s != null && WELL_FORMED.matcher(s).matches();
	}

	/**
	 * Whether {@code candidate} is a newer version than {@code running}. Pre-release suffixes
	 * ({@code -dev.1}, {@code -rc2}) sort below their release, and anything unparseable is never
	 * "newer", so a garbled response can't nag anyone.
	 */
	public static boolean isNewer(String candidate, String running) {
		Parsed a = parse(candidate);
		Parsed b = parse(running);
		return a != null && b != null && compare(a, b) > 0;
	}

	private static int compare(Parsed a, Parsed b) {
		// Missing components count as zero, so "1.5" and "1.5.0" have equal numbers.
		int length = Math.max(a.numbers.size(), b.numbers.size());
		for (int i = 0; i < length; i++) {
			long x = i < a.numbers.size() ? a.numbers.get(i) : 0L;
			long y = i < b.numbers.size() ? b.numbers.get(i) : 0L;
			if (x != y) {
				return Long.compare(x, y);
			}
		}
		// Same numbers: a release outranks a pre-release of itself (1.5.0 > 1.5.0-dev.1).
		if (a.suffix.isEmpty() != b.suffix.isEmpty()) {
			return a.suffix.isEmpty() ? 1 : -1;
		}
		return 0;
	}

	private static Parsed parse(String version) {
		if (version == null) {
			return null;
		}
		String s = version.trim();
		// Only one leading 'v' or 'V' is stripped.
		if (s.startsWith("v") || s.startsWith("V")) {
			s = s.substring(1);
		}
		List<Long> numbers = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			int start = i;
			while (i < s.length() && Character.isDigit(s.charAt(i))) {
				i++;
			}
			// Parsing stops at a non-digit or at a run longer than 18 digits, so Long.parseLong
			// can't overflow.
			if (i == start || i - start > 18) {
				break;
			}
			numbers.add(Long.parseLong(s.substring(start, i)));
			if (i < s.length() && s.charAt(i) == '.') {
				i++;
			} else {
				break;
			}
		}
		if (numbers.isEmpty()) {
			return null;
		}
		// The suffix is whatever follows the last number: "1.5.0-dev.1" gives [1, 5, 0] and
		// "-dev.1".
		return new Parsed(numbers, s.substring(i));
	}

	private static final class Parsed {
		final List<Long> numbers;
		final String suffix;

		Parsed(List<Long> numbers, String suffix) {
			this.numbers = numbers;
			this.suffix = suffix;
		}
	}
}
