/*
 * Prepares a sale-order email for a Venta using emailTemplate.html, filling in the formatted
 * total, the sale date from its timestamp and the sale key; the key also appears in the subject.
 * One constructor takes an explicit address and the other uses the customer's email. Both keep the
 * address in gmail so the success toast can name it.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.InnerHTMLFile;
import com.lanteria.material.utils.GMailMessage;
import com.lanteria.material.utils.GMailSender;

import java.io.File;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public class EmailOrdenVenta {
    
    private GMailMessage message = new GMailMessage();
    /**
     * Recipient named in the toast after sending; both constructors set it to the same value as
     * the message's to-address.
     */
    private String gmail;
    
    public EmailOrdenVenta(Venta compra,File attachment,String email){
        
        gmail = email;
        
        message.setFromAddress(R.emails.getMainSenderAddress());
        message.setFromName("Distribuidora Ejemplo - Departamento de Logística");
        message.setAuthPassword(R.emails.getMainSenderAuth());
        message.setSubject("Levantamiento de orden "+compra.getKey());
        message.setToAddress(email);
        
        InnerHTMLFile fa = new InnerHTMLFile("/com/lanteria/cmcomercial/files/web/emailTemplate.html");
        fa.putField("total",Focus.moneda.format(compra.getImporteTotal()));
        fa.putField("fecha",Fecha.fromTimestamp(compra.getLongTimeStamp()).getFullSpanishDate());
        fa.putField("idVenta",compra.getKey());
        
        message.setAttachment(attachment);
        message.setHTML(fa.getText());
    }
    
    
    /**
     * Builds the same message as the three-argument constructor; only the source of the address
     * differs.
     */
    public EmailOrdenVenta(Venta compra,File attachment){
        message.setFromAddress(R.emails.getMainSenderAddress());
        message.setFromName("Distribuidora Ejemplo - Departamento de Logística");
        message.setAuthPassword(R.emails.getMainSenderAuth());
        message.setSubject("Levantamiento de orden "+compra.getKey());
        message.setToAddress(compra.getCliente().getEmail());
        this.gmail = compra.getCliente().getEmail();
        
        InnerHTMLFile fa = new InnerHTMLFile("/com/lanteria/cmcomercial/files/web/emailTemplate.html");
        fa.putField("total",Focus.moneda.format(compra.getImporteTotal()));
        fa.putField("fecha",Fecha.fromTimestamp(compra.getLongTimeStamp()).getFullSpanishDate());
        fa.putField("idVenta",compra.getKey());
        
        message.setAttachment(attachment);
        message.setHTML(fa.getText());
    }
    
    
    public void sendEmail(){
        if(message.getToAddress()!=null){
            // An anonymous GMailSender subclass overrides onSend to show a toast naming the
            // recipient; the other email classes here use GMailSender without this override.
            new GMailSender(message){
                @Override
                public void onSend() {
                    new MaterialToast("¡Detalle de venta enviado a "+gmail+"!").unhide();
                }
            }.sendEmail();
        }else{
            System.out.println("Proveedor has no email");
        }
    }
    
}
