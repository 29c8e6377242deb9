/*
 * Mirrors two database nodes, salesGlobal and cuotasGlobal, into observable map properties. The
 * listeners added at construction keep both maps current. Readers walk each map as year, then
 * month, then a field ("total" for sales, "cuota" for quotas) and return 0 when any level is
 * missing. setCuotaForMonth writes one quota value, and the cuotasGlobal listener then carries it
 * back into the cuotas property.
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.velvezo.Dates;

public class GlobalData {


    public GlobalData() {
        initQueries();
    }

    /**
     * Both listeners stay attached for the life of the object. Each data change replaces the whole
     * map property instead of merging into it.
     */
    private void initQueries(){
        Firebase.getReference("salesGlobal").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                // When the node has no data, getValue gives null, which clears the property. The
                // readers then return 0.
                Map<String, Object> map = (Map<String, Object>) ds.getValue();
                setSales(map);
            }

            @Override
            public void onCancelled(DatabaseError de) {
                System.err.println("Global query cancelled");
            }
        });

        Firebase.getReference("cuotasGlobal").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                Map<String, Object> map = (Map<String, Object>) ds.getValue();
                setCuotas(map);
            }

            @Override
            public void onCancelled(DatabaseError de) {
                System.err.println("Global query cancelled");
            }
        });
    }


    private ObjectProperty<Map<String, Object>> sales;

    public ObjectProperty<Map<String, Object>> salesProperty() {
        if (sales == null) {
            sales = new SimpleObjectProperty<>(this, "sales");
        }
        return sales;
    }

    public void setSales(Map<String, Object> m) {
        salesProperty().set(m);
    }

    public Map<String, Object> getSales() {
        return salesProperty().get();
    }


    private ObjectProperty<Map<String, Object>> cuotas;

    public ObjectProperty<Map<String, Object>> cuotasProperty() {
        if (cuotas == null) {
            cuotas = new SimpleObjectProperty<>(this, "cuotas");
        }
        return cuotas;
    }

    public void setCuotas(Map<String, Object> m) {
        cuotasProperty().set(m);
    }

    public Map<String, Object> getCuotas() {
        return cuotasProperty().get();
    }

    @Exclude
    public double getSaleForThisMonth(){
        return getSaleForMonth(Dates.getToday().getMonth(), Dates.getToday().getYear());
    }

    @Exclude
    public double getSaleForMonth(int month, int year){
        try {
            Map<String, Object> yearMap = yearMap(getSales(), year);
            Map<String, Object> monthMap = (Map<String, Object>) yearMap.get(month + "");
            double cuota = Double.parseDouble(monthMap.get("total").toString());
            return cuota;
        } catch ( NullPointerException ex ) {
            return 0;
        }
    }

    /**
     * The months of that year, by number. The database gives a year whose month keys are small
     * consecutive numbers as a list, which is read back into a map here.
     */
    static Map<String, Object> yearMap(Map<String, Object> years, int year) {
        if (!(years.get(year + "") instanceof ArrayList)) {
            return (Map<String, Object>) years.get(year + "");
        }
        ArrayList wrongList = (ArrayList<Object>) years.get(year + "");
        Map<String, Object> mapa = new HashMap();
        // Null list slots are skipped, so the list [null, A, B] becomes {"1": A, "2": B}.
        for(int i = 0; i < wrongList.size(); i++ )
            if(wrongList.get(i) != null)
                mapa.put(i+"", wrongList.get(i));
        return mapa;
    }

    @Exclude
    public double getCuotaForThisMonth(){
        return getCuotaForMonth(Dates.getToday().getMonth(), Dates.getToday().getYear());
    }

    @Exclude
    public double getCuotaForMonth(int month, int year) {
        try {
            Map<String, Object> yearMap = yearMap(getCuotas(), year);
            Map<String, Object> monthMap = (Map<String, Object>) yearMap.get(month + "");
            double cuota = Double.parseDouble(monthMap.get("cuota").toString());
            return cuota;
        } catch ( NullPointerException ex ) {
            return 0;
        }
    }

    @Exclude
    public void setCuotaForMonth(int month, int year, double cuota){
        // The write goes straight to the month's cuota field. The confirming toast is posted to
        // the JavaFX thread when the update callback fires.
        Firebase.singleUpdate("/cuotasGlobal/" + year + "/" + month + "/cuota", cuota,new FirebaseUpdateCallback() {
            @Override
            public void onUpdatedToFirebase(String s, Object o) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Cuota global establecida!", MaterialToast.LENGTH_LONG).unhide();
                    }
                });
            }
        });
        // This progress toast is shown at once, before the update completes.
        new MaterialToast("Estbleciendo cuota..." , MaterialToast.LENGTH_UNDEFINED).unhide();
    }
}
