package ai.resourcepack.ui.libs.common.datapack;

/**
 * The {@code pack.mcmeta} for the folders written into a world's datapacks directory.
 *
 * <p>The format range is given both as {@code pack_format} with {@code supported_formats} and as
 * {@code min_format}/{@code max_format}, starting at the given format and left open at the top.
 */
public final class DataPackMeta {

    /**
     * Upper bound of both ranges, so the pack keeps loading on later formats without being
     * rewritten.
     */
    private static final int OPEN_ENDED = 9999;

    private DataPackMeta() {
    }

    /**
     * The {@code pack.mcmeta} for a pack built against a server's data pack version.
     *
     * @param description the pack's description
     * @param minFormat   the lowest data pack format the pack supports
     */
    public static String mcmeta(String description, int minFormat) {
        // Both range spellings carry the same bounds. For example, minFormat 80 gives pack_format
        // 80 and a range from 80 to 9999.
        return "{\n"
                + "  \"pack\": {\n"
                + "    \"description\": \"" + description + "\",\n"
                + "    \"pack_format\": " + minFormat + ",\n"
                + "    \"supported_formats\": { \"min_inclusive\": " + minFormat + ", \"max_inclusive\": " + OPEN_ENDED + " },\n"
                + "    \"min_format\": " + minFormat + ",\n"
                + "    \"max_format\": " + OPEN_ENDED + "\n"
                + "  }\n"
                + "}\n";
    }
}
