/*
 * Builds a one-tab window whose fields show the settings held in FirebaseGlobal.settings and
 * writes the edited values back. The constructor creates the fields, ties the price-list
 * selector's items to the lists query, then fills everything once through showValues. onPaneShown
 * refills the fields each time the pane appears. save reads both number fields before changing
 * anything, so a bad entry leaves every setting untouched.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ListaPrecios;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.utils.Firebase;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * The "Configuración" window: edits the shop-wide settings under "settings" that
 * FirebaseGlobal.settings follows (idle time before the program closes, profit percentage and the
 * default price list).
 */
public class SettingsTabPane extends MaterialTabPane {

    private MaterialTextField turnDownField;
    private MaterialTextField profitField;
    private MaterialSelector<ListaPrecios> listaSelector;

    public SettingsTabPane() {
        setTitle("Configuración");
        setIcon("/settings.png");

        turnDownField = new MaterialTextField("Segundos de inactividad antes de cerrar el programa");
        turnDownField.lockLetters();
        turnDownField.setLimite(6);
        turnDownField.setErrorText("Escribe un número de segundos mayor que cero");

        profitField = new MaterialTextField("Porcentaje de ganancia");
        profitField.lockLetters();
        profitField.allowDot();
        profitField.setLimite(10);
        profitField.setErrorText("Escribe un porcentaje");

        MaterialLabel listaLabel = new MaterialLabel("Lista de precios predeterminada");
        listaSelector = new MaterialSelector<ListaPrecios>(listaLabel) {
            @Override
            public String getDataString(ListaPrecios valor) {
                // Each price list appears in the selector under its name.
                return valor.getNombre();
            }
        };
        listaSelector.setPrefWidth(400);
        // Ties the selector's items to the lists query, so the choices follow the price lists as
        // they change.
        FirebaseGlobal.getListasQuery().bindObservableList(listaSelector.getItems());

        RaisedButton saveButton = new RaisedButton("Guardar");
        saveButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                save();
            }
        });

        VBox box = new VBox(12, turnDownField, profitField, new VBox(listaLabel, listaSelector), saveButton);
        box.setPadding(new Insets(24));
        box.setMaxWidth(500);
        BorderPane pane = new BorderPane(box);
        BorderPane.setAlignment(box, Pos.TOP_LEFT);

        addTab("General", pane);
        // Runs last, once every field and the selector exist.
        showValues();
    }

    /**
     * Fills the fields with the values in force.
     */
    private void showValues() {
        turnDownField.setText(String.valueOf(FirebaseGlobal.settings.getTurnDownTime()));
        profitField.setText(String.valueOf(FirebaseGlobal.settings.getProfitPercentage()));
        ListaPrecios lista = null;
        // Without a default id, lista stays null and select(null) leaves nothing chosen.
        if (FirebaseGlobal.settings.getDefaultListId() != null) {
            lista = FirebaseGlobal.findLista(FirebaseGlobal.settings.getDefaultListId());
        }
        listaSelector.getSelectionModel().select(lista);
    }

    /**
     * Checks both numbers first and writes nothing unless both are right. The profit percentage
     * and the default list are written by FirebaseGlobal.settings when they change; the idle time
     * is written here and comes back through its query.
     */
    private void save() {
        int turnDown;
        try {
            // Text that is empty or not a whole number, e.g. "abc", becomes 0. A number too large
            // for an int also throws and becomes 0. Both then get the same error as zero or a
            // negative value.
            turnDown = Integer.parseInt(turnDownField.getTrimmedText());
        } catch (NumberFormatException ex) {
            turnDown = 0;
        }
        if (turnDown <= 0) {
            turnDownField.requestFocus();
            turnDownField.showError();
            return;
        }
        double profit;
        try {
            // Any text that parses as a double is taken, e.g. "12.5" gives 12.5; only unparsable
            // text stops the save.
            profit = Double.parseDouble(profitField.getTrimmedText());
        } catch (NumberFormatException ex) {
            profitField.requestFocus();
            profitField.showError();
            return;
        }

        // The database write sends the new idle time out, and the local setter makes showValues
        // read the new value right away.
        Firebase.singleUpdate("settings/turnDownTime", turnDown);
        FirebaseGlobal.settings.setTurnDownTime(turnDown);
        FirebaseGlobal.settings.setProfitPercentage(profit);
        ListaPrecios lista = listaSelector.getSelectionModel().getSelectedItem();
        // With no list chosen, the stored default list id is kept.
        if (lista != null) {
            FirebaseGlobal.settings.setDefaultListId(lista.getKey());
        }
        // Shown only after every value has been passed on.
        new MaterialToast("Configuración guardada").unhide();
    }

    /**
     * Shows the values in force each time the window opens, also when another computer changed
     * them.
     */
    @Override
    public void onPaneShown() {
        showValues();
    }
}
