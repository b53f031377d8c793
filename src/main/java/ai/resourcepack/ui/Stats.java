/*
 * Gathers one snapshot of the plugin's running costs and formats it two ways: lines() gives chat
 * sentences and json() gives one JSON object with the same figures. The figures come from the
 * framework's tick meter, the screens registry, the renderers, the CPU pool and several static
 * counters. Both methods read the tick summary at the current platform tick and the screens'
 * counts array, whose three slots are walls, wall sessions and players at a page. Thread groups
 * come from threadCounts(), which both outputs share. Nothing is cached, so every call samples
 * afresh.
 */
package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.TickMeter;
import ai.resourcepack.ui.framework.api.Cpu;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.html.HoverAhead;
import ai.resourcepack.ui.html.RenderBudget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;

/**
 * The numbers behind {@code /mcgui stats}: walls, sessions and viewers, what the server thread
 * spends and allocates a tick, what the map jobs cost, hovers, the plugin's threads and the CPU
 * pool, and startup times; as chat lines or as one JSON object.
 */
final class Stats {
    private Stats() {}

    /**
     * Builds the chat form with one sentence per entry. The command prints the first entry as the
     * heading and the rest as detail lines, so the wall summary has to stay first.
     */
    static List<String> lines(MCGUIPlugin plugin) {
        TickMeter.Summary t = plugin.framework().meter().summary(Platform.tick());
        var c = plugin.screens().counts();
        Renders r = plugin.renderers();
        ForkJoinPool pool = Cpu.pool();
        List<String> out = new ArrayList<>();
        // Bytes sent are divided by 1e6, so 2,500,000 bytes reads as 2.5 MB.
        out.add(String.format(Locale.ROOT,
                "%d wall(s) with %d session(s), %d player(s) at a page; %.1f MB of map data sent.",
                c[0], c[1], c[2], plugin.framework().bytesSent() / 1e6));
        out.add(String.format(Locale.ROOT,
                "Server thread, last %d ticks: %.1f µs a tick (99th percentile %.1f, most %.1f), %.0f bytes allocated a tick.",
                t.ticks(), t.meanMicros(), t.p99Micros(), t.maxMicros(), t.meanBytes()));
        // Adds one line per render kind, in enum declaration order. The name is lower-cased with
        // the root locale so the text does not change with the server's language.
        for (Renders.Kind k : Renders.Kind.values()) {
            out.add("Jobs " + k.name().toLowerCase(Locale.ROOT) + ": " + r.times(k)
                    + " (ms: median, 99th, most)");
        }
        out.add("Pictures given up for taking too long: " + RenderBudget.timedOut()
                + ". Kept first pictures: " + plugin.firstPictures().stats() + ".");
        out.add(String.format(Locale.ROOT, "Hovers: %s; drawing ahead used %.1f s of CPU.",
                plugin.repaints().stats(), HoverAhead.spentNs() / 1e9));
        out.add("Hover layers: " + ClientHovers.json() + ".");
        // The queued figure adds external submissions to tasks already sitting in worker queues,
        // so it counts everything waiting in the pool.
        out.add(String.format(Locale.ROOT, "Threads: %s; cpu-threads %d (%d running, %d queued).",
                threads(), pool.getParallelism(), pool.getRunningThreadCount(),
                pool.getQueuedSubmissionCount() + pool.getQueuedTaskCount()));
        out.add(String.format(Locale.ROOT, "Started in %.0f ms on the server thread; warmed up %.0f ms after.",
                plugin.enableMillis(), plugin.warmMillis()));
        return out;
    }

    /**
     * Builds the same figures as one object. The tick, hovers and layers parts are spliced in as
     * text from their own json() output, and the job times come from times(). The jobs and threads
     * objects are assembled by hand, with a comma before every entry after the first.
     */
    static String json(MCGUIPlugin plugin) {
        TickMeter.Summary t = plugin.framework().meter().summary(Platform.tick());
        var c = plugin.screens().counts();
        Renders r = plugin.renderers();
        StringBuilder jobs = new StringBuilder();
        for (Renders.Kind k : Renders.Kind.values()) {
            jobs.append(jobs.isEmpty() ? "" : ",").append('"').append(k.name().toLowerCase(Locale.ROOT))
                    .append("\":").append(r.times(k));
        }
        StringBuilder threads = new StringBuilder();
        for (var e : threadCounts().entrySet()) {
            threads.append(threads.isEmpty() ? "" : ",").append('"').append(e.getKey()).append("\":").append(e.getValue());
        }
        return String.format(Locale.ROOT,
                "{\"walls\":%d,\"wall_sessions\":%d,\"views\":%d,\"sent_mb\":%.3f,\"tick\":%s,\"jobs\":{%s},"
                        + "\"timed_out\":%d,\"hovers\":%s,\"layers\":%s,\"ahead_cpu_s\":%.3f,"
                        + "\"threads\":{%s},\"enable_ms\":%.1f,\"warm_ms\":%.1f}",
                c[0], c[1], c[2], plugin.framework().bytesSent() / 1e6, t.json(), jobs,
                RenderBudget.timedOut(), plugin.repaints().json(), ClientHovers.json(),
                HoverAhead.spentNs() / 1e9, threads, plugin.enableMillis(), plugin.warmMillis());
    }

    /** Our threads named "MCGUI-1" .. are grouped as "MCGUI". */
    private static Map<String, Integer> threadCounts() {
        // A TreeMap keeps the group names sorted, so both outputs list thread groups in a stable
        // order between calls.
        Map<String, Integer> out = new TreeMap<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            // The regex drops trailing digits and one dash before them, so "MCGUI-3" becomes
            // "MCGUI" and "MCGUI-render-12" becomes "MCGUI-render", and numbered threads count
            // under one key. Threads whose names do not start with MCGUI are ignored.
            if (name.startsWith("MCGUI")) out.merge(name.replaceAll("-?\\d+$", ""), 1, Integer::sum);
        }
        return out;
    }

    /**
     * Gives text such as "MCGUI x4, MCGUI-render x2", or an empty string when no such thread is
     * alive.
     */
    private static String threads() {
        StringBuilder s = new StringBuilder();
        for (var e : threadCounts().entrySet()) {
            s.append(s.isEmpty() ? "" : ", ").append(e.getKey()).append(" x").append(e.getValue());
        }
        return s.toString();
    }
}
