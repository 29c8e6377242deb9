/*
 * Holds the parts of an e-mail as JavaFX string properties plus a list of attachment files, so
 * that a form can bind to the fields while GMailSender reads them through the plain getters. Each
 * property and the list are created lazily the first time they are asked for, and every getter and
 * setter goes through that step. A field never set therefore reads as null and the list as empty;
 * GMailSender attaches the list's files in order.
 */
package com.lanteria.material.utils;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One e-mail to send with GMailSender: sender, the sender's password for the SMTP login,
 * recipient, subject, HTML body and attached files.
 */
public class GMailMessage {

    /**
     * Each of these stays null until its accessor first runs; code in this class reaches them only
     * through those accessors, which create them.
     */
    private StringProperty fromAddress;
    private StringProperty fromName;
    private StringProperty authPassword;
    private StringProperty toAddress;
    private StringProperty subject;
    private StringProperty html;
    private ArrayList<File> attachments;

    public StringProperty fromAddressProperty() {
        if (fromAddress == null) {
            // This bean and name identify the property to any listener that asks for its source.
            fromAddress = new SimpleStringProperty(this, "fromAddress");
        }
        return fromAddress;
    }

    public void setFromAddress(String val) {
        fromAddressProperty().set(val);
    }

    public String getFromAddress() {
        return fromAddressProperty().get();
    }

    public StringProperty fromNameProperty() {
        if (fromName == null) {
            fromName = new SimpleStringProperty(this, "fromName");
        }
        return fromName;
    }

    public void setFromName(String val) {
        fromNameProperty().set(val);
    }

    public String getFromName() {
        return fromNameProperty().get();
    }

    public StringProperty authPasswordProperty() {
        if (authPassword == null) {
            authPassword = new SimpleStringProperty(this, "authPassword");
        }
        return authPassword;
    }

    public void setAuthPassword(String val) {
        authPasswordProperty().set(val);
    }

    public String getAuthPassword() {
        return authPasswordProperty().get();
    }

    /**
     * One address, or several separated by commas.
     */
    public StringProperty toAddressProperty() {
        if (toAddress == null) {
            toAddress = new SimpleStringProperty(this, "toAddress");
        }
        return toAddress;
    }

    public void setToAddress(String val) {
        toAddressProperty().set(val);
    }

    /**
     * GMailSender splits this text with InternetAddress.parse, so a comma-separated list reaches
     * every address in it.
     */
    public String getToAddress() {
        return toAddressProperty().get();
    }

    public StringProperty subjectProperty() {
        if (subject == null) {
            subject = new SimpleStringProperty(this, "subject");
        }
        return subject;
    }

    public void setSubject(String val) {
        subjectProperty().set(val);
    }

    public String getSubject() {
        return subjectProperty().get();
    }

    public StringProperty htmlProperty() {
        if (html == null) {
            html = new SimpleStringProperty(this, "html");
        }
        return html;
    }

    public void setHTML(String val) {
        htmlProperty().set(val);
    }

    public String getHTML() {
        // Null when never set; GMailSender then sends an empty HTML body.
        return htmlProperty().get();
    }

    /**
     * The files attached, in the order they were added.
     */
    public ArrayList<File> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        // The live list is returned, so files added to it directly skip the null check of
        // addAttachment.
        return attachments;
    }

    /**
     * Attaches one more file. A null file attaches nothing.
     */
    public void addAttachment(File file) {
        if (file != null) {
            getAttachments().add(file);
        }
    }

    /**
     * Makes the given file the only attachment; null leaves the message without any.
     */
    public void setAttachment(File file) {
        // Clearing first leaves exactly one file, or none when the file is null.
        getAttachments().clear();
        addAttachment(file);
    }
}
