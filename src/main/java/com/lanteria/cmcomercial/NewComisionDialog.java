/*
 * Records a commission payment taken out of a bank account. The constructor builds the form, and
 * getSelector creates the account list once and fills it from the "bancos" node. On confirmation,
 * onPositiveButton checks the detail, account and amount, and refuses amounts above the account's
 * capital. It then saves a settled Comision holding one Abono. After the insert reports its key,
 * it records an outgoing Movimiento through Banco.updateCapital. queryFacturaId looks up a folio
 * in "facturas" and answers through a QueryCallback whether the match belongs to a given Servidor.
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
import com.lanteria.material.utils.FirebaseAutoincrementCallback;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;
import org.velvezo.MathUtils;

public class NewComisionDialog extends MaterialConfirmDialog
{
    private MaterialTextField nombreField;
    /**
     * Free-text detail of the payment; onPositiveButton stores its trimmed text as the
     * commission's detalles and refuses to save while it is blank.
     */
    private MaterialTextField emailField;
    /**
     * Amount of the payment; a value of exactly 0 is treated as missing by onPositiveButton.
     */
    private MoneyTextField pagoField;
    /**
     * Account list, built on the first getSelector call; always read through getSelector so that
     * it exists.
     */
    private MaterialSelector<Banco> selector;
    private MaterialSelector<String> tipoSelector;

    /**
     * Runs a single-read query on "facturas" filtered by folio, then reports each returned Factura
     * against the given Servidor by comparing ids.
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
            // An empty or missing result produces exactly one onNotFound call.
            if(ds.getValue() != null && ds.getChildrenCount() > 0)
            {
                Iterable<DataSnapshot> users = ds.getChildren();
                // The callback fires once per child. For example, two facturas with the same
                // folio, one for s and one for another server, yield one onMatched and one
                // onNotFound call.
                users.forEach(new Consumer()
                {
                        public void accept(Object d)
                        {
                            DataSnapshot ds = (DataSnapshot) d;
                            Factura factura = ds.getValue(Factura.class);
                            factura.setKey(ds.getKey());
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
            // A failed or cancelled read only shows this toast; neither callback method is called.
            new MaterialToast("Error en la conexión al servidor para la verificación de datos").unhide();
        }
    }
    );
    }
    public NewComisionDialog()
    {
        // Title, message, positive and negative button texts for the confirm dialog.
        super("Pagar comisión", "Ingresa los campos para pagar la comisión: ", "Pagar", "Cancelar");
        nombreField = new MaterialTextField("Folio");
        nombreField.allowEverything();
        nombreField.setLimite(200);
        emailField = new MaterialTextField("Detalle");
        emailField.allowEverything();
        emailField.setLimite(150);
        pagoField = new MoneyTextField("Cantidad");
        pagoField.setFocusFormat(Focus.moneda);
        // The field starts at a formatted zero, which onPositiveButton rejects until the user
        // enters an amount.
        pagoField.setText(Focus.moneda.format(0));
        pagoField.setErrorText("Pago obligatorio");
        // The amount field's action runs the same submission path as the positive button.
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

        MaterialLabel label = new MaterialLabel("Cuenta");
        // The first getSelector call creates the account list and starts its database query; the
        // later calls return that same instance.
        getSelector().setLabel(label);
        VBox selectorBox = new VBox(label, getSelector());
        MaterialLabel tipoLabel = new MaterialLabel("Tipo de comisión");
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
        tipoList.add("SPEI");
        tipoSelector.addItems(tipoList);
        // Preselecting the only entry means a type is always selected when the form is submitted.
        tipoSelector.getSelectionModel().select(0);
        VBox tipoSelectorBox = new VBox(tipoLabel, tipoSelector);
        tipoSelectorBox.setPadding(new Insets(6));
        getSelector().setPrefWidth(500);
        selectorBox.setPadding(new Insets(6));
        // Content order, top to bottom: type, detail, account, amount.
        setCustomContent(new VBox(tipoSelectorBox, emailField, selectorBox, pagoField));
    }

    /**
     * Creates the selector lazily so that the constructor and onPositiveButton all share one list
     * and one "bancos" query. Without the null check, each call would start another query and
     * append duplicate accounts.
     */
    private MaterialSelector<Banco> getSelector()
    {
        if(selector == null){
            selector = new MaterialSelector<Banco>(){
            @Override
            public String getDataString(Banco valor)
            {
                return valor.getNombre();
            }
        };
        // No query filters are supplied, so the query covers the "bancos" reference itself. Only
        // inserted items are handled, so accounts removed on the server stay in the list.
        FirebaseQuery<Banco> query = new FirebaseQuery<Banco>(Banco.class){

            @Override
            public void onItemsInserted(ArrayList<Banco> list)
            {
                // New accounts are appended to the list shown to the user.
                selector.addItems(list);
            }

            @Override
            public DatabaseReference getFirebaseReference()
            {
                return Firebase.getReference("bancos");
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
    private String tipo = null;

    @Override
    public void onPositiveButton()
    {
        // All three conditions must hold to save. Otherwise the else-if chain reports only the
        // first failure, checked in this order: account, then detail, then amount. For example,
        // with no account and a blank detail, only the account toast appears.
        if(!emailField.getTrimmedText().isEmpty() && getSelector().getSelectionModel().getSelectedItem() != null && pagoField.getValue() != 0)
        {
            double pago = pagoField.getValue();
            Banco bank = getSelector().getSelectionModel().getSelectedItem();
            // The amount may equal the capital but not exceed it. With a capital of 1,000.00, an
            // amount of 1,000.00 is accepted, while 1,000.01 shows the insufficient-funds toast
            // and keeps the dialog open.
            if(pago <= bank.getCapital())
            {
                String tipo = tipoSelector.getSelectionModel().getSelectedItem();
                String concepto = emailField.getTrimmedText();
                Comision com1 = new Comision();
                com1.setSalidaId(bank.getKey());
                com1.setTipo(tipo);
                com1.setDetalles(concepto);
                com1.setSalidaName(bank.getNombre());
                // The commission and its Abono both store the amount after MathUtils.round with 2
                // digits.
                com1.setCantidad(MathUtils.round(pagoField.getValue(), 2));
                Abono ab = new Abono();
                ab.setBanco(bank);
                ab.setCantidadAbonada(MathUtils.round(pagoField.getValue(), 2));
                // The Abono records the current user's spawn value as the payer.
                ab.setUser(FirebaseGlobal.getCurrentUser().getSpawn());
                com1.addAbono(ab);
                // The commission is saved as already paid, with its single Abono covering the full
                // amount.
                com1.setLiquidada(true);
                // The Movimiento is created inside the insert callback because its idOrigen needs
                // the key that the save assigns; the capital is lowered there too, once the
                // commission is saved, and the balances are those that change finds.
                com1.saveToFirebase(new FirebaseAutoincrementCallback(){
                        @Override
                        public void onInsertedToFirebase(String key, Object object)
                        {
                            Movimiento salida = new Movimiento();
                            salida.setBanco(bank);
                            salida.setTipoOrigen(Movimiento.PAGO_COMISION);
                            salida.setTipo(Movimiento.SALIDA);
                            // The movement's origin is the commission key passed to the insert
                            // callback.
                            salida.setIdOrigen(key);
                            // Banco.updateCapital receives the account, the movement and the
                            // amount read before the save.
                            Banco.updateCapital(bank, salida, pago);
                        }
                    });
                // The dialog closes right after the save starts, without waiting for the insert
                // callback.
                dismiss();
            }else
                new MaterialToast("No hay fondos suficientes en la cuenta de " + bank.getNombre()).unhide();
        }else if(getSelector().getSelectionModel().getSelectedItem() == null)
            new MaterialToast("Seleccione una cuenta de capital").unhide();
        else if(emailField.getTrimmedText().isEmpty())
        {
            emailField.requestFocus();
            emailField.showError();
        }else if(pagoField.getValue() == 0)
        {
            pagoField.requestFocus();
            pagoField.showError();
        }
    }

    /**
     * The dialog lifecycle and key hooks have no behaviour here.
     */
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
