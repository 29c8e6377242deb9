/*
 * Builds an overdue-collections report email from vencidasTemplate.html, with today's full Spanish
 * date and one Excel attachment, addressed to the given email.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.files.InnerHTMLFile;
import com.lanteria.material.utils.GMailMessage;
import com.lanteria.material.utils.GMailSender;

import java.io.File;

import org.velvezo.Dates;

public class EmailVencidas {
    
    private GMailMessage message = new GMailMessage();
    
    public EmailVencidas(String email,File excel){
        message.setFromAddress(R.emails.getMainSenderAddress());
        message.setFromName(R.COMPANY_NAME);
        message.setAuthPassword(R.emails.getMainSenderAuth());
        message.setSubject("Reporte de cobranza vencida");
        message.setToAddress(email);
        
        InnerHTMLFile fa = new InnerHTMLFile("/com/lanteria/cmcomercial/files/web/vencidasTemplate.html");
        fa.putField("date",Dates.getToday().getFullSpanishDate());
        
        message.addAttachment(excel);
        message.setHTML(fa.getText());
    }
    
    
    /**
     * With a null address nothing is sent and only a console message is printed; the result of
     * GMailSender is ignored.
     */
    public void sendEmail(){
        if(message.getToAddress()!=null){
            new GMailSender(message).sendEmail();
        }else{
            System.out.println("Proveedor has no email");
        }
    }
    
}
