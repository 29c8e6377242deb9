package com.lanteria.material.utils;

import com.lanteria.cmcomercial.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a GMailMessage over SMTP with implicit TLS, logging in with the sender's address and
 * password, to the mail host and port of the settings (mail.smtp.host, mail.smtp.port).
 */
public class GMailSender {

    private final GMailMessage message;

    public GMailSender(GMailMessage message) {
        this.message = message;
    }

    public GMailMessage getMessage() {
        return message;
    }

    /**
     * Sends the message on the calling thread. Returns 1 once the server has accepted it, after
     * onSend has been called (on the JavaFX thread), or 0 when it could not be sent; the reason is
     * logged.
     */
    public int sendEmail() {
        Properties props = new Properties();
        props.put("mail.smtp.host", R.setting("mail.smtp.host"));
        props.put("mail.smtp.port", R.setting("mail.smtp.port"));
        props.put("mail.smtp.auth", "true");
        // TLS from the first byte. The configured port must be one that expects it.
        props.put("mail.smtp.ssl.enable", "true");
        // Both in milliseconds: 30 s to connect, 60 s per read. Without them a dead server could
        // block the calling thread with no end.
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "60000");
        Session session = Session.getInstance(props);
        try {
            MimeMessage mime = new MimeMessage(session);
            mime.setFrom(new InternetAddress(message.getFromAddress(), message.getFromName(), "UTF-8"));
            // parse accepts a comma-separated list. A malformed address throws AddressException, a
            // MessagingException, and 0 is returned.
            mime.setRecipients(Message.RecipientType.TO, InternetAddress.parse(message.getToAddress()));
            mime.setSubject(message.getSubject(), "UTF-8");

            Multipart content = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(message.getHTML() != null ? message.getHTML() : "", "UTF-8", "html");
            content.addBodyPart(body);
            // A file that can't be attached fails the whole send. The message never goes out
            // without it.
            for (File file : message.getAttachments()) {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(file);
                content.addBodyPart(attachment);
            }
            mime.setContent(content);

            // Logs in with the sender's address and password.
            Transport.send(mime, message.getFromAddress(), message.getAuthPassword());
        } catch (MessagingException | UnsupportedEncodingException ex) {
            Logger.getLogger(GMailSender.class.getName()).log(Level.SEVERE, "No se pudo enviar el correo a " + message.getToAddress(), ex);
            return 0;
        } catch (IOException ex) {
            Logger.getLogger(GMailSender.class.getName()).log(Level.SEVERE, "No se pudo adjuntar un archivo al correo", ex);
            return 0;
        }
        // On the JavaFX thread, onSend has run when 1 is returned. From any other thread, it is
        // only queued.
        if (Platform.isFxApplicationThread()) {
            onSend();
        } else {
            Platform.runLater(this::onSend);
        }
        return 1;
    }

    /**
     * Called on the JavaFX thread once the message was sent. Does nothing here.
     */
    public void onSend() {
    }
}
