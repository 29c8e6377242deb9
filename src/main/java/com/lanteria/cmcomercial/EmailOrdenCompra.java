/*
 * Prepares a purchase-order email to the supplier of a Compra. The compraTemplate.html body shows
 * the formatted total, and the email carries one attachment; sendEmail hands it to GMailSender.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.material.files.InnerHTMLFile;
import com.lanteria.material.utils.GMailMessage;
import com.lanteria.material.utils.GMailSender;

import java.io.File;

import org.velvezo.Focus;

public class EmailOrdenCompra {
    
    private GMailMessage message = new GMailMessage();
    
    public EmailOrdenCompra(Compra compra,File attachment){
        message.setFromAddress(R.emails.getMainSenderAddress());
        message.setFromName("Distribuidora Ejemplo - Departamento de Logística");
        message.setAuthPassword(R.emails.getMainSenderAuth());
        message.setSubject("Levantamiento de pedido");
        // The recipient is the supplier's email; when that is null, sendEmail only prints a
        // message.
        message.setToAddress(compra.getProveedor().getEmail());
        
        InnerHTMLFile fa = new InnerHTMLFile("/com/lanteria/cmcomercial/files/web/compraTemplate.html");
        // The total is formatted with Focus.moneda and prefixed with "Total: " before it fills the
        // template field.
        fa.putField("total","Total: "+Focus.moneda.format(compra.getImporteTotal()));
        
        message.setAttachment(attachment);
        message.setHTML(fa.getText());
    }
    
    
    public void sendEmail(){
        if(message.getToAddress()!=null){
            new GMailSender(message).sendEmail();
        }else{
            System.out.println("Proveedor has no email");
        }
    }
    
}
