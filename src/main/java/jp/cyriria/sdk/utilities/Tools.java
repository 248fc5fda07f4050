package jp.cyriria.sdk.utilities;

/**
 * Small string helpers.
 */
public final class Tools {

    private Tools() {}

    /**
     * Compares two dotted version numbers part by part as numbers, so "1.26.10" is above "1.26.7".
     * A part one side lacks counts as 0, so "1.2" equals "1.2.0".
     *
     * @return a negative number, 0 or a positive number as version1 is below, equal to or above
     *         version2
     */
    public static int versionCompare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long part1 = i < parts1.length ? Long.parseLong(parts1[i].trim()) : 0;
            long part2 = i < parts2.length ? Long.parseLong(parts2[i].trim()) : 0;
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The file name without its extension (the part from the last dot on): "bell.mp3" gives
     * "bell", "a.b.ogg" gives "a.b". A name without a dot, or whose only dot leads it, is
     * returned unchanged.
     */
    public static String getPreffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }
}
