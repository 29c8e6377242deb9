/*
 * Creates a service invoice (Factura) for a service company. The constructor builds the form, and
 * getSelector creates the company list once and keeps it in sync with the "servidor" node,
 * handling both inserts and removals. When the user confirms, onPositiveButton checks the company,
 * folio, concept and amount, and then inserts the Factura. A savingProperty flag blocks a second
 * submission. No bank capital or Movimiento is involved here. queryFacturaId looks up a folio in
 * "facturas" and answers through a QueryCallback whether the match belongs to a given Servidor.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class NewFacturaDialog extends MaterialConfirmDialog
{
    private MaterialTextField nombreField;
    private MaterialTextField emailField;
    private MoneyTextField pagoField;
    /**
     * Company list, built on the first getSelector call and read only through that method.
     */
    private MaterialSelector<Servidor> selector;
    private MaterialSelector<String> tipoSelector;

    /**
     * Lazily creates the selector and its "servidor" query. Because of the null check, repeated
     * calls from the constructor and onPositiveButton share one list and one query.
     */
    private MaterialSelector<Servidor> getSelector()
    {
        if(selector == null){
            selector = new MaterialSelector<Servidor>(){
            @Override
            public String getDataString(Servidor valor)
            {
                return valor.getNombre();
            }
        };
        // No query filters are supplied, so the query covers the "servidor" reference itself.
        FirebaseQuery<Servidor> query = new FirebaseQuery<Servidor>(Servidor.class){
            // Removals are matched by key rather than by object identity, since the removed list
            // holds separate Servidor instances.
            @Override
            public void onItemsRemoved(ArrayList<Servidor> list)
            {
                for(Servidor f:list)
                {
                    for(Servidor a:getSelector().getItems())
                    {
                        // Only the first list entry with the same key is removed for each removed
                        // server.
                        if(f.getKey().equals(a.getKey()))
                        {
                            selector.getItems().remove(a);
                            // Breaking right after the removal stops the for-each loop before its
                            // iterator sees the changed list, which would otherwise throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
            @Override
            public void onItemsInserted(ArrayList<Servidor> list)
            {
                // New companies are appended to the list shown to the user.
                selector.addItems(list);
            }

            @Override
            public DatabaseReference getFirebaseReference()
            {
                return Firebase.getReference("servidor");
            }

            @Override
            public Query getQueryFilters()
            {
                return null;
            }
        };
        query.query();
        }
        return selector;
    }

    /**
     * Single-read lookup of "facturas" by folio. Each returned invoice triggers onMatched when its
     * server id equals that of s, or onNotFound otherwise.
     */
    private void queryFacturaId(Servidor s, String folio, QueryCallback call)
    {
        Firebase.getReference("facturas").orderByChild("folio").equalTo(folio).addListenerForSingleValueEvent(new ValueEventListener() 
        {
            /**
             * This method will be called with a snapshot of the data at this location.
             *
             * @param ds A snapshot of the data at this location
             */
        @Override
        public void onDataChange(DataSnapshot ds) 
        {
            // A missing or empty result gives one onNotFound call.
            if(ds.getValue() != null && ds.getChildrenCount() > 0)
            {
                Iterable<DataSnapshot> users = ds.getChildren();
                users.forEach(new Consumer()
                {
                        public void accept(Object d)
                        {
                            DataSnapshot ds = (DataSnapshot) d;
                            Factura factura = ds.getValue(Factura.class);
                            factura.setKey(ds.getKey());
                            // With several invoices sharing a folio, the callback is invoked once
                            // per invoice, so both outcomes can arrive for one lookup.
                            if(factura != null && factura.getServidor().getId().equals(s.getId()))
                                call.onMatched();
                            else
                                call.onNotFound();
                        }
                    });

             }else
                call.onNotFound();
        }

        /**
         * This method will be triggered in the event that this listener either failed at the server,
         * or is removed as a result of the security and Firebase rules.
         *
         * @param de description of the error that has occurred
         */
        @Override
        public void onCancelled(DatabaseError de)
        {
            // On a failed or cancelled read only this toast appears, and the callback gets no
            // answer.
            new MaterialToast("Error en la conexión al servidor para la verificación de datos").unhide();
        }
    }
    );
    }
    public NewFacturaDialog()
    {
        super("Nueva factura de servicios", "Ingresa los campos necesarios para la nueva factura de pago de servicios:", "Agregar", "Cancelar");
        nombreField = new MaterialTextField("Folio");
        nombreField.allowEverything();
        nombreField.setLimite(200);
        emailField = new MaterialTextField("Concepto");
        emailField.allowEverything();
        emailField.setLimite(150);
        pagoField = new MoneyTextField("Cantidad");
        pagoField.setFocusFormat(Focus.moneda);
        // Starts at a formatted zero, which counts as no amount during validation.
        pagoField.setText(Focus.moneda.format(0));
        pagoField.setErrorText("Pago obligatorio");
        // The amount field's action submits the form in the same way as the positive button.
        pagoField.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event)
                {
                    onPositiveButton();
                }
            });
        emailField.setPadding(new Insets(6));
        nombreField.setPadding(new Insets(6));
        nombreField.setErrorText("Folio obligatorio");
        emailField.setErrorText("Tipo obligatorio");
        MaterialLabel label = new MaterialLabel("Empresa de servicios");
        // The first getSelector call creates the list and starts loading companies from the
        // database.
        getSelector().setLabel(label);
        VBox selectorBox = new VBox(label, getSelector());
        MaterialLabel tipoLabel = new MaterialLabel("Tipo de servicio");
        // Selection changes are copied into the tipo field. onPositiveButton reads the selection
        // model directly.
        tipoSelector = new MaterialSelector<String>(){
            @Override
            public void onSelectionChange(String valor)
            {
                tipo = valor;
            }
        };
        tipoSelector.setPrefWidth(500);
        ArrayList<String> tipoList = new ArrayList<>();
        tipoList.add("Logístico");
        tipoList.add("Administrativo"); 
        tipoList.add("Recursos Humanos");
        tipoList.add("Otros");
        tipoSelector.addItems(tipoList);
        // The first service type is preselected, so a type is set whenever the form passes
        // validation.
        tipoSelector.getSelectionModel().select(0);
        VBox tipoSelectorBox = new VBox(tipoLabel, tipoSelector);
        tipoSelectorBox.setPadding(new Insets(6));
        getSelector().setPrefWidth(500);
        selectorBox.setPadding(new Insets(6));
        // Content order, top to bottom: company, service type, concept, folio, amount.
        setCustomContent(new VBox(selectorBox, tipoSelectorBox, emailField, nombreField, pagoField));
    }
    private String tipo = null;
    /**
     * Becomes true once a valid submission starts inserting. No shown code sets it back to false,
     * so this dialog instance accepts at most one save.
     */
    private BooleanProperty savingProperty = new SimpleBooleanProperty();
    @Override
    public void onPositiveButton()
    {
        // A repeated submission, for example a double click or Enter after clicking, is ignored
        // here instead of inserting a second invoice.
        if(savingProperty.get())
        {
            System.err.println("Already saving!!!");
            return;
        }
        // The toast appears before validation, so it also shows when the else-if branches below
        // reject the input.
        new MaterialToast("Procesando datos...").unhide();
        // All four fields must be filled. Otherwise the else-if chain reports only the first gap,
        // checked in this order: company, folio, concept, amount.
        if(!nombreField.getTrimmedText().isEmpty() && !emailField.getTrimmedText().isEmpty() && getSelector().getSelectionModel().getSelectedItem() != null && pagoField.getValue() != 0)
        {
            // The flag is set before building and inserting the invoice, so any call arriving
            // after this point returns at the guard above.
            savingProperty.set(true);
            String folio = nombreField.getTrimmedText();
            String tipo = tipoSelector.getSelectionModel().getSelectedItem();
            String concepto = emailField.getTrimmedText();
            Factura factura = new Factura();
            factura.setFolio(folio);
            factura.setConcepto(concepto);
            factura.setTipoServicio(tipo);
            // The amount is stored as read from the field, without rounding.
            factura.setPago(pagoField.getValue());
            factura.setServidor(getSelector().getSelectionModel().getSelectedItem());
            // The insert uses no callback. The dialog closes immediately afterwards, without
            // waiting for the write to finish.
            factura.insertToFirebase();
            dismiss();
        }else if(getSelector().getSelectionModel().getSelectedItem() == null)
            new MaterialToast("Seleccione una empresa de servicios").unhide();
        else if(nombreField.getTrimmedText().isEmpty())
        {
            // Focus moves to the first missing field and its error text is shown.
            nombreField.requestFocus();
            nombreField.showError();
        }else if(emailField.getTrimmedText().isEmpty())
        {
            emailField.requestFocus();
            emailField.showError();
        }else if(pagoField.getValue() == 0)
        {
            pagoField.requestFocus();
            pagoField.showError();
        }
    }

    @Override
    public void onDialogShown()
    {
    }

    @Override
    public void onDialogHidden()
    {
    }

    @Override
    public void onDialogKeyReleased(KeyEvent ke){}

    @Override
    public void onDialogKeyPressed(KeyEvent ke){}
}
