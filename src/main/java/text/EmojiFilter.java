package text;

/**
 * Takes emoji and other symbols out of a name typed by the user: letters (accented ones too),
 * digits, spaces and plain punctuation stay. The result is trimmed, so a name made only of emoji
 * comes back empty.
 */
public class EmojiFilter {

    public static String filter(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (isAllowed(codePoint)) {
                builder.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString().replaceAll("\\s+", " ").trim();
    }

    private static boolean isAllowed(int codePoint) {
        if (Character.isLetterOrDigit(codePoint) || codePoint == ' ') {
            return true;
        }
        switch (Character.getType(codePoint)) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
                return codePoint < 0x2000;
            default:
                return false;
        }
    }
}
