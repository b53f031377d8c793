package ai.resourcepack.ui.libs.common.host;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Keeps a pack host serving a pack, and gives the pack's address.
 *
 * <p>The host keys on the SHA1 of the pack zip. The protocol is two-step: {@code POST /h/{sha1}/touch}
 * refreshes a stored pack; only when that answers 404 are the file's bytes sent, with {@code PUT}.
 *
 * <p>{@link #ensure} waits for the network, so it should be called off the server thread.
 */
public final class PackUploader {

    /** The default pack host. */
    public static final String HOST = "https://files.example";

    /** How long the host keeps a pack without it being touched. */
    public static final long TOUCH_HOURS = 6;

    /** The largest pack the host takes. */
    public static final long MAX_BYTES = 95L * 1024 * 1024;

    /**
     * Total tries, counting the first. With the default 30 s wait, a host that stays busy costs
     * two waits before ensure gives up.
     */
    private static final int ATTEMPTS = 3;

    /**
     * Redirects are not followed, so a 3xx answer falls into the non-retryable branch of ensure
     * and fails at once.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final String base;
    private final String agent;
    private final long retryMillis;

    /**
     * @param agent the User-Agent sent with every request
     */
    public PackUploader(String base, String agent) {
        this(base, agent, 30_000);
    }

    /** {@code retryMillis}: how long to wait between attempts. */
    public PackUploader(String base, String agent, long retryMillis) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.agent = agent;
        this.retryMillis = retryMillis;
    }

    public String base() {
        return base;
    }

    /** The pack's address on the host, derived from its hash alone. */
    public String linkFor(String sha1) {
        // This is the same path the PUT goes to, so the address returned is where the bytes were
        // sent.
        return base + "/h/" + sha1 + ".zip";
    }

    /**
     * Refreshes the pack hosted under the zip's hash, or uploads it when the host does not have it,
     * and returns the address.
     *
     * <p>Rate-limited (429) and server-error answers are retried up to {@link #ATTEMPTS} times; any
     * other refusal fails at once.
     */
    public String ensure(String sha1, Path file, String what) throws IOException, InterruptedException {
        // The size is read once for the limit check. The file itself is reopened for each upload
        // through the Body supplier.
        return ensure(sha1, Files.size(file), what, () -> HttpRequest.BodyPublishers.ofFile(file));
    }

    /** The same, for callers that already have the zip in memory. */
    public String ensure(String sha1, byte[] bytes, String what) throws IOException, InterruptedException {
        return ensure(sha1, bytes.length, what, () -> HttpRequest.BodyPublishers.ofByteArray(bytes));
    }

    private String ensure(String sha1, long size, String what, Body body) throws IOException, InterruptedException {
        // Each attempt starts again with touch, so an upload that got 429 or 5xx is repeated only
        // while the host still answers 404.
        for (int attempt = 1; ; attempt++) {
            final int touched = touch(sha1);
            if (touched == 200) {
                return linkFor(sha1);
            }
            if (touched == 404) {
                final int uploaded = upload(sha1, size, what, body);
                if (uploaded == 201 || uploaded == 200) {
                    return linkFor(sha1);
                }
                // Only rate limiting and server errors are worth waiting out.
                if (uploaded != 429 && uploaded < 500) {
                    throw new UploadException("the pack host refused " + what + " (HTTP " + uploaded + ")");
                }
            } else if (touched != 429 && touched < 500) {
                throw new UploadException("the pack host answered HTTP " + touched + " for " + what);
            }
            // Reached only after a 429 or 5xx answer on this attempt. No sleep follows the last
            // attempt.
            if (attempt >= ATTEMPTS) {
                throw new UploadException("the pack host is busy or down (HTTP " + touched + ")");
            }
            Thread.sleep(retryMillis);
        }
    }

    /** 200 when the stored pack was touched, 404 when there is nothing under the hash to touch. */
    private int touch(String sha1) throws IOException, InterruptedException {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/h/" + sha1 + "/touch"))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", agent)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private int upload(String sha1, long size, String what, Body body) throws IOException, InterruptedException {
        // Checked before any bytes are sent. MAX_BYTES is 95 × 1024 × 1024 = 99,614,720 bytes. The
        // MB figure rounds down, so 99,999,999 bytes reads as 95 MB.
        if (size > MAX_BYTES) {
            throw new UploadException(what + " is " + (size / 1024 / 1024) + " MB, and the pack host takes at most 95 MB");
        }
        final HttpRequest request = HttpRequest.newBuilder(URI.create(linkFor(sha1)))
                .timeout(Duration.ofMinutes(10))
                .header("User-Agent", agent)
                .header("Content-Type", "application/zip")
                .PUT(body.get())
                .build();
        final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // 400 and 413 throw at once, carrying the host's reply text, instead of being handed back
        // for the retry checks.
        if (response.statusCode() == 400 || response.statusCode() == 413) {
            throw new UploadException("the pack host refused " + what + ": " + response.body().trim());
        }
        return response.statusCode();
    }

    /** The body is opened fresh for each upload attempt. */
    private interface Body {
        /**
         * Called once per upload, so each PUT gets a publisher that starts from the first byte.
         */
        HttpRequest.BodyPublisher get() throws IOException;
    }

    /** Thrown when a pack could not be put on the host. */
    public static final class UploadException extends IOException {

        public UploadException(String message) {
            super(message);
        }
    }
}
