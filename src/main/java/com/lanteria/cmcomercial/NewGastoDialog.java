/*
 * Records a petty-cash expense (Gasto) paid from a bank account. The constructor builds the form,
 * and getSelector creates the account list once and fills it from the "bancos" node. On
 * confirmation, onPositiveButton checks the concept, account and amount, and refuses amounts above
 * the account's capital. It then saves the Gasto. After the save reports success, it links an
 * outgoing Movimiento to it and lowers the capital through Banco.updateCapital. queryFacturaId
 * looks up a folio in "facturas" and answers through a QueryCallback whether the match belongs to
 * a given Servidor.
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

public class NewGastoDialog extends MaterialConfirmDialog
{
  private MaterialTextField nombreField;
  /**
   * Concept text of the expense; onPositiveButton requires it to be non-blank and stores it
   * trimmed.
   */
  private MaterialTextField emailField;
  /**
   * Expense amount; a value of exactly 0 counts as missing.
   */
  private MoneyTextField pagoField;
  /**
   * Account list, created on the first getSelector call and always read through that method.
   */
  private MaterialSelector<Banco> selector;
  private MaterialSelector<String> tipoSelector;
  
    /**
     * Single-read lookup of "facturas" filtered by folio, reporting each returned invoice as
     * matched or not against the server id of s.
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
                    // A missing or empty result produces one onNotFound call.
                    if(ds.getValue() != null && ds.getChildrenCount() > 0)
                    {
                        Iterable<DataSnapshot> users = ds.getChildren();
                        // The callback is called once per returned invoice. For example, three
                        // invoices with this folio, one of them for s, give one onMatched and two
                        // onNotFound calls.
                        users.forEach(new Consumer() {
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
                    // A failed or cancelled read only shows the toast, and the callback receives
                    // no answer.
                    new MaterialToast("Error en la conexión al servidor para la verificación de datos").unhide();
                }
            }
            );
    }
    public NewGastoDialog()
    {
        super("Nuevo gasto de caja chica", "Ingresa los campos necesarios para registrar el gasto:", "Registrar", "Cancelar");
        nombreField = new MaterialTextField("Folio");
        nombreField.allowEverything();
        nombreField.setLimite(200);
        emailField = new MaterialTextField("Concepto");
        emailField.allowEverything();
        emailField.setLimite(150);
        pagoField = new MoneyTextField("Cantidad");
        pagoField.setFocusFormat(Focus.moneda);
        // The field starts at a formatted zero, which validation rejects until an amount is
        // entered.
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
        // The first getSelector call builds the account list and starts its "bancos" query; later
        // calls reuse it.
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
        tipoList.add("Gastos de ventas");
        tipoList.add("Otros");
        tipoSelector.addItems(tipoList);
        // The first entry is preselected, so the expense always carries a service type.
        tipoSelector.getSelectionModel().select(0);
        VBox tipoSelectorBox = new VBox(tipoLabel, tipoSelector);
        tipoSelectorBox.setPadding(new Insets(6));
        getSelector().setPrefWidth(500);
        selectorBox.setPadding(new Insets(6));
        // Content order, top to bottom: service type, concept, account, amount.
        setCustomContent(new VBox(tipoSelectorBox, emailField, selectorBox, pagoField));
    }

    /**
     * Lazily builds the selector and its query. The null check keeps the constructor's and
     * onPositiveButton's calls from starting extra queries that would append duplicate accounts.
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
            // No query filters are supplied, so the query covers "bancos" itself. Only insertions
            // are handled, so removed accounts stay listed.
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
        // first failure, checked in this order: account, concept, amount.
        if(!emailField.getTrimmedText().isEmpty() && getSelector().getSelectionModel().getSelectedItem() != null && pagoField.getValue() != 0)
        {
            double pago = pagoField.getValue();
            Banco bank = getSelector().getSelectionModel().getSelectedItem();
            // The amount may equal the capital but not exceed it. With a capital of 500.00, 500.00
            // passes, while 500.01 shows the insufficient-funds toast and leaves the dialog open.
            if(pago <= bank.getCapital())
            {
                String tipo = tipoSelector.getSelectionModel().getSelectedItem();
                String concepto = emailField.getTrimmedText();
                // The Gasto holds its own copy of the type, concept, amount and account; it is not
                // an invoice despite the variable name.
                Gasto factura = new Gasto();
                factura.setConcepto(concepto);
                factura.setTipoServicio(tipo);
                // The amount is stored unrounded, exactly as read from the field.
                factura.setPago(pagoField.getValue());
                factura.setBanco(getSelector().getSelectionModel().getSelectedItem());
                // The balances are those the capital transaction finds on the server. With a
                // capital of 1,000.00 and an amount of 250.00, the movement records 1,000.00 as
                // the previous balance and 750.00 as the new one.
                Movimiento salida = new Movimiento();
                // The movement is prepared before the save, with the account, PAGO_GASTO as origin
                // type and SALIDA as direction; only its origin id is filled in later.
                salida.setBanco(bank);
                salida.setTipoOrigen(Movimiento.PAGO_GASTO);
                salida.setTipo(Movimiento.SALIDA);
                // The save reports completion through FirebaseAutoincrementCallback; the key
                // argument it passes is not used here.
                factura.saveToFirebase(new FirebaseAutoincrementCallback() {
                        @Override
                        public void onInsertedToFirebase(String key, Object object)
                        {
                            // The movement is linked through the Gasto's own key, read when the
                            // insert callback runs, so the capital is lowered and the movement
                            // inserted only after the Gasto save reports success.
                            salida.setIdOrigen(factura.getKey());
                            Banco.updateCapital(bank, salida, pago);
                        }
                    });
                // The dialog closes as soon as the save starts, before the capital update in the
                // callback has run.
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
