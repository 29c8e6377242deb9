package com.lanteria.cmcomercial;

/**
 * The account the program sends its e-mail from, as set in settings.properties
 * (mail.sender.address, mail.sender.password).
 */
public class Emails {

    public String getMainSenderAddress() {
        // Null when the key is missing from settings.properties.
        return R.setting("mail.sender.address");
    }

    /**
     * The password of the sender's account, used to log in to the mail server.
     */
    public String getMainSenderAuth() {
        return R.setting("mail.sender.password");
    }
}
