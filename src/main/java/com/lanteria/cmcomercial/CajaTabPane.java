/*
 * Presents one CajaPane as the Gastos tab of a pane titled Caja chica, passing along that pane's
 * floating add button.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialTabPane;

public class CajaTabPane extends MaterialTabPane
{

    public CajaTabPane()
    {
        CajaPane fPane = new CajaPane();
        setTitle("Caja chica");
        setIcon("/ic_caja_chica.png");
        addTab("Gastos",fPane,fPane.getContentCard().getFloatingButton());
    }

    @Override
    public void onPaneShown()
    {

    }
}
