package ai.resourcepack.ui.framework.pack;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Hands a built pack to the content host and turns it into a link a player can install from. */
final class PackUploader {
    /** The largest pack the host takes. */
    static final long MAX_BYTES = 95L * 1024 * 1024;

    /** Three tries with a thirty-second pause between them. */
    private static final int ATTEMPTS = 3;
    private static final long RETRY_MILLIS = 30_000L;

    /**
     * Redirects are not followed, so a 3xx answer counts as a refusal and is never retried.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final String base;
    private final String agent;

    PackUploader(String base, String agent) {
        // One trailing slash is dropped so links join as base + "/h/..." without a doubled slash.
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.agent = agent;
    }

    /** The link for an address, held or not. */
    String linkFor(String sha1) {
        return base + "/h/" + sha1 + ".zip";
    }

    /** The link, after making sure the pack is there to be downloaded. */
    String ensure(byte[] bytes, String sha1) throws IOException, InterruptedException {
        // Each pass asks the host first, so a pack stored by an earlier pass is found without
        // uploading it again. Only 429 and 5xx answers, from either call, lead to another pass.
        for (int attempt = 1; ; attempt++) {
            int status = touch(sha1);
            if (status == 200) return linkFor(sha1);

            if (status == 404) {
                int put = upload(bytes, sha1);
                if (put == 201 || put == 200) return linkFor(sha1);
                // 429 and 5xx fall through to the retry decision
                if (put != 429 && put < 500) {
                    throw new IOException("the pack host refused the pack (HTTP " + put + ")");
                }
            } else if (status != 429 && status < 500) {
                throw new IOException("the pack host answered HTTP " + status);
            }
            // With three attempts, at most two pauses run, so a host that keeps failing costs
            // about 60 seconds of waiting before the error.
            if (attempt >= ATTEMPTS) {
                throw new IOException("the pack host is busy or down (HTTP " + status + ")");
            }
            Thread.sleep(RETRY_MILLIS);
        }
    }

    /** Asks whether the pack is held. */
    private int touch(String sha1) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/h/" + sha1 + "/touch"))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", agent)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private int upload(byte[] bytes, String sha1) throws IOException, InterruptedException {
        // The size is checked before sending, so an oversized pack fails before a long upload
        // starts. MAX_BYTES is 99,614,720 bytes.
        if (bytes.length > MAX_BYTES) {
            throw new IOException("the pack is " + (bytes.length / 1024 / 1024)
                    + " MB, and the pack host takes at most " + (MAX_BYTES / 1024 / 1024) + " MB");
        }
        // The upload goes to the same address the player later installs from.
        HttpRequest request = HttpRequest.newBuilder(URI.create(linkFor(sha1)))
                .timeout(Duration.ofMinutes(10))
                .header("User-Agent", agent)
                .header("Content-Type", "application/zip")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // 400 and 413 are refusals, not worth retrying.
        if (response.statusCode() == 400 || response.statusCode() == 413) {
            throw new IOException("the pack host refused the pack: " + response.body().trim());
        }
        return response.statusCode();
    }
}
