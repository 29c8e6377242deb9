package com.lanteria.cmcomercial.compra;

import com.lanteria.cmcomercial.Bodega;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialToast;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Confirmation dialog that cancels a Compra. The saving flag, confirm box and progress pane are
 * shared with the caller, so changes made here show in the caller's view.
 */
class CompraConfirmDialog extends MaterialConfirmDialog {
    
    final Compra compra;
    final BooleanProperty saving;
    final VBox confirmBox;
    final StackPane progressPane;
    final ObjectProperty bodProperty;
    
    CompraConfirmDialog(Compra compra, String title, String text, String btPos, String btNeg,BooleanProperty saving, VBox confirmBox, StackPane progressPane, ObjectProperty bodProperty) {
        super(title, text, btPos, btNeg);
        this.compra = compra;
        this.saving = saving;
        this.confirmBox = confirmBox;
        this.progressPane = progressPane;
        this.bodProperty = bodProperty;
    }

    @Override
    public void onDialogShown() {
    }

    @Override
    public void onDialogHidden() {
    }

    @Override
    public void onDialogKeyReleased(KeyEvent ke) {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent ke) {
    }

    @Override
    public void onPositiveButton() {
        // The saving flag stops a second press from starting another cancel while one is running.
        if (saving.get()){
            System.err.println("Already saving!");
            return;
        }
        if (bodProperty.get() == null){
            System.out.println("BodProperty is null");
            new MaterialToast("No has seleccionado ninguna bodega").unhide();
            return;
        }
        // setManaged(false) also removes the hidden box from layout, so the progress pane takes
        // its space.
        confirmBox.setVisible(false);
        confirmBox.setManaged(false);
        progressPane.setVisible(true);
        progressPane.setManaged(true);
        saving.set(true);
        // With nothing paid, no bank data is touched. When something is paid, bank data is updated
        // only if buttonPay is selected.
        if (compra.getTotalAbonado() == 0){
            IntegerProperty cancelled = compra.doCancel((Bodega) bodProperty.get());
            // A status of 1 finishes at once. Any other value hands off to a listener that waits
            // for 1 (finish) or -1 (restore).
            if (cancelled.get() == 1){
                compra.updateEnCompraData();
                compra.commitCancel();
                dismiss();
            } else {
                cancelled.addListener(new CompraConfirmDialogListener1(this));
            }
        } else {
            if (compra.buttonPay.isSelected()){
                IntegerProperty cancelled = compra.doCancel((Bodega) bodProperty.get());
                if (cancelled.get() == 1){
                    compra.updateEnCompraData();
                    compra.updateBankData();
                    compra.commitCancel();
                    dismiss();
                } else {
                    cancelled.addListener(new CompraConfirmDialogListener2(this));
                }
            } else {
                IntegerProperty cancelled = compra.doCancel((Bodega) bodProperty.get());
                if (cancelled.get() == 1){
                    compra.updateEnCompraData();
                    compra.commitCancel();
                    dismiss();
                } else {
                    cancelled.addListener(new CompraConfirmDialogListener3(this));
                }
            }
        }
    }
    
}
