package suggestionsource;

/**
 * The text being typed that suggestions are asked for: the whole token ("@mar") and, when it
 * starts with the explicit character, its keywords without it ("mar").
 */
public class SuggestionSource {

    private final String tokenString;
    private final char explicitChar;

    public SuggestionSource(String tokenString) {
        this(tokenString, (char) 0);
    }

    public SuggestionSource(String tokenString, char explicitChar) {
        this.tokenString = tokenString;
        this.explicitChar = explicitChar;
    }

    public String getTokenString() {
        return tokenString;
    }

    public String getKeywords() {
        return explicitChar != 0 && !tokenString.isEmpty() && tokenString.charAt(0) == explicitChar
                ? tokenString.substring(1) : tokenString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SuggestionSource && ((SuggestionSource) o).tokenString.equals(tokenString)
                && ((SuggestionSource) o).explicitChar == explicitChar;
    }

    @Override
    public int hashCode() {
        return tokenString.hashCode() * 31 + explicitChar;
    }
}
