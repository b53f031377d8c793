package ai.resourcepack.ui.framework.world;

import java.util.Arrays;

/**
 * Estimates the pitch change one mouse step makes, and so the player's
 * mouse sensitivity, from the pitches their rotation packets report.
 */
final class MouseSteps {

    /**
     * The pitch change of one mouse step.
     *
     * @param s
     * The sensitivity in {@code [0, 1]}.
     * @return
     * The step in degrees.
     */
    static double step(double s) {
        // The step is (0.6 s + 0.2)^3 * 1.2 degrees. It is 0.15 at s 0.5, about 0.0096 at s 0 and
        // about 0.614 at s 1.
        double ss = 0.6f * s + 0.2f;
        return ss * ss * ss * 8.0 * 0.15f;
    }

    /**
    * The sensitivity whose step is {@code step}, clamped to {@code [0, 1]}.
    * @param step
    * The step in degrees.
    * @return
    * The sensitivity.
    */
    static double sensitivity(double step) {
        // This is the inverse of step, clamped. A step of 0.15 gives cbrt(0.125) = 0.5, and (0.5 -
        // 0.2) / 0.6 = 0.5.
        return Math.min(1.0, Math.max(0.0, (Math.cbrt(step / 1.2f) - 0.2f) / 0.6f));
    }

    /** The slider's extreme values, the readings' plausibility bounds. */
    static final double MIN = step(0.0), MAX = step(1.0);
    /** The step at the default sensitivity of 0.5. */
    static final double DEFAULT = step(0.5);

    /** Changes kept; the oldest is replaced when full. */
    private static final int KEEP = 64;
    /** Changes needed before a fit is tried. */
    private static final int ENOUGH = 40;
    /** Changes between fits. */
    private static final int EVERY = 8;
    /** How far a change may lie from a whole number of steps and still fit it. */
    private static final double TOLERANCE = 5.0e-4;
    /** The share of all changes the best estimate must fit. */
    private static final double FIT = 0.65;

    private static final double MARGIN = 0.1;

    /** Changes larger than this are not counted. */
    private static final double LARGEST = 45.0;

    /** The smallest changes tried as seeds. */
    private static final int SEEDS = 8;
    /** The step counts each seed is divided by. */
    private static final int COUNTS = 16;

    /** Packets ignored after {@link #hold}. */
    private static final int SETTLE = 4;

    private final double[] changes = new double[KEEP];
    private int kept, next, sinceFit, settle;
    private float last = Float.NaN;
    private double step;

    MouseSteps(double known) {
        // A known step outside the plausible range starts the estimate as unknown.
        step = plausible(known) ? known : Double.NaN;
    }

    /**
     * @return
     * The estimated step, or NaN while unknown.
     */
    double step() {
        return step;
    }

    /** Ignores the next few packets and forgets the last pitch. */
    void hold() {
        settle = SETTLE;
        last = Float.NaN;
    }

    /**
     * Takes one packet's pitch; returns {@code true} when the estimate
     * changed.
     *
     * @param pitch
     * The packet's pitch.
     */
    boolean sample(float pitch) {
        if (settle > 0) { settle--; return false; }
        float prev = last;
        last = pitch;
        if (Float.isNaN(prev)
                || Math.abs(prev) >= 89.9f || Math.abs(pitch) >= 89.9f) return false;
        double change = Math.abs((double) pitch - prev);
        // A change below 0.9 of the smallest possible step cannot be a step at all.
        if (change < MIN * 0.9 || change > LARGEST) return false;
        changes[next] = change;
        next = (next + 1) % KEEP;
        if (kept < KEEP) kept++;
        // A fit is tried only after ENOUGH changes, and then once every EVERY new ones.
        if (kept < ENOUGH || ++sinceFit < EVERY) return false;
        sinceFit = 0;
        double found = fit();
        // A new estimate within 1% of the current one is not taken.
        if (Double.isNaN(found) || !Double.isNaN(step)
                && Math.abs(found / step - 1.0) < 0.01) return false;
        step = found;
        return true;
    }

    /** Refinement passes: each counts only changes of at most this many steps. */
    private static final double[] PASSES =
            {SEEDS * 1.5, 100.0, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};

    /**
     * The step that the most kept changes are whole multiples of, or NaN when
     * none fits enough of them. Each of the smallest changes, divided by each
     * small count, seeds a candidate refined by least squares.
     */
    private double fit() {
        double[] sorted = Arrays.copyOf(changes, kept);
        Arrays.sort(sorted);
        double[] steps = new double[SEEDS * COUNTS];
        int[] fitted = new int[SEEDS * COUNTS];
        int found = 0, most = 0;
        for (int i = 0; i < Math.min(SEEDS, kept); i++) {
            for (int n = 1; n <= COUNTS; n++) {
                double k = sorted[i] / n;
                if (k < MIN * 0.9) break;          // larger n only shrinks k
                if (k > MAX * 1.1) continue;
                for (double counts : PASSES) {
                    double sum = 0, squares = 0;
                    for (double c : sorted) {
                        double m = Math.rint(c / k);
                        // In ascending order, and k > 0.
                        if (m > counts) break;
                        if (fits(c, k)) { sum += c * m; squares += m * m; }
                    }
                    // When no change fits k, k is left as it stands.
                    if (squares == 0) break;
                    k = sum / squares;
                }
                if (!plausible(k)) continue;
                steps[found] = k;
                fitted[found] = fitting(sorted, k);
                most = Math.max(most, fitted[found++]);
            }
        }
        // For example, 64 kept changes need at least 42 that fit.
        if (most < FIT * kept) return Double.NaN;
        // Of the candidates fitting nearly as many as the best, the largest wins.
        double least = 0.8 * most;
        double best = Double.NaN;
        for (int i = 0; i < found; i++) {
            // A fraction of the true step fits every change the true step fits, so the largest of
            // the near-best wins. !(x <= NaN) holds, so the first qualifying candidate is always
            // taken.
            if (fitted[i] >= least && !(steps[i] <= best)) best = steps[i];
        }
        return best;
    }

    private static int fitting(double[] changes, double step) {
        int n = 0;
        for (double c : changes) if (fits(c, step)) n++;
        return n;
    }

    /** Whether a change is within tolerance of a whole, positive number of {@code step}s. */
    private static boolean fits(double change, double step) {
        double m = Math.rint(change / step);
        // m >= 1 rejects changes under half a step.
        return m >= 1 && Math.abs(change - m * step) <= TOLERANCE;
    }

    private static boolean plausible(double step) {
        return step >= MIN * 0.9 && step <= MAX * 1.1;
    }
}
