package ai.resourcepack.ui;

import ai.resourcepack.ui.chat.Chat;
import ai.resourcepack.ui.framework.api.Pointer;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.platform.Threads;
import ai.resourcepack.ui.libs.kyori.adventure.text.Component;
import ai.resourcepack.ui.libs.kyori.adventure.text.TextComponent;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.NamedTextColor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Imports a project that was shared as a code: the HTML, style sheets and pictures it names are fetched together
 * and written into the plugin's pages folder.
 *
 * <p>The code's shape is checked before fetching, and each file's name, type and the reply's size are checked
 * before anything is written, so that a bad name cannot write outside the pages folder.
 */
final class PageImport {
    /**
     * Eight characters drawn from the lowercase letters and the digits 2 to 9, without i, l, o, 0
     * or 1. run matches it against the lowercased code, so a code typed in capitals passes too.
     */
    static final Pattern CODE = Pattern.compile("[a-hjkmnp-z2-9]{8}");
    // The file names an import may write: a plain name with one of the page, style sheet or picture extensions.
    private static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}\\.(?:html|css|png|jpe?g|gif|svg)");
    /**
     * Project ids become keys in the ledger, so only 1 to 24 lowercase letters and digits are
     * allowed; any other id skips tidying.
     */
    private static final Pattern PROJECT = Pattern.compile("[a-z0-9]{1,24}");

    // Guards the ledger of what earlier imports wrote, so that tidying one project does not race another.
    private static final Object LEDGER_LOCK = new Object();

    // A picture must arrive as a base64 data URL of one of the accepted image types.
    private static final Pattern PICTURE =
        Pattern.compile("data:image/(?:png|jpeg|gif|svg\\+xml);base64,([A-Za-z0-9+/=]+)");

    // The largest reply accepted, checked before anything is written.
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * A reply listing more files than this is refused before any content is decoded.
     */
    private static final int MAX_FILES = 40;

    private final MCGUIPlugin plugin;
    /**
     * Redirects are followed, except from HTTPS to HTTP. Each request also carries its own 20
     * second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .version(HttpClient.Version.HTTP_1_1)
        .build();

    PageImport(MCGUIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetch {@code code} and save it. The result is reported to {@code sender} once the reply has been handled.
     */
    void run(CommandSender sender, String code) {
        // The code is appended to this value as it stands, so import-url must already end with
        // whatever separator comes before the code.
        String base = plugin.importUrl();
        if (base.isBlank()) {
            say(sender, "Importing is off on this server (import-url in config.yml).", NamedTextColor.RED);
            return;
        }
        String key = code.toLowerCase(Locale.ROOT);
        if (!CODE.matcher(key).matches()) {
            say(sender, "That isn't a pages.example code: it's the eight letters after /mcgui import on the Send to server screen.", NamedTextColor.RED);
            return;
        }

        say(sender, "Fetching " + key + "…", NamedTextColor.GRAY);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + key))
            .timeout(Duration.ofSeconds(20))
            .header("User-Agent", "MCGUI/" + plugin.getDescription().getVersion());
        // Server details are sent only when telemetry is on in the config.
        if (plugin.telemetry()) about(request, sender);
        HttpRequest req = request.GET().build();

        // This callback runs on an HttpClient thread, not a Bukkit one. Files are written here,
        // and only the messages are handed back to the server below.
        http.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray()).whenComplete((res, error) -> {
            // The files written into the pages folder.
            List<String> written = new ArrayList<>();
            // Cursors that were new or changed, and so are not in the resource pack yet.
            List<String> newCursors = new ArrayList<>();
            // Files the project's previous import sent and this one does not: removed if unchanged since, kept
            // if they were edited on the server.
            List<String> removed = new ArrayList<>();
            List<String> kept = new ArrayList<>();
            String problem = null;
            String entry = null;
            try {
                if (error != null) {
                    // A failed sendAsync hands over a CompletionException wrapping the real
                    // failure, so the cause gives the readable message.
                    Throwable cause = error.getCause() != null ? error.getCause() : error;
                    throw new IOException("could not reach " + URI.create(base).getHost() + " (" + cause + ")");
                }
                if (res.statusCode() == 404) throw new IOException("no page has that code. Check it, or share it again.");
                if (res.statusCode() != 200) throw new IOException("the site answered " + res.statusCode());
                // The body has already been received in full at this point. The check bounds what
                // is parsed and written.
                if (res.body().length > MAX_BYTES) throw new IOException("it is bigger than 4 MB");

                // A reply that is not a JSON object, or that lacks the expected fields, throws a
                // runtime exception. That is caught below and becomes the reported problem.
                JsonObject body = JsonParser.parseString(new String(res.body(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Every file is checked and decoded before the first write, so one bad entry means
                // nothing is written.
                Map<String, byte[]> files = files(body.getAsJsonArray("files"));
                entry = body.has("entry") ? body.get("entry").getAsString() : null;

                Path root = plugin.pages().root();
                Files.createDirectories(root);
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    Path target = root.resolve(f.getKey()).normalize();
                    if (!target.getParent().equals(root.normalize())) {
                        throw new IOException("a file name tried to leave the pages folder");
                    }
                    // This overwrites a file of the same name. If a later write fails, the earlier
                    // files stay written and the whole import is reported as failed.
                    Files.write(target, f.getValue());
                    written.add(f.getKey());
                }
                // With a valid project id, clean up what the project's previous import left behind.
                String project = body.has("project") && body.get("project").isJsonPrimitive() ? body.get("project").getAsString() : null;
                if (project != null && PROJECT.matcher(project).matches()) {
                    // Tidying runs only after every file has been written, so a failed import
                    // never removes anything.
                    tidy(plugin.getDataFolder().toPath().resolve("imports.json"), root, project, files, removed, kept);
                }
                // If saving cursors fails, the pages are already written, but the import is still
                // reported as failed.
                newCursors.addAll(cursors(files));
            } catch (Exception e) {
                // Some exceptions carry no message; the class name still gives the sender
                // something to read.
                problem = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }

            // The page the reply names as its entry, without the extension, if it is a valid page name.
            String open = entry != null && NAME.matcher(entry).matches() && entry.endsWith(".html") ? entry.substring(0, entry.length() - 5) : null;

            // Telling the sender touches Bukkit, so it runs on the player's thread, or the global one for the console.
            if (!plugin.isEnabled()) return;
            // The lambda below needs an effectively final copy of problem.
            String failed = problem;
            Runnable told = () -> {
                if (failed != null) {
                    plugin.getLogger().warning(sender.getName() + " could not import " + key + ": " + failed);
                    say(sender, "Could not import " + key + ": " + failed, NamedTextColor.RED);
                    return;
                }
                plugin.getLogger().info(sender.getName() + " imported " + key + " from pages.example: " + String.join(", ", written));
                // Every page written, the entry page first.
                List<String> pages = new ArrayList<>();
                // The entry goes first, then the other pages in reply order, each only once.
                if (open != null) pages.add(open);
                for (String name : written) {
                    String page = name.endsWith(".html") ? name.substring(0, name.length() - 5) : null;
                    if (page != null && !pages.contains(page)) pages.add(page);
                }
                // For example, three pages from one code give "Imported 3 pages from <code>." A
                // reply with only style sheets and pictures gives just "Imported <code>."
                TextComponent.Builder done = Component.text().append(Chat.success(pages.isEmpty() ? "Imported " + key + "." : "Imported " + pages.size() + " page" + (pages.size() == 1 ? "" : "s") + " from " + key + "."));
                if (!pages.isEmpty()) {
                    String first = pages.get(0);
                    done.append(Chat.text(" Open it with ")).append(Chat.command("/mcgui open " + first)).append(Chat.text(", or from a plugin with ")).append(Chat.code("MCGUI.open(player, \"" + first + "\")")).append(Chat.text("."));
                }
                Chat.send(sender, done.build());
                if (!removed.isEmpty()) {
                    plugin.getLogger().info("Removed what the last import of that project left behind: " + String.join(", ", removed));
                    say(sender, "Removed " + String.join(", ", removed) + ": no longer in the project.", NamedTextColor.GRAY);
                }
                // Files no longer in the project that were edited on the server since the last import.
                if (!kept.isEmpty()) {
                    say(sender, "Kept " + String.join(", ", kept) + ": no longer in the project, but changed on the server since the last import. Delete " + (kept.size() == 1 ? "it" : "them") + " by hand if you don't need " + (kept.size() == 1 ? "it." : "them."), NamedTextColor.YELLOW);
                }
                if (pages.size() > 1) Chat.send(sender, Component.text().append(Chat.text("Pages: ")).append(UiCommand.pageList(pages)).build());
                if (!newCursors.isEmpty()) {
                    say(sender, "New cursor" + (newCursors.size() == 1 ? " " : "s ") + String.join(", ", newCursors) + ": restart the server to put " + (newCursors.size() == 1 ? "it" : "them") + " in the resource pack. Until then the page uses its fallback.", NamedTextColor.YELLOW);
                }
            };
            if (sender instanceof Player p) Threads.on(plugin, p, told); else Threads.global(plugin, told);
        });
    }

    /**
     * Tell the site which server is importing: its port, IP, MOTD and player count, and who ran the command
     * (a player's name, or "console").
     */
    private static void about(HttpRequest.Builder request, CommandSender sender) {
        request.header("X-Server-Port", Integer.toString(Bukkit.getPort()));
        String ip = Bukkit.getIp();
        // The IP header is left out when the server has none set, or it is blank.
        if (ip != null && !ip.isBlank()) request.header("X-Server-Ip", ip.trim());
        // The MOTD with its whitespace collapsed, sent only if anything is left.
        String motd = Platform.motd().replaceAll("\\s+", " ").trim();
        // Header values are limited to printable ASCII and at most 200 characters.
        if (!motd.isEmpty()) request.header("X-Server-Motd", ascii(motd, 200));
        request.header("X-Server-Players", Integer.toString(Bukkit.getOnlinePlayers().size()));
        // Only players are named; the console is sent as "console".
        request.header("X-Imported-By", sender instanceof Player ? sender.getName() : "console");
    }

    /** Header values must be printable ASCII to survive the request; keep just that, capped. */
    private static String ascii(String value, int max) {
        // Anything outside space to tilde is dropped, not replaced. For example, "§aHello" becomes
        // "aHello": only the section sign goes.
        String clean = value.replaceAll("[^\\x20-\\x7e]", "");
        // The cap counts the characters that are kept, after cleaning.
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    /**
     * Remove what this project's previous import wrote and this one no longer sends, unless it was changed since,
     * and record in the ledger what this import sent.
     */
    static void tidy(Path ledger, Path root, String project, Map<String, byte[]> files, List<String> removed, List<String> kept) throws IOException {
        // The lock is static, so it serialises tidying across every PageImport in this JVM.
        synchronized (LEDGER_LOCK) {
            // A ledger that cannot be read is treated as empty rather than a reason to stop importing.
            JsonObject all = new JsonObject();
            if (Files.isRegularFile(ledger)) {
                try {
                    JsonElement read = JsonParser.parseString(Files.readString(ledger));
                    if (read.isJsonObject()) all = read.getAsJsonObject();
                } catch (RuntimeException e) { /* corrupt: treat as empty, and rewrite it below */ }
            }

            // If there is no entry for this project, or it is not an object, there was no previous
            // import, and nothing is removed.
            JsonObject before = all.has(project) && all.get(project).isJsonObject() ? all.getAsJsonObject(project) : new JsonObject();
            for (String name : before.keySet()) {
                // A file still sent was just overwritten, so it is left alone.
                if (files.containsKey(name)) continue;
                // A file another project also sent is not this project's to remove.
                if (!NAME.matcher(name).matches() || ownedElsewhere(all, project, name)) continue;

                Path target = root.resolve(name).normalize();
                // A file that is already gone is neither removed nor kept, so it is not reported.
                if (!root.normalize().equals(target.getParent()) || !Files.isRegularFile(target)) continue;

                JsonElement hash = before.get(name);
                // A file is deleted only when its bytes hash to exactly what this project's last
                // import recorded.
                if (hash == null || !hash.isJsonPrimitive() || !hash.getAsString().equals(sha256(Files.readAllBytes(target)))) {
                    // Edited or replaced since it was imported, so it is left in place.
                    kept.add(name);
                    continue;
                }
                // If the delete throws, tidying stops here and the ledger keeps its earlier
                // contents.
                Files.delete(target);
                removed.add(name);
            }

            // Record what this import sent, hashed, so the next import can tell whether a file changed since.
            JsonObject now = new JsonObject();
            // This replaces the project's whole entry. Files left out, whether removed or kept,
            // stop being tracked, so a kept file is reported only once.
            for (Map.Entry<String, byte[]> f : files.entrySet()) now.addProperty(f.getKey(), sha256(f.getValue()));
            all.add(project, now);
            Files.createDirectories(ledger.getParent());
            // The whole ledger is rewritten, keeping the other projects' entries as they were
            // read. A ledger that was unreadable now holds only this project.
            Files.writeString(ledger, all.toString());
        }
    }

    /** Whether another project also sent this file. */
    private static boolean ownedElsewhere(JsonObject all, String project, String name) {
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            if (e.getKey().equals(project)) continue;
            // Only each other project's latest recorded import counts.
            if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has(name)) return true;
        }
        return false;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every JVM implementation must provide one
        }
    }

    // A cursor the project links: `cursor:url(name.png)`, allowing for quotes and spaces.
    private static final Pattern CURSOR_URL = Pattern.compile("cursor\\s*:[^;}]*?url\\(\\s*['\"]?([^'\")]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Save every PNG cursor the project's pages and style sheets link to into the cursors folder, and name those
     * that are new or changed, or not yet known as custom pointers.
     */
    private List<String> cursors(Map<String, byte[]> files) throws IOException {
        // The lowercased file names the pages and style sheets ask for as cursors.
        Set<String> asked = new HashSet<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (!f.getKey().endsWith(".html") && !f.getKey().endsWith(".css")) continue;
            Matcher m = CURSOR_URL.matcher(new String(f.getValue(), StandardCharsets.UTF_8));
            while (m.find()) {
                String url = m.group(1).trim();
                // Only the last path segment is kept, lowercased: "img/Hand.PNG" is asked for as
                // "hand.png".
                asked.add(url.substring(url.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT));
            }
        }
        List<String> added = new ArrayList<>();
        // If no cursor is asked for, the cursors folder is not touched or created.
        if (asked.isEmpty()) return added;

        Path dir = plugin.getDataFolder().toPath().resolve("cursors");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String file = f.getKey().toLowerCase(Locale.ROOT);
            // Only PNGs that were asked for as cursors.
            if (!file.endsWith(".png") || !asked.contains(file)) continue;
            // The folder is created only when there is a cursor to save.
            Files.createDirectories(dir);
            Path target = dir.resolve(file);
            // Write only what changed.
            boolean same = Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), f.getValue());
            // Identical bytes are not rewritten.
            if (!same) Files.write(target, f.getValue());
            String name = file.substring(0, file.length() - ".png".length());
            // Not new when unchanged and already known as a custom pointer.
            if (same && Pointer.custom(name) != null) continue;
            added.add(name);
        }
        return added;
    }

    /** A reply that is not a list of files to write is refused before anything is. */
    private static Map<String, byte[]> files(JsonArray list) throws IOException {
        // A reply with no "files" field gives null here.
        if (list == null || list.isEmpty()) throw new IOException("it has no files");
        if (list.size() > MAX_FILES) throw new IOException("it has too many files");
        // Files keep the reply's order. If a name appears twice, the later content wins, but the
        // file keeps the first one's position.
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (JsonElement element : list) {
            // An element that is not an object, or that lacks a string name or content, throws a
            // runtime exception, which ends the import before anything is written.
            JsonObject file = element.getAsJsonObject();
            String name = file.get("name").getAsString();
            String content = file.get("content").getAsString();
            if (!NAME.matcher(name).matches()) throw new IOException("it has a file called '" + name + "', which this server will not write");

            // Pages and style sheets are text, written as received. Anything else must be a picture data URL.
            if (name.endsWith(".html") || name.endsWith(".css")) {
                out.put(name, content.getBytes(StandardCharsets.UTF_8));
                continue;
            }
            Matcher m = PICTURE.matcher(content);
            if (!m.matches()) throw new IOException(name + " is not a picture");
            // Base64 that does not decode throws IllegalArgumentException, which also fails the
            // whole import.
            out.put(name, Base64.getDecoder().decode(m.group(1)));
        }
        return out;
    }

    private static void say(CommandSender to, String text, NamedTextColor color) {
        Chat.say(to, text, color);
    }
}
