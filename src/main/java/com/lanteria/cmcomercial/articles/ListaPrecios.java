/*
 * Models a price list stored under listas-precios: a name, a type (the constants separate sale
 * prices from purchase costs), and rows keyed by article key. The plain lista map is what is read
 * from and written to Firebase. Each time it is set, its rows are copied on the FX thread into a
 * separate observable map, where rows are created on demand. updateFromFirebase routes remote
 * changes through setLista, and executeRowUpdate writes a single row to its own path under this
 * list's key.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class ListaPrecios extends FirebaseObject<ListaPrecios> {
    private StringProperty tipo;

    public ListaPrecios()
    {

    }

    public ListaPrecios(String nombre, String tipo)
    {
        setNombre(nombre);
        setTipo(tipo);
    }

    @Exclude
    public double getCantidad(Article art)
    {
          // An article with no row reads as 0 instead of failing.
          if(getLista().get(art.getKey())==null)
          {
              return 0;
          }

          return ((ListaPreciosRow)getLista().get(art.getKey())).getCantidad();
    }

    public StringProperty tipoProperty() {
        if(tipo==null)
        {
            tipo=new SimpleStringProperty(this,"tipo");
        }

        return tipo;
    }

    public void setTipo(String val)
    {
        tipoProperty().set(val);
    }

    public String getTipo()
    {
        return tipoProperty().get();
    }

    public static String TIPO_PRECIO_VENTA="precio";
    public static String TIPO_COSTO_COMPRA="costo";


    public Map<String, ListaPreciosRow> lista;

    public Map<String, ListaPreciosRow> getLista()
    {
        if(lista==null)
        {
            lista=new HashMap<String, ListaPreciosRow>();
        }
        return lista;
    }

    public void setLista(Map<String, ListaPreciosRow> lista)
    {
        this.lista=lista;
        System.err.println("GGGG");
        // Mirror the incoming rows into the observable map on the FX thread
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Existing rows in realMap are updated in place, so anything bound to them keeps
                // working; rows missing from the new map are left in realMap.
                Set<String> listaKeys=lista.keySet();
                for(String key: listaKeys)
                {
                    ListaPreciosRow art=lista.get(key);
                    ListaPreciosRow actual=getArticleRow(key);
                    actual.setCantidad(art.getCantidad());
                    actual.setLastUpdate(art.getLongLastUpdate());
                    actual.setObjectId(key);
                }
            }
        });
    }

    @Exclude
    public void addRow(ListaPreciosRow row)
    {
        // Keyed by the row's objectId, so a row with the same id replaces the earlier one.
        getLista().put(row.getObjectId(), row);
    }

    @Exclude
    public void executeRowUpdate(ListaPreciosRow row)
    {
        addRow(row);
        // Writes only this row to listas-precios/<list key>/lista/<objectId>, so the list must
        // already have a key.
        Firebase.getReference("listas-precios/"+getKey()+"/lista/"+row.getObjectId()).setValueAsync(row);
    }

    @Exclude
    private BooleanProperty lProperty;

    @Exclude
    public BooleanProperty lProperty() {
        if(lProperty==null)
        {
            lProperty=new SimpleBooleanProperty(this,"l");
        }

        return lProperty;
    }


    private StringProperty nombre;

    public StringProperty nombreProperty() {
        if(nombre==null)
        {
            nombre=new SimpleStringProperty(this,"nombre");
        }

        return nombre;
    }

    public void setNombre(String val)
    {
        nombreProperty().set(val);
    }

    public String getNombre()
    {
        return nombreProperty().get();
    }

    @Exclude
    private ObservableMap<String, ListaPreciosRow> realMap;

    @Exclude
    public ObservableMap<String, ListaPreciosRow> realMap()
    {
        if(realMap==null)
        {
            realMap= FXCollections.observableHashMap();
        }

        return realMap;
    }

    @Exclude
    public ListaPreciosRow getArticleRow(String id)
    {
        // Creates and stores an empty row on first request, so the result is never null.
        if(realMap().get(id)==null)
        {
            realMap().put(id, new ListaPreciosRow());
        }

        return realMap().get(id);
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("listas-precios");
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }



    @Override
    protected void updateFromFirebase(final ListaPrecios updated) {
        // The lista is applied through setLista, so the observable map is refreshed as well.
        setLista(updated.getLista());
        setTipo(updated.getTipo());
        setNombre(updated.getNombre());
    }

}
