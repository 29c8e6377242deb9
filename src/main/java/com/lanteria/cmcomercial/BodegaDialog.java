/*
 * A confirm dialog that collects a warehouse name, an address and a phone, then saves them as a
 * new Bodega. Pressing Enter in the name field and pressing the positive button both go through
 * onPositiveButton. That method accepts the input only when the trimmed name is non-empty. All
 * other fields are optional and are stored as trimmed text, so an empty field is saved as an empty
 * string rather than null.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class BodegaDialog extends MaterialConfirmDialog {

    private MaterialTextField calleField,coloniaField,exteriorField, interiorField, CPField, municipioField, estadoField, telefonoField;
    /**
     * Unlike the other fields, this one is created at declaration, so the constructor can set it
     * up before building the rest.
     */
    private MaterialTextField nombreField = new MaterialTextField("Nombre");

    public BodegaDialog() {
        super("Agregar almacén", "Escribe los campos requeridos para agregar el almacén:", "Agregar", "Cancelar");

        nombreField.allowEverything();
        // Enter in the name field submits the dialog, with the same validation as the positive
        // button.
        nombreField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });

        calleField = new MaterialTextField("Calle");
        calleField.allowEverything();
        coloniaField = new MaterialTextField("Colonia");
        coloniaField.allowEverything();

        exteriorField = new MaterialTextField("No. Exterior");
        exteriorField.allowMiddleLine();
        exteriorField.allowDot();
        interiorField = new MaterialTextField("No. Interior");
        interiorField.allowMiddleLine();
        interiorField.allowDot();
        CPField = new MaterialTextField("C.P.");
        CPField.lockLetters();
        // The exterior number, interior number and postal code share one row; the other fields
        // each take a full row.
        HBox numberBox = new HBox(exteriorField, interiorField, CPField);
        municipioField = new MaterialTextField("Municipio");
        municipioField.allowEverything();
        estadoField = new MaterialTextField("Estado");
        estadoField.allowEverything();

        telefonoField = new MaterialTextField("Teléfono");
        telefonoField.allowMiddleLine();
        telefonoField.lockLetters();

        setDialogWidth(400);

        numberBox.setPadding(new Insets(8));

        VBox customBox = new VBox(nombreField, calleField, coloniaField, numberBox, municipioField, estadoField, telefonoField);
        setCustomContent(customBox);
    }

    @Override
    public void onPositiveButton() {
        // A blank or whitespace-only name shows the error and leaves the dialog open, and nothing
        // is saved.
        if(nombreField.getTrimmedText().equals("")) {
            nombreField.setErrorText("Nombre obligatorio");
            nombreField.showError();
        } else {
            Bodega bodega = new Bodega();
            bodega.setNombre(nombreField.getTrimmedText());
            bodega.setCalle(calleField.getTrimmedText());
            bodega.setColonia(coloniaField.getTrimmedText());
            bodega.setNoExterior(exteriorField.getTrimmedText());
            bodega.setNoInterior(interiorField.getTrimmedText());
            bodega.setMunicipio(municipioField.getTrimmedText());
            bodega.setCP(CPField.getTrimmedText());
            bodega.setEstado(estadoField.getTrimmedText());
            bodega.setTelefono(telefonoField.getTrimmedText());
            // The stock figures are never set here, so the new warehouse is inserted with zero
            // stock. The dialog closes only after the insert call returns.
            bodega.insertToFirebase(true);
            dismiss();
        }
    }

    /**
     * The show, hide and key hooks required by the base dialog have no effect here.
     */
    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }
}
