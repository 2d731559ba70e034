// Stand-in for awesome-app-rating's MailSettings (not served here): where the feedback mail goes.
package com.suddenh4x.ratingdialog.preferences;

public class MailSettings {
    public final String mailAddress;
    public final String subject;
    public final String text;
    public final String errorToastMessage;

    public MailSettings(String mailAddress, String subject, String text, String errorToastMessage) {
        this.mailAddress = mailAddress;
        this.subject = subject;
        this.text = text;
        this.errorToastMessage = errorToastMessage;
    }
}
