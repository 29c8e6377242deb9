/*
 * Shows a confirm dialog with an amount field and a concept field for adding cash to one bank's
 * capital. On the positive button it checks both fields, then runs a Firebase transaction that
 * adds the amount to the bank's capital node. When the transaction commits, it records an incoming
 * movement whose previous and new balances come from the committed value. The saving flag stops a
 * second press from starting another transaction.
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
import javafx.geometry.Pos;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class DepositDialog extends MaterialConfirmDialog{
    
    private MoneyTextField deposito;
    private MaterialTextField concepto;
    /**
     * Bank whose name appears in the prompt and whose key selects the capital node; it is also
     * attached to the recorded movement.
     */
    private Banco banco;
    
    public DepositDialog(Banco banco) {
        super("Depósito de efectivo", "Escribe la cantidad a depositar al banco "+banco.getNombre()+" y el concepto del depósito:", "Depositar", "Cancelar");
        this.banco = banco;
        
        deposito = new MoneyTextField("Cantidad");
        concepto = new MaterialTextField("Concepto");
        concepto.allowEverything();
        concepto.setLimite(200);
        
        deposito.setFocusFormat(Focus.moneda);
        deposito.setAlignment(Pos.CENTER_LEFT);
        
        VBox box = new VBox(deposito,concepto);
        deposito.setPrefWidth(700);
        concepto.setPrefWidth(700);
        
        setDialogWidth(500);
        setCustomContent(box);
    }

    @Override
    public void onDialogShown() {
    }

    private boolean saving = false;
    @Override
    public void onPositiveButton() {
        // Read once, so the completion handler subtracts the same amount that passed validation
        // here.
        final double depositoValue = deposito.getValue();
        
        // Only an exact zero is checked. The dialog stays open so the user can correct the amount.
        if(depositoValue==0){
            new MaterialToast("No puedes depositar $ 0.00").unhide();
            return;
        }
        
        // A concept made only of whitespace counts as empty.
        if(concepto.getText().trim().equals("")){
            new MaterialToast("Debes escribir un concepto").unhide();
            return;
        }
        
        // Guards against repeated presses: once set, later presses return here without starting
        // another transaction.
        if(saving)return;
        saving = true;
        
        // The transaction covers only the bank's capital node, so Firebase can retry doTransaction
        // when another client writes that node first.
        DatabaseReference capitalRef = Firebase.getReference("bancos/"+banco.getKey()+"/capital");
        capitalRef.runTransaction(new Transaction.Handler() {
        @Override
        public Transaction.Result doTransaction(MutableData mutableData) {
            // A missing node reads as null, and the deposit becomes the initial capital; for
            // example, null with a deposit of 250.50 stores 250.50.
            Double capital = mutableData.getValue(Double.class);
            if (capital == null) {
                mutableData.setValue(deposito.getValue());
                return Transaction.success(mutableData);
            }

            // Otherwise the amount is added to the current value. Firebase may call this method
            // again with fresher data if another write lands first.
            mutableData.setValue(capital + deposito.getValue());
            return Transaction.success(mutableData);
        }
        @Override
        public void onComplete(DatabaseError de, boolean committed, DataSnapshot ds) {
            // An uncommitted result or an error shows a toast. The toast is UI work, so it is
            // posted to the JavaFX thread with runLater.
            if(!committed || de!=null){
                Platform.runLater(new Runnable() {
                public void run() {
                    new MaterialToast("Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.").unhide();
                }
                });
            }
            if(committed){
                Movimiento movi = new Movimiento();
                // ds holds the capital as written, so subtracting the captured amount recovers the
                // balance before this deposit.
                double committedCapital = ds.getValue(Double.class);
                movi.setBalanceAnterior(committedCapital-depositoValue);
                // Example: committed 1750.50 and deposit 250.50 give a previous balance of 1500.00.
                movi.setBalanceNuevo(committedCapital);
                // Tagged with the ENTRADA type and INYECCION origin, with the trimmed concept as
                // observations.
                movi.setTipo(Movimiento.ENTRADA);
                movi.setTipoOrigen(Movimiento.INYECCION);
                movi.setObservaciones(concepto.getTrimmedText());
                movi.setBanco(banco);
                movi.insertToFirebase();
            }
        }
        });
        
        
        // Dismissed as soon as the transaction starts, without waiting for onComplete; the result
        // arrives later through the handler.
        dismiss();
    }

    @Override
    public void onDialogHidden() {
    }

    @Override
    public void onDialogKeyReleased(KeyEvent t) {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent t) {
    }
    
}
