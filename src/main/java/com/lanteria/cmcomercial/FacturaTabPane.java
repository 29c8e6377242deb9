/*
 * Builds the invoices screen from three tabs. The first lists facturas whose liquidada is false,
 * the history tab lists those whose liquidada is true, and the third shows service companies. The
 * floating button of the unpaid list is attached to an AppFunction named facturas/add, and the
 * history tab is added without a button.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.utils.Firebase;

public class FacturaTabPane extends MaterialTabPane {

    public FacturaTabPane() {

        // Both panes query the same node on the liquidada child, so which tab shows a factura
        // depends only on its liquidada value.
        FacturasPane fPane = new FacturasPane( Firebase.getReference("facturas").orderByChild("liquidada").equalTo(false) );
        FacturasPane cPane = new FacturasPane( Firebase.getReference("facturas").orderByChild("liquidada").equalTo(true) );

        setTitle("Gastos facturados");
        setIcon("/ic_facturas.png");

        addTab("Facturas" , fPane , fPane.getContentCard().getFloatingButton() );

        AppFunction add = new AppFunction("facturas/add");
        add.setNode( fPane.getContentCard().getFloatingButton() );

        addTab("Historial de facturas",cPane);

        ServidorPane sPane = new ServidorPane();

        addTab("Empresas de servicios" , sPane , sPane.getContentCard().getFloatingButton() );
    }

    @Override
    public void onPaneShown() {

    }
}
