/*
 * Tab pane titled "Resumen" whose onPaneShown hook does nothing.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialTabPane;

public class FirstModule extends MaterialTabPane
{
    public FirstModule ()
    {
        setTitle("Resumen");
    }

    @Override
    public void onPaneShown() {}
}
