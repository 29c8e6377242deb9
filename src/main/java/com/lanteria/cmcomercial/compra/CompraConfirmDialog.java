/*
 * Cancels a purchase after the user confirms in a dialog. The positive button checks a shared
 * saving flag and the selected warehouse, swaps the confirmation box for a progress pane, and
 * calls doCancel. doCancel returns an IntegerProperty. If it already holds 1, the data update and
 * commitCancel run at once; otherwise a listener waits for it to become 1 (success) or -1
 * (failure). The path depends on whether anything was paid and on buttonPay, and only the refund
 * path also calls updateBankData.
 */
package com.lanteria.cmcomercial.compra;

import com.lanteria.cmcomercial.Bodega;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialToast;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

class CompraConfirmDialog extends MaterialConfirmDialog {
    
    /**
     * Purchase being cancelled; the nested listeners reach its update and commit methods through
     * this field.
     */
    final Compra compra;
    /**
     * Flag shared with the caller that blocks a second cancel while one is running; it is set true
     * before doCancel and cleared by the listeners on -1.
     */
    final BooleanProperty saving;
    final VBox confirmBox;
    final StackPane progressPane;
    /**
     * Holds the chosen Bodega as a raw type, cast to Bodega when passed to doCancel.
     */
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
        // Repeated clicks during a running cancel return here without touching the UI or calling
        // doCancel again.
        if (saving.get()){
            System.err.println("Already saving!");
            return;
        }
        // With no warehouse chosen only a toast is shown, so the confirm box stays visible and
        // saving stays false.
        if (bodProperty.get() == null){
            System.out.println("BodProperty is null");
            new MaterialToast("No has seleccionado ninguna bodega").unhide();
            return;
        }
        // Both visibility and managed are switched so the hidden node also gives up its layout
        // space.
        confirmBox.setVisible(false);
        confirmBox.setManaged(false);
        progressPane.setVisible(true);
        progressPane.setManaged(true);
        saving.set(true);
        // Nothing paid means nothing to refund, so bank data is left alone; for example,
        // getTotalAbonado of 0 runs doCancel, then updateEnCompraData and commitCancel.
        if (compra.getTotalAbonado() == 0){
            IntegerProperty cancelled = compra.doCancel((Bodega) bodProperty.get());
            // A value of 1 means the cancel finished before returning; any other value leaves the
            // work to a listener that fires when the property changes.
            if (cancelled.get() == 1){
                compra.updateEnCompraData();
                compra.commitCancel();
                dismiss();
            } else {
                cancelled.addListener(new UnpaidCancelListener(this));
            }
        } else {
            // Something was paid and the pay button is selected, so this path also calls
            // updateBankData before committing.
            if (compra.buttonPay.isSelected()){
                IntegerProperty cancelled = compra.doCancel((Bodega) bodProperty.get());
                if (cancelled.get() == 1){
                    compra.updateEnCompraData();
                    compra.updateBankData();
                    compra.commitCancel();
                    dismiss();
                } else {
                    cancelled.addListener(new RefundCancelListener(this));
                }
            } else {
                // Something was paid but the pay button is not selected, so the cancel proceeds
                // without updating bank data.
                IntegerProperty cancelled = compra.doCancel((Bodega) bodProperty.get());
                if (cancelled.get() == 1){
                    compra.updateEnCompraData();
                    compra.commitCancel();
                    dismiss();
                } else {
                    cancelled.addListener(new NoRefundCancelListener(this));
                }
            }
        }
    }

    /**
     * Finishes an unpaid cancel that completes later; only the values 1 and -1 are acted on, and
     * other values are ignored.
     */
    static class UnpaidCancelListener implements ChangeListener<Number> {

        final CompraConfirmDialog dialog;

        UnpaidCancelListener(CompraConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
            if (t1.intValue() == 1){
                dialog.compra.updateEnCompraData();
                dialog.compra.commitCancel();
                dialog.dismiss();
            } else if (t1.intValue() == -1){
                dialog.progressPane.setVisible(false);
                dialog.progressPane.setManaged(false);
                dialog.confirmBox.setVisible(true);
                dialog.saving.set(false);
                dialog.confirmBox.setManaged(true);
                dialog.dismiss();
            }
        }

    }

    /**
     * Same as the unpaid listener, except that success also calls updateBankData before
     * commitCancel.
     */
    static class RefundCancelListener implements ChangeListener<Number> {

        final CompraConfirmDialog dialog;

        RefundCancelListener(CompraConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
            if (t1.intValue() == 1){
                dialog.compra.updateEnCompraData();
                dialog.compra.updateBankData();
                dialog.compra.commitCancel();
                dialog.dismiss();
            } else if (t1.intValue() == -1){
                dialog.progressPane.setVisible(false);
                dialog.progressPane.setManaged(false);
                dialog.confirmBox.setVisible(true);
                dialog.saving.set(false);
                dialog.confirmBox.setManaged(true);
                dialog.dismiss();
            }
        }

    }

    /**
     * Same handling as the unpaid listener, used when paid amounts are cancelled without a refund.
     */
    static class NoRefundCancelListener implements ChangeListener<Number> {

        final CompraConfirmDialog dialog;

        NoRefundCancelListener(CompraConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
            if (t1.intValue() == 1){
                dialog.compra.updateEnCompraData();
                dialog.compra.commitCancel();
                dialog.dismiss();
            } else if (t1.intValue() == -1){
                dialog.progressPane.setVisible(false);
                dialog.progressPane.setManaged(false);
                dialog.confirmBox.setVisible(true);
                dialog.saving.set(false);
                dialog.confirmBox.setManaged(true);
                dialog.dismiss();
            }
        }

    }
}
