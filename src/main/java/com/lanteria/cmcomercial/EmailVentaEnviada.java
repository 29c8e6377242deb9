/*
 * Gives StandardEmail the parts of the order-shipped email for a Venta: the customer's address, a
 * fixed subject and sender name, the shared sender credentials, and the ventaSentEmail.html body
 * with the formatted total.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.files.InnerHTMLFile;
import com.lanteria.material.utils.StandardEmail;

import java.io.File;

import org.velvezo.Focus;

public class EmailVentaEnviada extends StandardEmail{
    
    public Venta venta;
    
    public EmailVentaEnviada(Venta venta) {
        this.venta = venta;
    }

    @Override
    public String getToAddress() {
        return venta.getCliente().getEmail();
    }
    
    @Override
    public InnerHTMLFile getInnerHTMLFile() {
        // A new template object is built on each call, so the total reflects the venta at that
        // moment.
        InnerHTMLFile file = new InnerHTMLFile("/com/lanteria/cmcomercial/files/web/ventaSentEmail.html");
        file.putField("total",Focus.moneda.format(venta.getImporteTotal()));
        return file;
    }

    @Override
    public File getAttachment() {
        return null;
    }

    @Override
    public String getSubject() {
        return "Envío de orden";
    }

    @Override
    public String getFromName() {
        return "Distribuidora Ejemplo - Departamento de Logística";
    }

    @Override
    public String getFromAddress() {
        return R.emails.getMainSenderAddress();
    }

    @Override
    public String getAuthPassword() {
        return R.emails.getMainSenderAuth();
    }
    
}
