package com.lanteria.material.utils;

import com.lanteria.material.files.InnerHTMLFile;

import java.io.File;

/**
 * An e-mail described by its parts: a subclass gives the sender, recipient, subject, the filled
 * HTML template and the attachment (or null), and sendEmail sends it with GMailSender.
 */
public abstract class StandardEmail {

    public abstract String getToAddress();

    public abstract InnerHTMLFile getInnerHTMLFile();

    public abstract File getAttachment();

    public abstract String getSubject();

    public abstract String getFromName();

    public abstract String getFromAddress();

    public abstract String getAuthPassword();

    /**
     * Returns GMailSender's result, or 0 without sending when there is no recipient address.
     */
    public int sendEmail() {
        // Checked first, so without a recipient none of the other getters runs and no message is
        // built.
        if (getToAddress() == null) {
            return 0;
        }
        GMailMessage message = new GMailMessage();
        message.setFromAddress(getFromAddress());
        message.setFromName(getFromName());
        message.setAuthPassword(getAuthPassword());
        message.setToAddress(getToAddress());
        message.setSubject(getSubject());
        // A null attachment means the e-mail goes without one.
        message.setAttachment(getAttachment());
        // getInnerHTMLFile must not return null; its text becomes the whole HTML body.
        message.setHTML(getInnerHTMLFile().getText());
        return new GMailSender(message).sendEmail();
    }
}
