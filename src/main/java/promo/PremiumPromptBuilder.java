package promo;

/**
 * The texts of a PromoDialog: a title, a subtitle, a message, the primary button, the separator
 * between the buttons and the secondary button. A text left null is not shown.
 */
public class PremiumPromptBuilder {

    final String title;
    String subtitle;
    String message;
    String primaryButtonText;
    String separatorText;
    String secondaryButtonText;

    public PremiumPromptBuilder(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPrimaryButtonText(String primaryButtonText) {
        this.primaryButtonText = primaryButtonText;
    }

    public void setSeparatorText(String separatorText) {
        this.separatorText = separatorText;
    }

    public void setSecondaryButtonText(String secondaryButtonText) {
        this.secondaryButtonText = secondaryButtonText;
    }
}
