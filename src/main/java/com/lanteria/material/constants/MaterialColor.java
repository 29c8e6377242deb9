package com.lanteria.material.constants;

/**
 * A color given by its web code ("#RRGGBB"). The palette colors of {@link #material} also carry a
 * light tint of themselves, the "smallest" code; other colors use their own code for both.
 */
public class MaterialColor {

    /**
     * The library's palette.
     */
    public static final Palette material = new Palette();

    /**
     * This color is outside the palette: both of its codes are white, and getColorWithStandardCode
     * never returns it.
     */
    public static final MaterialColor WHITE_100 = new MaterialColor("#FFFFFF");

    private final String standardWebCode;
    private final String smallestWebCode;

    /**
     * Colors made here use one code as both standard and smallest. Only the palette uses two
     * different codes.
     */
    public MaterialColor(String webCode) {
        this(webCode, webCode);
    }

    private MaterialColor(String standardWebCode, String smallestWebCode) {
        this.standardWebCode = standardWebCode;
        this.smallestWebCode = smallestWebCode;
    }

    public String getStandardWebCode() {
        return standardWebCode;
    }

    public String getSmallestWebCode() {
        return smallestWebCode;
    }

    /**
     * The palette colors: the 500 shade as standard code and the 100 shade as smallest code. The
     * two black ones are the solid greys that 87% and 54% black give on white.
     */
    public static class Palette {

        public final MaterialColor RED = new MaterialColor("#F44336", "#FFCDD2");
        public final MaterialColor PURPLE = new MaterialColor("#9C27B0", "#E1BEE7");
        public final MaterialColor INDIGO = new MaterialColor("#3F51B5", "#C5CAE9");
        public final MaterialColor BLUE = new MaterialColor("#2196F3", "#BBDEFB");
        public final MaterialColor LIGHT_BLUE = new MaterialColor("#03A9F4", "#B3E5FC");
        public final MaterialColor CYAN = new MaterialColor("#00BCD4", "#B2EBF2");
        public final MaterialColor TEAL = new MaterialColor("#009688", "#B2DFDB");
        public final MaterialColor GREEN = new MaterialColor("#4CAF50", "#C8E6C9");
        public final MaterialColor LIGHT_GREEN = new MaterialColor("#8BC34A", "#DCEDC8");
        public final MaterialColor YELLOW = new MaterialColor("#FFEB3B", "#FFF9C4");
        public final MaterialColor AMBER = new MaterialColor("#FFC107", "#FFECB3");
        public final MaterialColor ORANGE = new MaterialColor("#FF9800", "#FFE0B2");
        public final MaterialColor DEEP_ORANGE = new MaterialColor("#FF5722", "#FFCCBC");
        public final MaterialColor BROWN = new MaterialColor("#795548", "#D7CCC8");
        public final MaterialColor GREY = new MaterialColor("#9E9E9E", "#F5F5F5");
        public final MaterialColor WHITE = new MaterialColor("#FFFFFF", "#FFFFFF");
        /**
         * Both black shades use GREY's smallest code.
         */
        public final MaterialColor BLACK_87 = new MaterialColor("#212121", "#F5F5F5");
        public final MaterialColor BLACK_54 = new MaterialColor("#757575", "#F5F5F5");

        /**
         * The constructor is private, so material is the only Palette.
         */
        private Palette() {
        }

        /**
         * The colors offered to pick from, in the order shown.
         */
        public MaterialColor[] getColors() {
            // WHITE, BLACK_87 and BLACK_54 are left out, so they are neither offered nor found by
            // getColorWithStandardCode. A new array is returned on every call.
            return new MaterialColor[]{RED, PURPLE, INDIGO, BLUE, LIGHT_BLUE, CYAN, TEAL, GREEN,
                LIGHT_GREEN, YELLOW, AMBER, ORANGE, DEEP_ORANGE, BROWN, GREY};
        }

        /**
         * The palette color with this standard code, ignoring case, or null when there is none.
         */
        public MaterialColor getColorWithStandardCode(String webCode) {
            for (MaterialColor color : getColors()) {
                // Case is ignored, but the match is otherwise exact: "#f44336" finds RED, while
                // "F44336" without the hash finds nothing. A null code gives null.
                if (color.getStandardWebCode().equalsIgnoreCase(webCode)) {
                    return color;
                }
            }
            return null;
        }
    }
}
