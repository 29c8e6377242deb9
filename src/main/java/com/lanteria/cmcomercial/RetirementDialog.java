/*
 * Withdraws cash from a bank: the dialog collects an amount and a concept, and the positive button
 * runs a Firebase transaction on the bank's capital node. The transaction subtracts the amount
 * only when a capital value exists and would not drop below zero, and keeps the value it read in
 * balance. When it commits, a SALIDA Movimiento of origin RETIRO with the old and new balances is
 * inserted; otherwise a toast reports the error. The dialog dismisses itself as soon as the
 * transaction starts.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class RetirementDialog extends MaterialConfirmDialog {
    private MoneyTextField retiro;
    private MaterialTextField concepto;
    private Banco banco;

    private DoubleProperty balance;

    public RetirementDialog(Banco banco){
        super("Retiro de efectivo", "Escribe la cantidad a retirar del banco "+ banco.getNombre() + " y el concepto del retiro:", "Retirar", "Cancelar");
        this.banco = banco;
        balance = new SimpleDoubleProperty();
        // Capital as of when the dialog is built. The transaction replaces it with the value it
        // read, and the Movimiento balances come from that value.
        balance.set(banco.getCapital());
        retiro = new MoneyTextField("Cantidad");
        concepto = new MaterialTextField("Concepto");
        concepto.allowEverything();
        concepto.setLimite(200);

        retiro.setFocusFormat(Focus.moneda);
        retiro.setAlignment(Pos.CENTER_LEFT);
        VBox box = new VBox(retiro, concepto);
        retiro.setPrefWidth(700);
        concepto.setPrefWidth(700);
        setDialogWidth(500);
        setCustomContent(box);

    }

    @Override
    public void onDialogShown() {

    }

    /**
     * Once set it is never cleared here, so later presses on the same dialog instance return at
     * the check below without starting a second transaction.
     */
    private boolean saving = false;
    @Override
    public void onPositiveButton() {
        // Read once for validation and for the Movimiento; the transaction reads the field again
        // on each attempt.
        double retiroValue = retiro.getValue();

        if (retiroValue == 0){
            new MaterialToast("No puedes retirar $ 0.00").unhide();
            return;
        }

        if (concepto.getText().trim().equals("")){
            new MaterialToast("Debes escribir un concepto").unhide();
            return;
        }

        if (saving) return;

        saving = true;

        // Points at the bank's capital node, keyed by the bank's key.
        final DatabaseReference capitalRef = Firebase.getReference("bancos/"+ banco.getKey() +"/capital");

        capitalRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The handler may run more than once as the database retries, and a null read,
                // meaning no value is available, aborts.
                final Double currentValue = mutableData.getValue(Double.class);

                if (currentValue == null)
                    return Transaction.abort();

                // A withdrawal that would go negative aborts, e.g. capital 100 with 150 requested;
                // requesting exactly 100 is allowed and leaves 0.
                if (currentValue - retiro.getValue() < 0)
                    return Transaction.abort();
                else {
                    // The value actually read replaces the constructor's snapshot, so the
                    // Movimiento reflects what the transaction saw.
                    balance.set(currentValue);
                    mutableData.setValue(currentValue - retiro.getValue());
                }


                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Failure runs through runLater so the toast is shown on the JavaFX thread.
                if (!committed || databaseError != null)
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.").unhide();
                        }
                    });

                // Balances come from the read value, e.g. capital 500 and a 120 withdrawal record
                // 500 before and 380 after.
                if (committed) {
                    Movimiento movi = new Movimiento();
                    movi.setBalanceAnterior(balance.get());
                    movi.setBalanceNuevo(balance.get() - retiroValue);
                    movi.setTipo(Movimiento.SALIDA);
                    movi.setTipoOrigen(Movimiento.RETIRO);
                    movi.setObservaciones(concepto.getTrimmedText());
                    movi.setBanco(banco);

                    movi.insertToFirebase();
                }
            }
        });

        // Dismissed immediately, so the outcome only surfaces through the toast or the new
        // Movimiento.
        dismiss();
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
