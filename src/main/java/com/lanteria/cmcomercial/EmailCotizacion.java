/*
 * Builds a weekly price-list email from the cotizacionTemplate.html resource, with today's Spanish
 * date in both the subject and the template, and attaches two files. sendEmail sends it when a
 * recipient is set.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.files.InnerHTMLFile;
import com.lanteria.material.utils.GMailMessage;
import com.lanteria.material.utils.GMailSender;

import java.io.File;

import org.velvezo.Dates;

public class EmailCotizacion {
    
    private GMailMessage message = new GMailMessage();
    
    public EmailCotizacion(String email,File attachment,File excel){
        message.setFromAddress(R.emails.getMainSenderAddress());
        message.setFromName(R.COMPANY_NAME);
        message.setAuthPassword(R.emails.getMainSenderAuth());
        message.setSubject("¡Lista de precios de la semana! "+Dates.getToday().getSpanishTextDate(" de "));
        message.setToAddress(email);
        
        InnerHTMLFile fa = new InnerHTMLFile("/com/lanteria/cmcomercial/files/web/cotizacionTemplate.html");
        fa.putField("date",Dates.getToday().getFullSpanishDate());
        
        message.addAttachment(excel);
        message.addAttachment(attachment);
        message.setHTML(fa.getText());
    }
    
    
    /**
     * Returns the value of GMailSender.sendEmail when a recipient is set. Without one, it prints a
     * message and returns 0.
     */
    public int sendEmail(){
        if(message.getToAddress()!=null){
            return new GMailSender(message).sendEmail();
        }else{
            System.out.println("Proveedor has no email");
        }
        return 0;
    }
    
}
