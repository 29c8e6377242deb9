/*
 * Customer record kept under the customers node in Firebase, with each field held in a lazily
 * created JavaFX property so the UI can bind to it. updateFromFirebase copies all eleven stored
 * fields from a freshly read copy into this instance. The @Exclude totals are worked out on
 * demand: they scan every Venta in FirebaseGlobal's venta query, match its cliente id to this
 * object's key, and are never written back.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.Fecha;

public class Cliente extends FirebaseObject<Cliente>
{
    /**
     * Each property stays null until its accessor first runs. Every getter and setter goes through
     * that accessor, so no read ever meets a null property.
     */
    private StringProperty usuarioId;
    private StringProperty rfc;
    private ObjectProperty<Direccion> consignacion;
    private BooleanProperty authorized;


    private ObjectProperty<Direccion> facturacion;
    private StringProperty nombreComercial;
    private StringProperty razonSocial;
    private StringProperty nombreCobranza;
    private StringProperty emailCobranza;
    private StringProperty telefonoCobranza;
    private DoubleProperty limiteCredito;

    public StringProperty usuarioIdProperty()
    {
        if (usuarioId == null)
        {
            usuarioId = new SimpleStringProperty(this, "usuarioId");
        }
        return usuarioId;
    }

    public void setUsuarioId(String val)
    {
        usuarioIdProperty().set(val);
    }

    public String getUsuarioId()
    {
        return usuarioIdProperty().get();
    }


    public StringProperty rfcProperty()
    {
        if (rfc == null)
        {
            rfc = new SimpleStringProperty(this, "rfc");
        }
        return rfc;
    }

    public void setRfc(String val)
    {
        rfcProperty().set(val);
    }

    public String getRfc()
    {
        return rfcProperty().get();
    }

    public ObjectProperty<Direccion> consignacionProperty()
    {
        if (consignacion == null)
        {
            consignacion = new SimpleObjectProperty<Direccion>(this, "consignacion");
        }
        return consignacion;
    }

    public void setConsignacion(Direccion val)
    {
        consignacionProperty().set(val);
    }

    public Direccion getConsignacion()
    {
        return consignacionProperty().get();
    }


    public BooleanProperty authorizedProperty()
    {
        if (authorized == null)
        {
            authorized = new SimpleBooleanProperty(this, "authorized");
            // Starts explicitly at false, which is also what getAuthorized returns before anything
            // is set.
            authorized.set(false);
        }
        return authorized;
    }

    public void setAuthorized(boolean val)
    {
        authorizedProperty().set(val);
    }


    public boolean getAuthorized()
    {
        return authorizedProperty().get();
    }

    public ObjectProperty<Direccion> facturacionProperty()
    {
        if (facturacion == null)
        {
            facturacion = new SimpleObjectProperty<Direccion>(this, "facturacion");
        }
        return facturacion;
    }

    public void setFacturacion(Direccion val)
    {
        facturacionProperty().set(val);
    }

    public Direccion getFacturacion()
    {
        return facturacionProperty().get();
    }

    public StringProperty nombreComercialProperty()
    {
        if (nombreComercial == null)
        {
            nombreComercial = new SimpleStringProperty(this, "nombreComercial");
        }
        return nombreComercial;
    }

    public void setNombreComercial(String val)
    {
        nombreComercialProperty().set(val);
    }

    public String getNombreComercial()
    {
        return nombreComercialProperty().get();
    }


    public StringProperty razonSocialProperty()
    {
        if (razonSocial == null)
        {
            razonSocial = new SimpleStringProperty(this, "razonSocial");
        }
        return razonSocial;
    }

    public void setRazonSocial(String val)
    {
        razonSocialProperty().set(val);
    }

    public String getRazonSocial()
    {
        return razonSocialProperty().get();
    }

    public StringProperty nombreCobranzaProperty()
    {
        if (nombreCobranza == null)
        {
            nombreCobranza = new SimpleStringProperty(this, "nombreCobranza");
        }
        return nombreCobranza;
    }

    public void setNombreCobranza(String val)
    {
        nombreCobranzaProperty().set(val);
    }

    public String getNombreCobranza()
    {
        return nombreCobranzaProperty().get();
    }

    public StringProperty emailCobranzaProperty()
    {
        if (emailCobranza == null)
        {
            emailCobranza = new SimpleStringProperty(this, "emailCobranza");
        }
        return emailCobranza;
    }

    public void setEmailCobranza(String val)
    {
        emailCobranzaProperty().set(val);
    }

    public String getEmailCobranza()
    {
        return emailCobranzaProperty().get();
    }

    public StringProperty telefonoCobranzaProperty()
    {
        if (telefonoCobranza == null)
        {
            telefonoCobranza = new SimpleStringProperty(this, "telefonoCobranza");
        }
        return telefonoCobranza;
    }

    public void setTelefonoCobranza(String val)
    {
        telefonoCobranzaProperty().set(val);
    }

    public String getTelefonoCobranza()
    {
        return telefonoCobranzaProperty().get();
    }

    @Exclude
    public ClienteSpawn getSpawn()
    {
        return new ClienteSpawn(this);
    }

    public DoubleProperty limiteCreditoProperty()
    {
        if (limiteCredito == null)
        {
            limiteCredito = new SimpleDoubleProperty(this, "limiteCredito");
        }
        return limiteCredito;
    }

    public void setLimiteCredito(double val)
    {
        limiteCreditoProperty().set(val);
    }

    public double getLimiteCredito()
    {
        return limiteCreditoProperty().get();
    }

    @Override
    public DatabaseReference retrieveFirebaseReference()
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        return database.getReference("customers");
    }

    /**
     * Copies values field by field instead of replacing the object, so existing listeners and
     * bindings on these properties see the changes.
     */
    @Override
    protected void updateFromFirebase(Cliente u)
    {
        setNombreComercial(u.getNombreComercial());
        setRazonSocial(u.getRazonSocial());
        setFacturacion(u.getFacturacion());
        setConsignacion(u.getConsignacion());
        setEmailCobranza(u.getEmailCobranza());
        setAuthorized(u.getAuthorized());
        setLimiteCredito(u.getLimiteCredito());
        setRfc(u.getRfc());
        setNombreCobranza(u.getNombreCobranza());
        setTelefonoCobranza(u.getTelefonoCobranza());
        setUsuarioId(u.getUsuarioId());
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref)
    {

    }

    /**
     * Sums getImporteActual over every venta whose cliente id equals this key. It returns 0 when
     * the key is null or nothing matches; two matching ventas of 500 and 250 give 750.
     */
    @Exclude
    public double getVentasTotal()
    {
        double suma=0;


        // getQueryList is read on every call, so the total reflects whatever ventas the query
        // holds at that moment.
        for(Venta venta : FirebaseGlobal.getVentaQuery().getQueryList())
        {
            // The null-key check comes before the id comparison, so a client without a key never
            // matches any venta.
            if(getKey()!=null)
                if (venta.getCliente().getId().equals(getKey()))
                {
                    suma+=venta.getImporteActual();
                }
        }


        return suma;
    }


    /**
     * Same scan as getVentasTotal, but adds up each matching venta's getPagoFaltante instead.
     */
    @Exclude
    public double getSaldoTotal()
    {
        double suma=0;


        for(Venta venta : FirebaseGlobal.getVentaQuery().getQueryList())
        {
            if(getKey()!=null)
                if (venta.getCliente().getId().equals(getKey()))
                {
                    suma+=venta.getPagoFaltante();
                }
        }


        return suma;
    }


    /**
     * Monthly variant: keeps ventas whose timestamp falls in fecha's month and year, ignoring the
     * day, and sums getTotalReal. A fecha in month 3 matches a venta stamped on any day of month 3
     * in that same year, but not month 3 of another year.
     */
    @Exclude
    public double getVentasTotal(Fecha fecha)
    {
        double suma=0;

        for(Venta venta : FirebaseGlobal.getVentaQuery().getQueryList())
        {
            // Every venta's timestamp is turned into a Fecha before the key and id checks run.
            Fecha vf = Fecha.fromTimestamp(venta.getLongTimeStamp());
            if(getKey()!=null)
                if (venta.getCliente().getId().equals(getKey()))
                    if(fecha.getMonth()==vf.getMonth())
                        if(fecha.getYear()==vf.getYear())
                            suma+=venta.getTotalReal();
        }


        return suma;
    }
}
