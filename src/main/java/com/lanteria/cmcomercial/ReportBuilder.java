/*
 * Builds a report picker for ventas. The left list shows every entry of VentaReportField.fields;
 * clicking one copies the selected field into the right list unless it is already there, and
 * clicking the right list removes its selected entry. The start date defaults to the first day of
 * the current month. Reportar sends the chosen fields and both dates to R.reports.reportVentas, or
 * shows a toast when no field is chosen.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public class ReportBuilder extends BorderPane {

    public ReportBuilder(){
        ListView<VentaReportField> all = new ListView<>();
        // Cells show each field's nombre; empty, null or unnamed items clear the text so reused
        // cells keep no stale name.
        all.setCellFactory(listView -> new ListCell<VentaReportField>() {
            @Override
            protected void updateItem(VentaReportField item, boolean empty) {
                super.updateItem(item, empty);

                if (!empty && item != null && item.getNombre() != null){
                    setText(item.getNombre());
                }
                else setText(null);
            }
        });

        ListView<VentaReportField> selected = new ListView<>();
        selected.setCellFactory(listView -> new ListCell<VentaReportField>() {
            @Override
            protected void updateItem(VentaReportField item, boolean empty) {
                super.updateItem(item, empty);

                if (!empty && item != null && item.getNombre() != null){
                    setText(item.getNombre());
                }
                else setText(null);
            }
        });

        all.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Duplicates are blocked with contains, so the same field appears at most once in
                // the report.
                VentaReportField sel = all.getSelectionModel().getSelectedItem();

                if (sel != null) if (!selected.getItems().contains(sel)) selected.getItems().add(sel);
            }
        });

        selected.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                VentaReportField sel = selected.getSelectionModel().getSelectedItem();

                // Clicking the chosen list drops the currently selected field.
                if (sel != null) selected.getItems().remove(sel);
            }
        });

        for (VentaReportField fi : VentaReportField.fields) {
            all.getItems().add(fi);
        }

        // Day 1 of today's month and year, e.g. a report started mid-month covers from the 1st.
        MaterialDateSelector stDate = new MaterialDateSelector(new Fecha(1, Dates.getToday().getMonth(), Dates.getToday().getYear())) {
            @Override
            public void onDateChanged(Fecha fecha) {

            }
        };
        MaterialDateSelector enDate = new MaterialDateSelector() {
            @Override
            public void onDateChanged(Fecha fecha) {

            }
        };

        RaisedButton reportar = new RaisedButton("Reportar");
        reportar.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Fields are passed in the order they were added to the right list.
                if (selected.getItems().size() > 0)
                    R.reports.reportVentas(selected.getItems(), stDate.getActual(), enDate.getActual());
                else new MaterialToast("Agrega algunos campos al reporte primero").unhide();
            }
        });

        HBox children = new HBox(all, selected, new VBox(stDate, enDate, reportar));

        setCenter(children);
    }
}
