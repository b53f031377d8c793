/*
 * Tests the resource pack that ResourcePack.build produces and the shaders inside it. One test
 * unzips the pack and checks each dialect's overlay, the "mcb_" mark on every shader, and that
 * post-effect chains name only shaders that exist. Another rebuilds in Java the displacement-hash
 * lookup printed into the text shaders and checks that each palette symbol colour finds its slot.
 * A third merges another pack's text shader into the pack. The last steps compile the shaders with
 * glslangValidator when it is on PATH, substituting INCLUDES for the game's own includes.
 */
package ai.resourcepack.ui.framework.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ai.resourcepack.ui.framework.render.Palette;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShadersTest {

    /**
     * Every test uses this one palette, built from the game's packed map colour ids, so the
     * shaders and the checks see the same symbol and marker colours.
     */
    private static final Palette PALETTE = new Palette(MapColor::getColorFromPackedId);

    /** What the game's includes declare, standing in for them when a shader is compiled here. */
    private static final Map<String, String> INCLUDES = Map.of(
        "fog", """
            layout(std140) uniform Fog {
                vec4 FogColor;
                float FogEnvironmentalStart;
                float FogEnvironmentalEnd;
                float FogRenderDistanceStart;
                float FogRenderDistanceEnd;
                float FogSkyEnd;
                float FogCloudsEnd;
            };
            float linear_fog_value(float d, float s, float e) { return clamp((d - s) / max(e - s, 1e-4), 0.0, 1.0); }
            float total_fog_value(float sd, float cd, float es, float ee, float rs, float re) {
                return max(linear_fog_value(sd, es, ee), linear_fog_value(cd, rs, re));
            }
            vec4 apply_fog(vec4 c, float sd, float cd, float es, float ee, float rs, float re, vec4 fc) {
                return vec4(mix(c.rgb, fc.rgb, total_fog_value(sd, cd, es, ee, rs, re) * fc.a), c.a);
            }
            float fog_spherical_distance(vec3 p) { return length(p); }
            float fog_cylindrical_distance(vec3 p) { return max(length(p.xz), abs(p.y)); }
            """,
        "dynamictransforms", "layout(std140) uniform DynamicTransforms { mat4 ModelViewMat; vec4 ColorModulator; vec3 ModelOffset; mat4 TextureMat; };\n",
        "projection", "layout(std140) uniform Projection { mat4 ProjMat; };\n",
        "globals", """
            layout(std140) uniform Globals {
                ivec3 CameraBlockPos; vec3 CameraOffset; vec2 ScreenSize; float GlintAlpha; float GameTime; int MenuBlurRadius; int UseRgss;
            };
            """,
        "sample_lightmap", "vec4 sample_lightmap(sampler2D m, ivec2 uv) { return texture(m, clamp((vec2(uv) + 8.0) / 256.0, 0.03125, 0.96875)); }\n");

    /**
     * Reads every zip entry into a map from entry name to its text decoded as UTF-8, in zip order;
     * a repeated entry name keeps only the later text.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return files;
    }

    @Test
    void packHoldsEveryShaderOfEveryDialect(@TempDir Path dir) throws Exception {
        // Each dialect's files sit under the directory that ResourcePack.overlayOf gives, so the
        // same relative paths are checked once per dialect.
        var files = unzip(ResourcePack.build(PALETTE, dir, Logger.getAnonymousLogger()));
        String[] post = {"overlay_take.fsh", "overlay_take.vsh", "overlay_blur.fsh", "overlay_blur.vsh", "overlay_mask.fsh",
            "overlay_compose.fsh", "overlay_outline.fsh", "overlay_signed_main.vsh", "overlay_signed_in.vsh",
            "pointer_find.fsh", "pointer_grow.fsh", "pointer_fill.fsh"};
        for (var d : Shaders.Dialect.values()) {
            var base = ResourcePack.overlayOf(d) + "/assets/";
            var core = base + "minecraft/shaders/core/";
            for (var name : new String[] {d.textShader() + ".vsh", d.textShader() + ".fsh", "position_tex_color.vsh", "position_tex_color.fsh"})
                assertTrue(files.containsKey(core + name), core + name);
            for (var name : post) assertTrue(files.containsKey(base + "uiengine/shaders/post/" + name), d + " " + name);
            // Only V26_3 lacks the relay shader and the transparency chain; every other dialect
            // must hold both.
            assertEquals(d != Shaders.Dialect.V26_3, files.containsKey(base + "uiengine/shaders/post/overlay_relay.fsh"), d + " relay");
            assertEquals(d != Shaders.Dialect.V26_3, files.containsKey(base + "minecraft/post_effect/transparency.json"), d + " transparency");
            assertTrue(files.containsKey(base + "minecraft/post_effect/entity_outline.json") && files.containsKey(base + "minecraft/post_effect/blur.json"));
        }
        assertEquals("text", Shaders.Dialect.V26_3.textShader());
        assertEquals("rendertype_text", Shaders.Dialect.V26_1.textShader());
        // Besides its overlay, V26_3's text fragment shader must also exist at the root assets
        // path.
        assertTrue(files.containsKey("assets/minecraft/shaders/core/text.fsh"), "26.3 at the root");
        // Every shader carries the mark by which MC GUI's own are told from other plugins'.
        files.forEach((name, text) -> {
            if (name.endsWith(".vsh") || name.endsWith(".fsh")) assertTrue(text.contains("mcb_"), name);
        });
        // The chains name only shaders the pack holds, or the game's own transparency composite.
        Matcher id = Pattern.compile("\"(\\w+):post/(\\w+)\"").matcher(String.join("\n", files.values()));
        while (id.find()) {
            if (id.group(1).equals("minecraft")) assertEquals("transparency", id.group(2));
            else assertTrue(files.containsKey("assets/uiengine/shaders/post/" + id.group(2) + ".fsh")
                || files.containsKey("assets/uiengine/shaders/post/" + id.group(2) + ".vsh")
                || files.containsKey("uiengine_1_21_11/assets/uiengine/shaders/post/" + id.group(2) + ".vsh"), id.group());
        }
        // The dialects' formats make overlay entries the game accepts.
        assertNull(MergeCheck.invalidOverlays(MergeCheck.overlays(com.google.gson.JsonParser.parseString(files.get("pack.mcmeta")).getAsJsonObject())));
        // Dialect.of(774) resolves to V1_21_11, while 47 has no dialect and yields null.
        assertEquals(Shaders.Dialect.V1_21_11, Shaders.Dialect.of(774));
        assertNull(Shaders.Dialect.of(47));
    }

    /**
     * For the vertex and fragment shader of each dialect, reads the multipliers, shift, table size
     * and displacement array from the source by regex. It replays the shader's lookup in Java and
     * requires each of the Palette.SYMBOLS colours to land back on its own slot.
     */
    @Test
    void textShaderFindsEverySymbolsSlotAsPaletteDoes() {
        var h = PALETTE.symbolHash;
        for (var d : Shaders.Dialect.values()) {
            for (var text : new String[] {Shaders.textVsh(d, PALETTE), Shaders.textFsh(d, PALETTE)}) {
                long mul1 = number(text, "MCB_MUL1 = (\\d+)u"), mul2 = number(text, "MCB_MUL2 = (\\d+)u");
                long shift = number(text, "\\(k \\* MCB_MUL1\\) >> (\\d+)u"), size = number(text, "% (\\d+)u\\)");
                Matcher m = Pattern.compile("MCB_DISP\\[\\d+] = uint\\[\\d+]\\(([^)]*)\\)").matcher(text);
                assertTrue(m.find(), d.name());
                // The array is printed as comma-separated unsigned literals. Dropping the u
                // suffixes lets each value parse as a long, and their count must equal the palette
                // hash's.
                String[] disp = m.group(1).replace("u", "").split(", ");
                assertEquals(h.displacements.length, disp.length);
                for (int slot = 0; slot < Palette.SYMBOLS; slot++) {
                    // Masking to 32 bits treats the colour as unsigned, as the shader's uint
                    // arithmetic does.
                    long k = PALETTE.symbolRgb[slot] & 0xFFFFFFFFL;
                    // The bucket is k times MCB_MUL1, wrapped to 32 bits and shifted right by the
                    // shader's shift.
                    long b = (k * mul1 & 0xFFFFFFFFL) >>> shift;
                    // The top byte of k times MCB_MUL2 (0 to 255) is scaled by the table size and
                    // shifted right by eight, giving 0 to size - 1; for example, top byte 128 with
                    // size 40 gives 128 * 40 >>> 8 = 20.
                    long home = ((k * mul2 & 0xFFFFFFFFL) >>> 24) * size >>> 8;
                    // Each uint packs four one-byte displacements: b >> 2 picks the word and (b &
                    // 3) * 8 picks the byte, so bucket 6 reads byte 2 of word 1.
                    long shiftIn = Long.parseLong(disp[(int) (b >> 2)]) >>> ((b & 3) << 3) & 255;
                    // The home slot plus the bucket's displacement, wrapped by the table size,
                    // must give back the colour's slot.
                    assertEquals(slot, (home + shiftIn) % size, d + " slot " + slot);
                }
                // Each marker colour must appear in decimal somewhere in the shader text.
                for (int marker : PALETTE.markerRgb) assertTrue(text.contains(Integer.toString(marker)), d + " marker");
            }
        }
    }

    /**
     * Returns the first capture group of the first match as a long, and fails the test with the
     * regex as its message when the shader lacks it.
     */
    private static long number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        return Long.parseLong(m.group(1));
    }

    /** Another pack's text shader, as the game's with a varying of its own. */
    private static final String THEIR_VSH = """
        #version 150
        #moj_import <minecraft:fog.glsl>
        #moj_import <minecraft:dynamictransforms.glsl>
        #moj_import <minecraft:projection.glsl>
        in vec3 Position;
        in vec4 Color;
        in vec2 UV0;
        in ivec2 UV2;
        uniform sampler2D Sampler2;
        out float sphericalVertexDistance;
        out float cylindricalVertexDistance;
        out vec4 vertexColor;
        out vec2 texCoord0;
        out float wave;
        void main() {
            gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
            sphericalVertexDistance = fog_spherical_distance(Position);
            cylindricalVertexDistance = fog_cylindrical_distance(Position);
            vertexColor = Color * texelFetch(Sampler2, UV2 / 16, 0);
            texCoord0 = UV0;
            wave = 0.5;
        }
        """, THEIR_FSH = """
        #version 150
        #moj_import <minecraft:fog.glsl>
        #moj_import <minecraft:dynamictransforms.glsl>
        uniform sampler2D Sampler0;
        in float sphericalVertexDistance;
        in float cylindricalVertexDistance;
        in vec4 vertexColor;
        in vec2 texCoord0;
        in float wave;
        out vec4 fragColor;
        void main() {
            vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator * wave;
            if (color.a < 0.1) discard;
            fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart,
                FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
        }
        """;

    /**
     * Wraps the two foreign text shaders as a found pack and merges them into the built pack from
     * ResourcePack.FORMAT_OLDEST on. The merge must report the single range "1.21.11, 26.1" and
     * write into the uiengine_merged_75 overlay. The merged vertex shader must keep the foreign
     * line that sets wave, and each stage must call mcb_main only when mcb_vertex or mcb_fragment
     * returns false.
     */
    @Test
    void textShaderMergesWithAnotherPacks(@TempDir Path dir) throws Exception {
        var theirs = new ForeignShaders.Found("Other", "Other/pack", ai.resourcepack.ui.libs.common.shader.PackSource.of("Other",
            Map.of("assets/minecraft/shaders/core/rendertype_text.vsh", THEIR_VSH, "assets/minecraft/shaders/core/rendertype_text.fsh", THEIR_FSH)));
        var result = ForeignShaders.merge(ResourcePack.build(PALETTE, dir, Logger.getAnonymousLogger()), theirs, ResourcePack.FORMAT_OLDEST);
        // The refused list is the failure message, so an unexpected merge result shows why.
        assertEquals(java.util.List.of("1.21.11, 26.1"), result.merged(), result.refused().toString());
        var files = unzip(result.zip());
        var vertex = files.get("uiengine_merged_75/assets/minecraft/shaders/core/rendertype_text.vsh");
        var fragment = files.get("uiengine_merged_75/assets/minecraft/shaders/core/rendertype_text.fsh");
        assertTrue(vertex.contains("wave = 0.5;") && vertex.contains("if (!mcb_vertex()) mcb_main();"), vertex);
        assertTrue(fragment.contains("if (!mcb_fragment()) mcb_main();"), fragment);
        // Without the validator the test is skipped here, after the text checks above have already
        // run.
        assumeTrue(onPath("glslangValidator"), "glslangValidator is not installed");
        compiles(dir, "merged.vsh", vertex);
        compiles(dir, "merged.fsh", fragment);
    }

    /**
     * Compiles each distinct shader text once, because seen drops identical texts found under
     * several paths. More than 40 distinct texts must be compiled, so a pack that lost most of its
     * shaders still fails.
     */
    @Test
    void everyShaderCompiles(@TempDir Path dir) throws Exception {
        assumeTrue(onPath("glslangValidator"), "glslangValidator is not installed");
        var seen = new java.util.HashSet<String>();
        for (var f : unzip(ResourcePack.build(PALETTE, dir, Logger.getAnonymousLogger())).entrySet())
            if ((f.getKey().endsWith(".vsh") || f.getKey().endsWith(".fsh")) && seen.add(f.getValue())) compiles(dir, f.getKey(), f.getValue());
        assertTrue(seen.size() > 40, "shaders compiled: " + seen.size());
    }

    /** Compiles a shader with the game's includes replaced by what they declare. */
    private static void compiles(Path dir, String name, String text) throws Exception {
        // Each #moj_import line at a line start becomes the matching INCLUDES text, quoted so that
        // any $ or backslash is copied literally; an import missing from INCLUDES makes
        // quoteReplacement throw.
        var source = Pattern.compile("(?m)^#moj_import <minecraft:(\\w+)\\.glsl>").matcher(text)
            .replaceAll(r -> Matcher.quoteReplacement(INCLUDES.get(r.group(1))));
        // glslangValidator picks the shader stage from the .vert or .frag suffix.
        Path file = Files.createTempFile(dir, "shader", name.endsWith(".vsh") ? ".vert" : ".frag");
        Files.writeString(file, source);
        // Errors are merged into standard output and read in full before waitFor, so the
        // compiler's messages end up in the failure text and a full pipe cannot stall the process.
        var run = new ProcessBuilder("glslangValidator", file.toString()).redirectErrorStream(true).start();
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, run.waitFor(), name + "\n" + out);
    }

    /**
     * Looks for an executable file with exactly this name in each PATH directory; an unset PATH is
     * treated as empty.
     */
    private static boolean onPath(String tool) {
        for (var p : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            if (Files.isExecutable(Path.of(p, tool))) return true;
        return false;
    }
}
