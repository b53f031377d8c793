package ai.resourcepack.ui.framework.pack;

import ai.resourcepack.ui.framework.render.Palette;
import ai.resourcepack.ui.libs.common.shader.ShaderMerge;

import java.util.ArrayList;
import java.util.List;

/**
 * The pack's shaders, written for each game version the pack supports. They are the reading side of what the server
 * draws into map pictures with {@link Palette}:
 * <ul>
 * <li>A picture whose top-left 2x2 holds the four markers is decoded where it stands (a wall): each 2x2 cell shares a
 * Cb and a Cr level (the top two pixels' chroma digits make Cb, the bottom two Cr), each pixel keeps its own luma
 * level, and a colour's slot is found with {@link ai.resourcepack.ui.framework.render.SymbolHash}.</li>
 * <li>Markers 0, 1 over 3, 3 make a view's tile: grid size, tile position and tint in the header. The tile is drawn
 * where it belongs on a view stretched over the whole screen, in front of anything the game draws (MC GUI's
 * pictures are at window depths below 1/1024). A tile at column and row 239 is the overlay's signature:
 * it is drawn as three pixels in the screen's bottom-left corner (the letters M, C with the flags, the tint, then
 * the tint's alpha with G, 1), which the post passes read.</li>
 * <li>Markers 1, 0 over 3, 3 make a hover layer: drawn at its place on the view only while the pointer is inside its
 * include rectangle and outside its exclude one, higher priorities in front. The pointer is where the player's look
 * puts it: the view's middle looking along the side's axis, moved by the speed (canvas pixels per degree, in
 * 32768ths) per degree of turn and of pitch, the look's axis turned a quarter right per quarter hint.</li>
 * <li>A font texel whose alpha is at most 24/255 is the pointer's (the pointer sheet is packed faint): it is drawn at
 * its full alpha, in front of everything.</li>
 * </ul>
 * The overlay's post chain (the entity outline effect) blurs and tints the game behind an overlay's pictures when the
 * signature is on screen, rings the pointer with a dark halo, and still draws the entity outlines.
 */
public final class Shaders {

    private Shaders() {}

    /** The game versions the pack writes shaders for: their pack formats, overlay folder and text shader. */
    public enum Dialect {
        /**
         * Pack format ranges run on without a gap and in ascending order, 75 to 97; textVsh picks
         * the lightmap code by comparing minFormat with V26_1's, so a new entry keeps that order.
         */
        V1_21_11(75, 83, 774, "uiengine_1_21_11"),
        V26_1(84, 87, 775, "uiengine_26_1"),
        V26_2(88, 96, 776, "uiengine_26_2"),
        V26_3(97, 97, 777, null);

        public final int minFormat, maxFormat;
        private final int protocol;
        private final String overlay;

        Dialect(int minFormat, int maxFormat, int protocol, String overlay) {
            this.minFormat = minFormat;
            this.maxFormat = maxFormat;
            this.protocol = protocol;
            this.overlay = overlay;
        }

        /** The overlay folder its files go in; null for the one written at the pack's root. */
        String overlay() {
            return overlay;
        }

        /** The core text shader's name. */
        String textShader() {
            return ShaderMerge.textShaderName(minFormat);
        }

        /** The dialect of a client's protocol version, or null when it is none of these. */
        public static Dialect of(int protocol) {
            // Exact match on protocol: a client whose protocol is not listed gets null.
            for (Dialect d : values()) if (d.protocol == protocol) return d;
            return null;
        }

        /** 26.3 compiles only varyings that have a location. */
        private boolean located() {
            // Decides both the GLSL version (410 rather than 150) and whether io() writes layout
            // locations.
            return this == V26_3;
        }
    }

    /** Window depths below this are MC GUI's pictures; the pointer is at depth 0. */
    private static final String BAND = "1.0 / 1024.0";

    /** A position outside the screen: every corner of a primitive put there hides it. */
    private static final String NOWHERE = "vec4(2.0, 2.0, 2.0, 1.0)";

    // ---------------------------------------------------------------- GLSL pieces

    /** The GLSL version, and the mark by which MC GUI's shaders are told from other packs' ({@code mcb_}). */
    private static String version(Dialect d) {
        // The version directive must come before everything else GLSL reads, so the mark follows
        // it.
        return (d.located() ? "#version 410\n" : "#version 150\n") + MARK;
    }

    private static final String MARK = "// MC GUI's shader (mcb_), written by the plugin\n\n";

    /** One varying, given its location where the dialect needs one. */
    private static String io(Dialect d, String qualifiers, int location, String declaration) {
        // A vertex output and the fragment input of the same name must carry the same location:
        // textVsh and textFsh both use 0 to 3 for the game's varyings and 4 to 7 for MC GUI's.
        return (d.located() ? "layout(location = " + location + ") " : "") + qualifiers + " " + declaration + ";\n";
    }

    private static String imports(String... names) {
        var out = new StringBuilder();
        for (var n : names) out.append("#moj_import <minecraft:").append(n).append(".glsl>\n");
        return out.toString();
    }

    /** The kinds of map picture, and the depth of a view's tiles (layers come in front of it). */
    private static final String CONSTANTS = """
        const int MCB_PICTURE = 1, MCB_TILE = 2, MCB_SIGNATURE = 3, MCB_LAYER = 4;
        const float MCB_DEPTH = 0.5 * ($BAND);
        const vec4 MCB_NOWHERE = $NOWHERE;
        """.replace("$BAND", BAND).replace("$NOWHERE", NOWHERE);

    /** The symbol hash and the markers of this palette, and the slot of a map picture's texel. */
    private static String symbols(Palette palette) {
        var h = palette.symbolHash;
        var disp = new ArrayList<String>();
        // GLSL uint literals cannot be negative, so each int is printed unsigned: -1 becomes
        // 4294967295u.
        for (int v : h.displacements) disp.add(Integer.toUnsignedString(v) + "u");
        var marks = new ArrayList<String>();
        // mcb_rgb only yields 0 to 0xFFFFFF, so a marker outside that range would never match.
        for (int m : palette.markerRgb) marks.add(Integer.toString(m));
        // mcb_rgb rounds each channel back to its byte (x * 255 + 0.5). mcb_at is the symbol hash:
        // the bucket is the top bucketBits of k * MUL1 (with 6 bits the shift is 26), the home is
        // the top byte of k * MUL2 scaled to size, and the displacement is one byte of DISP, four
        // to a uint, so bucket 13 reads byte 1 of DISP[3]. The slot is home plus displacement,
        // modulo size.
        return CONSTANTS + """
            const uint MCB_MUL1 = $M1u, MCB_MUL2 = $M2u;
            const uint MCB_DISP[$N] = uint[$N]($D);
            const int MCB_MARK[4] = int[4]($K);

            int mcb_rgb(ivec2 p) {
                ivec3 c = ivec3(texelFetch(Sampler0, p, 0).rgb * 255.0 + 0.5);
                return c.r << 16 | c.g << 8 | c.b;
            }

            /* The symbol slot of the texel at x, y. */
            int mcb_at(int x, int y) {
                uint k = uint(mcb_rgb(ivec2(x, y)));
                uint b = (k * MCB_MUL1) >> $SHIFTu;
                uint home = ((k * MCB_MUL2) >> 24u) * $SIZEu >> 8u;
                return int((home + (MCB_DISP[b >> 2u] >> ((b & 3u) << 3u) & 255u)) % $SIZEu);
            }
            """.replace("$M1", Integer.toUnsignedString(h.mul1)).replace("$M2", Integer.toUnsignedString(h.mul2))
            .replace("$N", Integer.toString(h.displacements.length)).replace("$D", String.join(", ", disp))
            .replace("$K", String.join(", ", marks)).replace("$SHIFT", Integer.toString(32 - h.bucketBits))
            .replace("$SIZE", Integer.toString(h.size));
    }

    /** Reading a header: the kind of picture, its place on the view, and the pointer that shows a layer. */
    private static final String VERTEX = """
        int mcb_edge(int x, int y) {
            return mcb_at(x, y) * 240 + mcb_at(x + 1, y);
        }

        /* A rectangle's left, top, right and bottom, from the header cells at x. */
        vec4 mcb_rect(int x) {
            return vec4(mcb_edge(x, 0), mcb_edge(x, 1), mcb_edge(x + 2, 0), mcb_edge(x + 2, 1));
        }

        bool mcb_inside(vec2 p, vec4 r) {
            return p.x >= r.x && p.y >= r.y && p.x < r.z && p.y < r.w;
        }

        vec4 mcb_place(vec2 at, vec2 canvas, float depth) {
            return vec4(at / canvas * vec2(2.0, -2.0) + vec2(-1.0, 1.0), depth * 2.0 - 1.0, 1.0);
        }

        /* Where the look puts the pointer on a canvas, in its pixels. */
        vec2 mcb_pointer(vec2 canvas, float speed, int side, int quarter) {
            vec3 f = -vec3(ModelViewMat[0][2], ModelViewMat[1][2], ModelViewMat[2][2]);
            vec3 d = (side & 2) != 0 ? vec3(0.0, 0.0, 1.0) : vec3(1.0, 0.0, 0.0);
            if ((side & 1) != 0) d = -d;
            for (int i = 0; i < (quarter & 3); i++) d = vec3(-d.z, 0.0, d.x);
            vec2 turn = degrees(vec2(atan(dot(f, vec3(-d.z, 0.0, d.x)), dot(f, d)), asin(clamp(-f.y, -1.0, 1.0))));
            return clamp(canvas * 0.5 + speed * turn, vec2(0.0), canvas - 1.0);
        }

        /* Reads a map picture's header; true when the picture was placed here and the game's own code must not run. */
        bool mcb_vertex() {
            mcb_uv = UV0;
            mcb_color = Color;
            mcb_info = ivec2(0);
            mcb_tint = vec4(0.0);
            if (textureSize(Sampler0, 0) != ivec2(128)) return false;
            int a = mcb_rgb(ivec2(0, 0)), b = mcb_rgb(ivec2(1, 0)), c = mcb_rgb(ivec2(0, 1)), e = mcb_rgb(ivec2(1, 1));
            if (a == MCB_MARK[0] && b == MCB_MARK[1] && c == MCB_MARK[2] && e == MCB_MARK[3]) {
                mcb_info.x = MCB_PICTURE;
                return false;
            }
            if (c != MCB_MARK[3] || e != MCB_MARK[3]) return false;
            vec2 canvas = vec2(mcb_at(2, 0), mcb_at(3, 0)) * 128.0, corner = round(UV0);
            if (a == MCB_MARK[0] && b == MCB_MARK[1]) {
                vec2 tile = vec2(mcb_at(2, 1), mcb_at(3, 1));
                mcb_tint = vec4(mcb_at(4, 0), mcb_at(5, 0), mcb_at(4, 1), mcb_at(5, 1)) / 239.0;
                mcb_info = ivec2(tile == vec2(239.0) ? MCB_SIGNATURE : MCB_TILE, mcb_at(6, 0));
                gl_Position = mcb_info.x == MCB_SIGNATURE
                    ? vec4(corner * vec2(6.0, 2.0) / ScreenSize - 1.0, MCB_DEPTH * 2.0 - 1.0, 1.0)
                    : mcb_place((tile + corner) * 128.0, canvas, MCB_DEPTH);
                return true;
            }
            if (a != MCB_MARK[1] || b != MCB_MARK[0]) return false;
            int ps = mcb_at(5, 1);
            float speed = float(mcb_at(4, 0) * 57600 + mcb_at(5, 0) * 240 + mcb_at(4, 1)) / 32768.0;
            vec2 pointer = mcb_pointer(canvas, speed, ps & 3, mcb_at(14, 1));
            mcb_info.x = MCB_LAYER;
            gl_Position = mcb_inside(pointer, mcb_rect(6)) && !mcb_inside(pointer, mcb_rect(10))
                ? mcb_place(vec2(mcb_edge(2, 1), mcb_edge(14, 0) - 2) + corner * 128.0, canvas, MCB_DEPTH - float(ps / 4 + 1) / 131072.0)
                : MCB_NOWHERE;
            return true;
        }
        """;

    /** A faint texel of the pointer's font drawn at its full alpha, in front of everything. */
    private static final String POINTER = """
        bool mcb_pointerGlyph(vec4 t, vec4 tint) {
            if (t.a <= 0.0 || t.a > 24.5 / 255.0) return false;
            fragColor = vec4(t.rgb, min(1.0, t.a * 255.0 / 24.0)) * tint;
            gl_FragDepth = 0.0;
            return true;
        }
        """;

    private static final String FRAGMENT = """
        /* The colour of texel p: its luma level with its 2x2 cell's chroma, the header's cells read as the first cell after it. */
        vec3 mcb_decode(ivec2 p, int skip) {
            ivec2 c = p & ~1;
            if (c.y == 0 && c.x < skip) {
                p.x += skip - c.x;
                c.x = skip;
            }
            int a = mcb_at(c.x, c.y), b = mcb_at(c.x + 1, c.y), d = mcb_at(c.x, c.y + 1), e = mcb_at(c.x + 1, c.y + 1);
            int own = p.y == c.y ? (p.x == c.x ? a : b) : (p.x == c.x ? d : e);
            float y = float(own / 8) / 29.0, cb = float((a & 7) * 8 + (b & 7) - 32) / 63.0, cr = float((d & 7) * 8 + (e & 7) - 32) / 63.0;
            return clamp(vec3(y + 1.402 * cr, y - 0.344136 * cb - 0.714136 * cr, y + 1.772 * cb), 0.0, 1.0);
        }

        /* Draws MC GUI's pictures and the pointer; true when it did and the game's own code must not run. */
        bool mcb_fragment() {
            gl_FragDepth = gl_FragCoord.z;
            int kind = mcb_info.x;
            if (kind == 0) return mcb_pointerGlyph(texture(Sampler0, mcb_uv), mcb_color * ColorModulator);
            if (kind == MCB_SIGNATURE) {
                int i = int(gl_FragCoord.x);
                fragColor = i == 0 ? vec4(77.0, 67.0, float(mcb_info.y), 255.0) / 255.0
                    : i == 1 ? vec4(mcb_tint.rgb, 1.0) : vec4(mcb_tint.a, 71.0 / 255.0, 49.0 / 255.0, 1.0);
                return true;
            }
            ivec2 p = clamp(ivec2(mcb_uv * 128.0), ivec2(0), ivec2(127));
            if (texelFetch(Sampler0, p, 0).a < 0.5 || kind == MCB_LAYER && p.y < 2) discard;
            vec3 rgb = mcb_decode(p, kind == MCB_PICTURE ? 2 : 6);
            fragColor = kind == MCB_PICTURE
                ? apply_fog(vec4(rgb, 1.0) * vertexColor * ColorModulator, sphericalVertexDistance, cylindricalVertexDistance,
                    FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor)
                : vec4(mix(rgb, mcb_tint.rgb, mcb_tint.a), 1.0);
            return true;
        }
        """;

    /** A block of code another pack's text shader can take in: see {@link ShaderMerge}. */
    private static String block(Dialect d, String name, String text) {
        // The block's header line ends v2 for dialects whose varyings carry locations, v1 for the
        // rest.
        var v = d.located() ? " v2\n" : " v1\n";
        return ShaderMerge.MARKER + "begin " + name + v + text + ShaderMerge.MARKER + "end " + name + "\n";
    }

    /** The game's own lines the merged code needs, as comments. */
    private static String vanilla(String... lines) {
        var out = new StringBuilder();
        // Written as comments because these declarations already stand earlier in the file and
        // compiling them again would declare them twice; the block only records them for a merge.
        for (var l : lines) out.append("// ").append(l).append('\n');
        return out.toString();
    }

    // ---------------------------------------------------------------- core shaders

    /**
     * The game's own code as {@code mcb_main}, and a main that runs it unless ours drew the texel. In a merge with
     * another pack's text shader, theirs becomes {@code mcb_main}.
     */
    private static String epilogue(Dialect d, String stage, String code, String ours) {
        // The renames line turns the game's main into mcb_main. The new main runs it only when MC
        // GUI's function returns false, so a placed tile or layer keeps the gl_Position that
        // mcb_vertex set.
        return block(d, stage + "-epilogue", ShaderMerge.MARKER + "renames main mcb_main\n" + code
            + "\nvoid main() {\n    if (!" + ours + "()) mcb_main();\n}\n");
    }

    /** The text shader's vertex stage: the game's, after reading a map picture's header. */
    public static String textVsh(Dialect d, Palette palette) {
        // From 26.1 on the lightmap is read with sample_lightmap; 1.21.11 fetches its texel at UV2
        // / 16.
        boolean lightmap = d.minFormat >= Dialect.V26_1.minFormat;
        return version(d) + imports("fog", "dynamictransforms", "projection") + (lightmap ? imports("sample_lightmap") : "")
            + "\nin vec3 Position;\nin vec4 Color;\nin vec2 UV0;\nin ivec2 UV2;\n\nuniform sampler2D Sampler2;\n\n"
            + io(d, "out", 0, "float sphericalVertexDistance") + io(d, "out", 1, "float cylindricalVertexDistance")
            + io(d, "out", 2, "vec4 vertexColor") + io(d, "out", 3, "vec2 texCoord0") + "\n"
            + block(d, "vertex-vanilla", vanilla("#moj_import <minecraft:dynamictransforms.glsl>",
                "in vec4 Color;", "in vec2 UV0;"))
            + block(d, "vertex-declarations", imports("globals") + "uniform sampler2D Sampler0;\n"
                + io(d, "flat out", 4, "ivec2 mcb_info") + io(d, "flat out", 5, "vec4 mcb_tint")
                + io(d, "out", 6, "vec2 mcb_uv") + io(d, "out", 7, "vec4 mcb_color")) + """

            void mcb_main() {
                gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                sphericalVertexDistance = fog_spherical_distance(Position);
                cylindricalVertexDistance = fog_cylindrical_distance(Position);
                vertexColor = Color * $LIGHT;
                texCoord0 = UV0;
            }

            """.replace("$LIGHT", lightmap ? "sample_lightmap(Sampler2, UV2)" : "texelFetch(Sampler2, UV2 / 16, 0)")
            + epilogue(d, "vertex", symbols(palette) + "\n" + VERTEX, "mcb_vertex");
    }

    /** The text shader's fragment stage: the game's, unless the texel is MC GUI's picture or pointer. */
    public static String textFsh(Dialect d, Palette palette) {
        // The game's own body, run only where mcb_fragment leaves the texel alone.
        return version(d) + imports("fog", "dynamictransforms") + "\nuniform sampler2D Sampler0;\n\n"
            + io(d, "in", 0, "float sphericalVertexDistance") + io(d, "in", 1, "float cylindricalVertexDistance")
            + io(d, "in", 2, "vec4 vertexColor") + io(d, "in", 3, "vec2 texCoord0") + "\nout vec4 fragColor;\n\n"
            + block(d, "fragment-vanilla", vanilla("#moj_import <minecraft:fog.glsl>",
                "#moj_import <minecraft:dynamictransforms.glsl>", "uniform sampler2D Sampler0;",
                "in float sphericalVertexDistance;", "in float cylindricalVertexDistance;", "in vec4 vertexColor;"))
            + block(d, "fragment-declarations", io(d, "flat in", 4, "ivec2 mcb_info") + io(d, "flat in", 5, "vec4 mcb_tint")
                + io(d, "in", 6, "vec2 mcb_uv") + io(d, "in", 7, "vec4 mcb_color")) + """

            void mcb_main() {
                vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
                if (color.a < 0.1) {
                    discard;
                }
                fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance,
                    FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
            }

            """ + epilogue(d, "fragment", symbols(palette) + "\n" + POINTER + "\n" + FRAGMENT, "mcb_fragment");
    }

    /** The GUI's textured quads: the game's, with the pointer's faint glyphs drawn at full alpha. */
    public static String positionTexColorVsh(Dialect d) {
        return version(d) + imports("dynamictransforms", "projection")
            + "\nin vec3 Position;\nin vec2 UV0;\nin vec4 Color;\n\n"
            + io(d, "out", 0, "vec2 mcb_uv") + io(d, "out", 1, "vec4 mcb_color") + """

            void main() {
                gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                mcb_uv = UV0;
                mcb_color = Color;
            }
            """;
    }

    /** The GUI's textured quads' fragment stage. */
    public static String positionTexColorFsh(Dialect d) {
        // The pointer glyph test comes before the usual path. Texels with alpha above 0 and up to
        // 24/255 (24.5 allows for rounding) are scaled by 255 / 24, so 24/255 draws opaque and
        // 12/255 at half. Depth 0 is what pointerFindFsh later looks for.
        return version(d) + imports("dynamictransforms") + "\nuniform sampler2D Sampler0;\n\n"
            + io(d, "in", 0, "vec2 mcb_uv") + io(d, "in", 1, "vec4 mcb_color") + "\nout vec4 fragColor;\n\n" + POINTER + """

            void main() {
                gl_FragDepth = gl_FragCoord.z;
                vec4 t = texture(Sampler0, mcb_uv);
                if (mcb_pointerGlyph(t, mcb_color * ColorModulator)) return;
                vec4 color = t * mcb_color;
                if (color.a == 0.0) {
                    discard;
                }
                fragColor = color * ColorModulator;
            }
            """;
    }

    // ---------------------------------------------------------------- post shaders

    /** The overlay's signature, read from the three pixels its picture is drawn as. */
    private static final String SIGNED = """
        bool mcb_signed(sampler2D s, out vec4 tint, out int flags) {
            ivec3 a = ivec3(texelFetch(s, ivec2(0, 0), 0).rgb * 255.0 + 0.5), c = ivec3(texelFetch(s, ivec2(2, 0), 0).rgb * 255.0 + 0.5);
            tint = vec4(texelFetch(s, ivec2(1, 0), 0).rgb, float(c.r) / 255.0);
            flags = a.b;
            return a.rg == ivec2(77, 67) && c.gb == ivec2(71, 49);
        }
        """;

    /**
     * std140 layout; the block and member names match what blur() puts in the chain's uniforms.
     */
    private static final String BLUR_CONFIG = "layout(std140) uniform BlurConfig {\n    vec2 BlurDir;\n    float Radius;\n};\n";

    /** A vertex stage covering the screen, with what else it declares and does. */
    private static String postVsh(Dialect d, String declarations, String body) {
        // Vertices 0, 1, 2 give corners (0, 0), (2, 0), (0, 2): one triangle reaching clip (3, 3),
        // which covers the screen with texCoord 0 to 1 on it. The body comes after, so it can move
        // gl_Position to NOWHERE and skip the pass.
        return version(d) + declarations + io(d, "out", 0, "vec2 texCoord") + """

            void main() {
                vec2 mcb_corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(mcb_corner * 2.0 - 1.0, 0.0, 1.0);
                texCoord = mcb_corner;
            """ + body + "}\n";
    }

    /** A fragment stage over texel p of the screen. */
    private static String postFsh(Dialect d, String declarations, String body) {
        // Truncating gl_FragCoord's .5 centre gives the integer texel under the fragment.
        return version(d) + declarations + "\nout vec4 fragColor;\n\nvoid main() {\n    ivec2 p = ivec2(gl_FragCoord.xy);\n"
            + body + "}\n";
    }

    private static String samplers(String... names) {
        var out = new StringBuilder();
        for (var n : names) out.append("uniform sampler2D ").append(n).append("Sampler;\n");
        return out.toString();
    }

    /** Passes that always run. */
    public static String overlayTakeVsh(Dialect d) {
        return postVsh(d, "", "");
    }

    /** A pass that runs only while the overlay's signature is in the named sampler, handing on its tint and flags. */
    public static String overlaySignedVsh(Dialect d, String samplerName) {
        // Without the signature all three vertices go to NOWHERE and the pass draws nothing.
        return postVsh(d, "uniform sampler2D " + samplerName + ";\n" + io(d, "flat out", 1, "vec4 mcb_tint")
            + io(d, "flat out", 2, "int mcb_flags") + "\n" + SIGNED + "\n",
            "    if (!mcb_signed(" + samplerName + ", mcb_tint, mcb_flags)) gl_Position = " + NOWHERE + ";\n");
    }

    /** The blur's radius: the config's when positive; else the overlay's (from its flags), or with a negative config the
     *  menu blur's unless an overlay is on screen. */
    public static String overlayBlurVsh(Dialect d) {
        // The chains pass 2.0 to soften outlines, -1.0 for the menu blur and 0.0 for the overlay's
        // blur, whose radius is then the signature's flags byte.
        return postVsh(d, imports("globals") + "uniform sampler2D InSampler;\n" + BLUR_CONFIG
            + io(d, "flat out", 1, "float mcb_radius") + "\n" + SIGNED + "\n", """
                vec4 tint;
                int flags;
                bool on = mcb_signed(InSampler, tint, flags);
                mcb_radius = Radius > 0.0 ? Radius : Radius < 0.0 ? (on ? 0.0 : float(MenuBlurRadius)) : (on ? float(flags) : 0.0);
            """);
    }

    /** A box blur along BlurDir that leaves the signature's pixels as they are. */
    public static String overlayBlurFsh(Dialect d) {
        // Taps clamp at the screen's edges, so r = 4 averages 9 texels. The signature's three
        // pixels are copied unblurred, so later passes reading this target still find it.
        return postFsh(d, samplers("In") + BLUR_CONFIG + io(d, "flat in", 1, "float mcb_radius"), """
                int r = int(mcb_radius);
                if (r == 0 || p.y == 0 && p.x < 3) {
                    fragColor = texelFetch(InSampler, p, 0);
                    return;
                }
                ivec2 last = textureSize(InSampler, 0) - 1;
                vec4 sum = vec4(0.0);
                for (int i = -r; i <= r; i++) sum += texelFetch(InSampler, clamp(p + ivec2(BlurDir) * i, ivec2(0), last), 0);
                fragColor = sum / float(2 * r + 1);
            """);
    }

    /** The game behind the overlay: blurred, and tinted by the signature's tint. */
    public static String overlayMaskFsh(Dialect d) {
        return postFsh(d, samplers("In") + io(d, "flat in", 1, "vec4 mcb_tint"),
            "    fragColor = vec4(mix(texelFetch(InSampler, p, 0).rgb, mcb_tint.rgb, mcb_tint.a), 1.0);\n");
    }

    /** MC GUI's pictures (by their depth) over the game behind them. */
    public static String overlayComposeFsh(Dialect d) {
        // Only MC GUI's pictures and the pointer lie below BAND in main's depth; every other pixel
        // shows the blurred, tinted backdrop.
        return postFsh(d, samplers("In", "Depth", "Backdrop"), """
                fragColor = texelFetch(DepthSampler, p, 0).r < $BAND
                    ? vec4(texelFetch(InSampler, p, 0).rgb, 1.0) : texelFetch(BackdropSampler, p, 0);
            """.replace("$BAND", BAND));
    }

    /** The game's entity outline: the edges of the glowing entities' silhouettes. */
    public static String overlayOutlineFsh(Dialect d) {
        // Edge is the summed alpha difference to the four neighbours, clamped to 1; the colour is
        // the five texels' alpha-weighted sum over 5. Neighbours past the screen's edge clamp to
        // it.
        return postFsh(d, samplers("In"), """
                ivec2 last = textureSize(InSampler, 0) - 1;
                vec4 c = texelFetch(InSampler, p, 0), l = texelFetch(InSampler, max(p - ivec2(1, 0), 0), 0),
                    r = texelFetch(InSampler, min(p + ivec2(1, 0), last), 0), u = texelFetch(InSampler, max(p - ivec2(0, 1), 0), 0),
                    w = texelFetch(InSampler, min(p + ivec2(0, 1), last), 0);
                float edge = clamp(abs(c.a - l.a) + abs(c.a - r.a) + abs(c.a - u.a) + abs(c.a - w.a), 0.0, 1.0);
                fragColor = vec4((c.rgb * c.a + l.rgb * l.a + r.rgb * r.a + u.rgb * u.a + w.rgb * w.a) * 0.2, edge);
            """);
    }

    /** The outline target as the game draws it over the screen: the outlines, over the overlay's picture while its
     *  signature is on screen (the signature's pixels taken from the row above). */
    public static String overlayTakeFsh(Dialect d) {
        // The result goes back into minecraft:entity_outline, which the game draws over the
        // screen; with no signature only the outline is there.
        return postFsh(d, samplers("In", "Filled", "Main") + "\n" + SIGNED, """
                vec4 line = texelFetch(InSampler, p, 0), tint;
                int flags;
                if (!mcb_signed(MainSampler, tint, flags)) {
                    fragColor = line;
                    return;
                }
                vec3 picture = texelFetch(FilledSampler, p.y == 0 && p.x < 3 ? ivec2(p.x, 1) : p, 0).rgb;
                fragColor = vec4(mix(picture, line.rgb, line.a), 1.0);
            """);
    }

    /** Where the pointer is: the pixels at depth 0. */
    public static String pointerFindFsh(Dialect d) {
        // Only the pointer glyph writes a depth of exactly 0.0.
        return postFsh(d, samplers("Depth"), "    fragColor = vec4(texelFetch(DepthSampler, p, 0).r == 0.0 ? 1.0 : 0.0);\n");
    }

    /** The pointer grown by two pixels. */
    public static String pointerGrowFsh(Dialect d) {
        // A 5 by 5 maximum, so the pointer grows two pixels each way, corners included.
        return postFsh(d, samplers("In"), """
                ivec2 last = textureSize(InSampler, 0) - 1;
                float grown = 0.0;
                for (int y = -2; y <= 2; y++)
                    for (int x = -2; x <= 2; x++) grown = max(grown, texelFetch(InSampler, clamp(p + ivec2(x, y), ivec2(0), last), 0).r);
                fragColor = vec4(grown);
            """);
    }

    /** The grown ring around the pointer darkened, so it shows on any picture. */
    public static String pointerFillFsh(Dialect d) {
        // The ring is grown less found: pixels within two of the pointer but not on it, taken down
        // to 40%.
        return postFsh(d, samplers("In", "Found", "Grown"), """
                vec3 c = texelFetch(InSampler, p, 0).rgb;
                bool ring = texelFetch(GrownSampler, p, 0).r > 0.0 && texelFetch(FoundSampler, p, 0).r == 0.0;
                fragColor = vec4(ring ? c * 0.4 : c, 1.0);
            """);
    }

    /**
     * Whether the camera is a page view's, as {@code MapWall.cameraLocation} places it: on {@code MapWall.snap}'s
     * lattice (3/128 past a sixteenth) along a horizontal axis, and when its look is known, looking level along it.
     */
    private static String pageCamera(boolean looking) {
        // fract(v * 16) of 0.375 or 0.625 means 3/128 either side of a sixteenth: 10 + 3/128 =
        // 10.0234375 gives 160.375. With the look known, the camera must face level along x or z,
        // and only the coordinate on that axis is tested; without it, either coordinate will do.
        return """
            bool mcb_snapped(float v) {
                float t = fract(v * 16.0);
                return abs(t - 0.375) < 1e-3 || abs(t - 0.625) < 1e-3;
            }

            bool mcb_pageCamera() {
            """ + (looking ? """
                vec3 f = -vec3(ModelViewMat[0][2], ModelViewMat[1][2], ModelViewMat[2][2]);
                return abs(f.y) < 1e-4 && min(abs(f.x), abs(f.z)) < 1e-4
                    && mcb_snapped(abs(f.x) > abs(f.z) ? CameraOffset.x : CameraOffset.z);
            """ : "    return mcb_snapped(CameraOffset.x) || mcb_snapped(CameraOffset.z);\n") + "}\n";
    }

    /** The Fabulous composite's vertex stage, which draws nothing while a page view's camera is on. */
    public static String overlayRelayVsh(Dialect d) {
        // Both passes of the transparency chain use this, so while a page view's camera is on
        // neither draws and main keeps what it had.
        return postVsh(d, imports("globals") + pageCamera(false) + "\n", "    if (mcb_pageCamera()) gl_Position = " + NOWHERE + ";\n");
    }

    /** Hands a target on as it is. */
    public static String overlayRelayFsh(Dialect d) {
        return postFsh(d, samplers("In"), "    fragColor = vec4(texelFetch(InSampler, p, 0).rgb, 1.0);\n");
    }

    // ---------------------------------------------------------------- post chains

    private static String input(String sampler, String target) {
        // Names go into the JSON as they stand, without escaping.
        return "{\"sampler_name\": \"" + sampler + "\", \"target\": \"" + target + "\"}";
    }

    private static String depth(String sampler, String target) {
        return "{\"sampler_name\": \"" + sampler + "\", \"target\": \"" + target + "\", \"use_depth_buffer\": true}";
    }

    /**
     * The uniforms key is left out when there are none.
     */
    private static String pass(String vertex, String fragment, String output, String uniforms, String... inputs) {
        return "    {\"vertex_shader\": \"" + vertex + "\", \"fragment_shader\": \"" + fragment + "\",\n     \"inputs\": ["
            + String.join(", ", inputs) + "],\n     \"output\": \"" + output + "\""
            + (uniforms.isEmpty() ? "" : ",\n     \"uniforms\": {" + uniforms + "}") + "}";
    }

    private static String ours(String name) {
        return "uiengine:post/" + name;
    }

    /**
     * x = 1 blurs along (1, 0), x = 0 along (0, 1). The radius prints with Double.toString, so -1
     * is written -1.0.
     */
    private static String blur(String in, String out, int x, double radius) {
        return pass(ours("overlay_blur"), ours("overlay_blur"), out,
            "\"BlurConfig\": [{\"name\": \"BlurDir\", \"type\": \"vec2\", \"value\": [%d.0, %d.0]}, {\"name\": \"Radius\", \"type\": \"float\", \"value\": %s}]"
                .formatted(x, 1 - x, radius), input("In", in));
    }

    private static String chain(List<String> targets, List<String> passes) {
        var t = new ArrayList<String>();
        // Each target gets an empty object, taking its defaults.
        for (var n : targets) t.add("\"" + n + "\": {}");
        return "{\n  \"targets\": {" + String.join(", ", t) + "},\n  \"passes\": [\n" + String.join(",\n", passes) + "\n  ]\n}\n";
    }

    /**
     * The entity outline effect, which the game runs while something glows: the outlines, and while an overlay's
     * signature is on screen, the overlay over the blurred and tinted game with the pointer's halo. 1.21.11's outlines
     * are softened as that version's own chain does.
     */
    public static String overlayChain(boolean oldest) {
        // Order matters: the first pass reads minecraft:entity_outline before the last one writes
        // it. The signed passes check the signature in their In input. Blur keeps the signature's
        // pixels and compose takes them from main, so blur_b and composed still carry it. found
        // does not, so the grow pass runs with overlay_signed_main and is handed Main.
        String main = "minecraft:main", take = ours("overlay_take"), signedIn = ours("overlay_signed_in");
        var passes = new ArrayList<String>();
        passes.add(pass(take, ours("overlay_outline"), "outline", "", input("In", "minecraft:entity_outline")));
        if (oldest) {
            // 1.21.11 only: a radius 2 blur across, then down, through soft and back into outline.
            passes.add(blur("outline", "soft", 1, 2.0));
            passes.add(blur("soft", "outline", 0, 2.0));
        }
        // Radius 0: the overlay's own radius while its signature is on screen, else none.
        passes.add(blur(main, "blur_a", 1, 0.0));
        passes.add(blur("blur_a", "blur_b", 0, 0.0));
        passes.add(pass(signedIn, ours("overlay_mask"), "backdrop", "", input("In", "blur_b")));
        passes.add(pass(signedIn, ours("pointer_find"), "found", "", input("In", main), depth("Depth", main)));
        passes.add(pass(ours("overlay_signed_main"), ours("pointer_grow"), "grown", "", input("In", "found"), input("Main", main)));
        passes.add(pass(signedIn, ours("overlay_compose"), "composed", "", input("In", main), depth("Depth", main), input("Backdrop", "backdrop")));
        passes.add(pass(signedIn, ours("pointer_fill"), "filled", "", input("In", "composed"), input("Found", "found"), input("Grown", "grown")));
        passes.add(pass(take, take, "minecraft:entity_outline", "", input("In", "outline"), input("Filled", "filled"), input("Main", main)));
        // Every intermediate target must be declared; soft exists only in the oldest chain.
        var targets = new ArrayList<>(List.of("outline", "blur_a", "blur_b", "backdrop", "found", "grown", "composed", "filled"));
        if (oldest) targets.add("soft");
        return chain(targets, passes);
    }

    /** The menu blur, left out while an overlay is on screen (it keeps its own blur). */
    public static String menuBlurChain() {
        // Radius -1: the game's menu blur, or none while an overlay is on screen.
        return chain(List.of("swap"), List.of(blur("minecraft:main", "swap", 1, -1.0), blur("swap", "minecraft:main", 0, -1.0)));
    }

    /** Fabulous graphics' composite of the game's layers, not handed on while a page view's camera is on. */
    public static String transparencyChain() {
        var inputs = new ArrayList<String>();
        for (var layer : List.of("Main", "Translucent", "ItemEntity", "Particles", "Weather", "Clouds")) {
            // Splits camel case into snake case: ItemEntity gives minecraft:item_entity.
            var target = "minecraft:" + layer.replaceAll("(?<=[a-z])(?=[A-Z])", "_").toLowerCase(java.util.Locale.ROOT);
            inputs.add(input(layer, target));
            inputs.add(depth(layer + "Depth", target));
        }
        String relay = ours("overlay_relay");
        // The game's composite goes into final first, then is copied onto main.
        return chain(List.of("final"), List.of(pass(relay, "minecraft:post/transparency", "final", "", inputs.toArray(String[]::new)),
            pass(relay, relay, "minecraft:main", "", input("In", "final"))));
    }

    // ---------------------------------------------------------------- what a page view hides

    /** A core vertex stage of the game's, whose geometry is not drawn while a page view's camera is on. */
    private static String hidden(String includes, String declarations, String body) {
        // Always GLSL 150 with no locations, so these methods take no Dialect. The check comes
        // after the body, so it overrides the game's placement.
        return "#version 150\n" + MARK + includes + imports("globals") + "\n" + declarations + "\n" + pageCamera(true)
            + "\nvoid main() {\n" + body + "    if (mcb_pageCamera()) gl_Position = " + NOWHERE + ";\n}\n";
    }

    private static final String PLACE = "    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);\n";

    /** The clouds, built from their cells as the game does. */
    public static String cloudsVsh() {
        // Three ints per face and four vertices per quad. An extra flag bit becomes the low bit of
        // the cell, so cell 5 with FLAG_EXTRA_X gives 11. Inside faces take their vertices in
        // reverse order.
        return hidden(imports("fog", "dynamictransforms", "projection"), """
            const int FLAG_MASK_DIR = 7;
            const int FLAG_INSIDE_FACE = 1 << 4;
            const int FLAG_USE_TOP_COLOR = 1 << 5;
            const int FLAG_EXTRA_Z = 1 << 6;
            const int FLAG_EXTRA_X = 1 << 7;

            layout(std140) uniform CloudInfo {
                vec4 CloudColor;
                vec3 CloudOffset;
                vec3 CellSize;
            };

            uniform isamplerBuffer CloudFaces;

            out float vertexDistance;
            out vec4 vertexColor;

            const vec3[] vertices = vec3[](
                vec3(1, 0, 0), vec3(1, 0, 1), vec3(0, 0, 1), vec3(0, 0, 0),
                vec3(0, 1, 0), vec3(0, 1, 1), vec3(1, 1, 1), vec3(1, 1, 0),
                vec3(0, 0, 0), vec3(0, 1, 0), vec3(1, 1, 0), vec3(1, 0, 0),
                vec3(1, 0, 1), vec3(1, 1, 1), vec3(0, 1, 1), vec3(0, 0, 1),
                vec3(0, 0, 1), vec3(0, 1, 1), vec3(0, 1, 0), vec3(0, 0, 0),
                vec3(1, 0, 0), vec3(1, 1, 0), vec3(1, 1, 1), vec3(1, 0, 1)
            );

            const vec4[] faceColors = vec4[](
                vec4(0.7, 0.7, 0.7, 0.8), vec4(1.0, 1.0, 1.0, 0.8), vec4(0.8, 0.8, 0.8, 0.8),
                vec4(0.8, 0.8, 0.8, 0.8), vec4(0.9, 0.9, 0.9, 0.8), vec4(0.9, 0.9, 0.9, 0.8)
            );
            """, """
                int quadVertex = gl_VertexID % 4;
                int index = (gl_VertexID / 4) * 3;
                int cellX = texelFetch(CloudFaces, index).r;
                int cellZ = texelFetch(CloudFaces, index + 1).r;
                int dirAndFlags = texelFetch(CloudFaces, index + 2).r;
                int direction = dirAndFlags & FLAG_MASK_DIR;
                bool isInsideFace = (dirAndFlags & FLAG_INSIDE_FACE) == FLAG_INSIDE_FACE;
                bool useTopColor = (dirAndFlags & FLAG_USE_TOP_COLOR) == FLAG_USE_TOP_COLOR;
                cellX = (cellX << 1) | ((dirAndFlags & FLAG_EXTRA_X) >> 7);
                cellZ = (cellZ << 1) | ((dirAndFlags & FLAG_EXTRA_Z) >> 6);
                vec3 faceVertex = vertices[(direction * 4) + (isInsideFace ? 3 - quadVertex : quadVertex)];
                vec3 pos = (faceVertex * CellSize) + (vec3(cellX, 0, cellZ) * CellSize) + CloudOffset;
                gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
                vertexDistance = fog_spherical_distance(pos);
                vertexColor = (useTopColor ? faceColors[1] : faceColors[direction]) * CloudColor;
            """);
    }

    /** The world border. */
    public static String worldBorderVsh() {
        return hidden(imports("dynamictransforms", "projection"), "in vec3 Position;\nin vec2 UV0;\n\nout vec2 texCoord0;\n",
            PLACE + "    texCoord0 = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;\n");
    }

    /** See-through text (true) or its background (false). */
    public static String seeThroughVsh(boolean textNotBackground) {
        return hidden(imports("dynamictransforms", "projection"),
            "in vec3 Position;\nin vec4 Color;\n" + (textNotBackground ? "in vec2 UV0;\n" : "") + "\nout vec4 vertexColor;\n"
                + (textNotBackground ? "out vec2 texCoord0;\n" : ""),
            PLACE + "    vertexColor = Color;\n" + (textNotBackground ? "    texCoord0 = UV0;\n" : ""));
    }

    /** 26.2's text background, see-through or not. */
    public static String textBackgroundVsh() {
        return hidden(imports("fog", "dynamictransforms", "projection", "sample_lightmap"), """
            in vec3 Position;
            in vec4 Color;
            in ivec2 UV2;

            uniform sampler2D Sampler2;

            out float sphericalVertexDistance;
            out float cylindricalVertexDistance;
            out vec4 vertexColor;
            """, PLACE + """
                sphericalVertexDistance = fog_spherical_distance(Position);
                cylindricalVertexDistance = fog_cylindrical_distance(Position);
                vertexColor = Color * sample_lightmap(Sampler2, UV2);
            """);
    }

    /** 1.21.11's particles. */
    public static String particleVsh() {
        // 1.21.11 reads the lightmap texel at UV2 / 16, as textVsh does for that version.
        return hidden(imports("fog", "dynamictransforms", "projection"), """
            in vec3 Position;
            in vec2 UV0;
            in vec4 Color;
            in ivec2 UV2;

            uniform sampler2D Sampler2;

            out float sphericalVertexDistance;
            out float cylindricalVertexDistance;
            out vec2 texCoord0;
            out vec4 vertexColor;
            """, PLACE + """
                sphericalVertexDistance = fog_spherical_distance(Position);
                cylindricalVertexDistance = fog_cylindrical_distance(Position);
                texCoord0 = UV0;
                vertexColor = Color * texelFetch(Sampler2, UV2 / 16, 0);
            """);
    }
}
