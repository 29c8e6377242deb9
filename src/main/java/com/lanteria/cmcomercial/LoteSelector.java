/*
 * VBox around a MaterialFullSelector of Lote items, filled once in the constructor from the lots
 * of the article's "principal" warehouse stock. Each map entry becomes one Lote: the entry key
 * becomes the lot key, and the entry's "mes" value, converted to text, becomes its month. Picking
 * an item copies it into the selectedLote property, which other code can read or observe.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialFullSelector;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.VBox;

public class LoteSelector extends VBox
{
    private MaterialFullSelector<Lote> lista;

    public LoteSelector(String articleId)
    {
        lista = new MaterialFullSelector<Lote>("Lote")
        {
            @Override
            public String getItemString(Lote val)
            {
                // Label is the key, " Cad. ", then the month's Spanish text; key "A1" gives "A1
                // Cad. " followed by that text.
                return val.getKey() + " Cad. " + val.getMes().toSpanishString();
            }

            @Override
            public void onItemSelectedChange(Lote val)
            {
                // Copies the selector's choice into this class's own property.
                LoteSelector.this.setSelectedLote(val);
            }

            @Override
            public ArrayList<Lote> getItemList()
            {
                // The items are added directly to the selector's list below instead of being
                // returned here.
                return null;
            }
        };

        getChildren().add(lista);

        // Read once here, so lots changed later do not show up in this selector.
        Map<String, Object> lotes = FirebaseGlobal.findArticle(articleId).getExistenciaBodega("principal").getLotes();

        // With no lots map, the selector stays empty and the article's description is printed to
        // stderr.
        if(lotes != null)
        {
            Set<String> lotesKeys = lotes.keySet();
            for(String key : lotesKeys)
            {
                // Each value must be a map holding "mes"; if "mes" is missing, toString on null
                // throws and construction fails.
                Map<String, Object> child = (Map)lotes.get(key);
                Lote lote = new Lote(child.get("mes").toString());
                lote.setKey(key);
                lista.getSelector().getItems().add(lote);
            }
        }
        else System.err.println("Artículo " + FirebaseGlobal.findArticle(articleId).getDescription() + " has no lotes");
    }


    /**
     * Sets the inner selector and this container to the same preferred width.
     */
    public void setSelectorWidth(int width)
    {
        lista.getSelector().setPrefWidth(width);
        setPrefWidth(width);
    }

    private ObjectProperty<Lote> selectedLote;

    public ObjectProperty<Lote> selectedLoteProperty()
    {
        // Created on first use; null until an item is picked.
        if(selectedLote == null) selectedLote = new SimpleObjectProperty<>(this, "selectedLote");
        return selectedLote;
    }
    public void setSelectedLote(Lote val) { selectedLoteProperty().set(val); }
    public Lote getSelectedLote() { return selectedLoteProperty().get(); }
}
