package com.lanteria.cmcomercial.compra;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Completes the paid path with buttonPay selected. Bank data is updated between the purchase data
 * update and the commit, as in the synchronous branch.
 */
class CompraConfirmDialogListener2 implements ChangeListener<Number> {

    final CompraConfirmDialog dialog;
    
    CompraConfirmDialogListener2(CompraConfirmDialog dialog) {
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
