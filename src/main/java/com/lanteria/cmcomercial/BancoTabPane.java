/*
 * Builds the capital accounts tab pane with a single tab holding a BancoPane, and passes that
 * pane's floating add button along with the tab.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.MaterialTabPane;

public class BancoTabPane extends MaterialTabPane {
    public BancoTabPane(){
        setTitle("Cuentas de capital");
        setIcon("/ic_cuentas.png");
        BancoPane b=new BancoPane();
        new AppFunction();
        addTab("Lista de cuentas",b, b.getContentCard().getFloatingButton());

    }
    @Override
    public void onPaneShown() {

    }
}
