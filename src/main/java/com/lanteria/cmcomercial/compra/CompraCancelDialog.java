package com.lanteria.cmcomercial.compra;

import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.venta.VentaCancelDialog;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialToast;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Confirmation dialog of Compra.cancelTheCompra. It takes the received stock out of the chosen
 * warehouse and, when "Recuperar abonos" is chosen, puts the amount paid back into the chosen
 * account; then it moves the purchase to "purchases-cancelled". The saving flag, confirm box,
 * progress pane and warehouse property are shared with the purchase's dialog content.
 */
class CompraCancelDialog extends MaterialConfirmDialog {

    final Compra compra;
    final BooleanProperty saving;
    final VBox confirmBox;
    final StackPane progressPane;
    final ObjectProperty<Bodega> bodProperty;

    CompraCancelDialog(Compra compra, String title, String text, String btPos, String btNeg, BooleanProperty saving, VBox confirmBox, StackPane progressPane, ObjectProperty<Bodega> bodProperty) {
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
        if (saving.get()) {
            return;
        }
        Bodega bodega = bodProperty.get();
        // Checked before anything changes, so a missing warehouse leaves the purchase untouched.
        if (bodega == null) {
            new MaterialToast("Selecciona el almacén del que saldrá la mercancía").unhide();
            return;
        }
        // The radio buttons exist only when something was paid.
        final boolean refund = compra.getTotalAbonado() > 0 && compra.buttonPay.isSelected();
        // This sets the saving flag before doCancel starts, so a second press already returns
        // early.
        showProgress(true);
        IntegerProperty cancelled = compra.doCancel(bodega);
        // 1 is done and -1 failed (doCancel tells the user why); with received stock the result
        // arrives later.
        VentaCancelDialog.whenDone(cancelled, result -> finish(result, refund));
    }

    /**
     * With the stock taken out, updates the articles, recovers the payments if asked and commits
     * the cancel. When the stock could not be taken out the purchase stays as it was.
     */
    private void finish(int result, boolean refund) {
        // Results other than 1 and -1 do nothing here. commitCancel runs last, only after the
        // stock has been taken out.
        if (result == 1) {
            compra.updateEnCompraData();
            if (refund) {
                compra.updateBankData();
            }
            compra.commitCancel();
            dismiss();
        } else if (result == -1) {
            // The choices come back and saving is cleared, which resets the shared pane for the
            // next time it is shown.
            showProgress(false);
            dismiss();
        }
    }

    /**
     * Swaps the dialog's choices for the progress pane (which is one of confirmBox's children),
     * or back.
     */
    private void showProgress(boolean show) {
        for (Node child : confirmBox.getChildren()) {
            // When show is true only the progress pane is visible; when false every child except
            // it is.
            boolean visible = (child == progressPane) == show;
            child.setVisible(visible);
            // Unmanaged as well as hidden, so hidden children take no room in the layout.
            child.setManaged(visible);
        }
        saving.set(show);
    }
}
