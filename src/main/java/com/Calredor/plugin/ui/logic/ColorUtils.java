package com.Calredor.plugin.ui.logic;

/**
 * Hex-to-int colour helpers.
 */
public final class ColorUtils {

    private ColorUtils() {}

    /**
     * Parse a {@code #RRGGBBAA} or {@code RRGGBBAA} hex string to a 24-bit
     * RGB int, dropping the low (alpha) byte. Returns {@code 0xFF_00_00}
     * on null / empty / malformed input.
     */
    public static int parseHexColor(String hex) {
        if (hex == null || hex.isEmpty()) return 0xFF_00_00;
        try {
            String s = hex.startsWith("#") ? hex.substring(1) : hex;
            // Parsed as a long so eight digits above 7FFFFFFF don't overflow int.
            long v = Long.parseLong(s, 16);
            // Shifts out the low byte: "#11223344" gives 0x112233.
            return (int) ((v >> 8) & 0xFF_FF_FF);
        } catch (NumberFormatException e) {
            return 0xFF_00_00;
        }
    }

    /**
     * Parse a {@code #RRGGBBAA}, {@code #RRGGBB}, {@code RRGGBBAA}, or
     * {@code RRGGBB} hex string to a 32-bit ARGB int (alpha in the top
     * byte). RRGGBB-only inputs are treated as fully opaque
     * ({@code 0xFF} alpha). Returns {@code fallback} on null / empty /
     * malformed input or any other length.
     */
    public static int parseHexColorArgb(String hex, int fallback) {
        if (hex == null || hex.isEmpty()) return fallback;
        try {
            String s = hex.startsWith("#") ? hex.substring(1) : hex;
            if (s.length() == 8) {
                long v = Long.parseLong(s, 16);
                int r = (int) ((v >> 24) & 0xFFL);
                int g = (int) ((v >> 16) & 0xFFL);
                int b = (int) ((v >> 8) & 0xFFL);
                int a = (int) (v & 0xFFL);
                // Alpha moves from the lowest to the top byte: "#11223344" gives 0x44112233.
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
            // Lengths other than 6 or 8 return fallback without parsing.
            if (s.length() != 6) return fallback;
            // Forces opaque alpha: "#AABBCC" gives 0xFFAABBCC.
            return 0xFF_00_00_00 | (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
