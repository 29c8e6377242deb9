package com.lanteria.cmcomercial.compra;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Completes the unpaid cancel path once the doCancel status changes. Values other than 1 and -1
 * are ignored.
 */
class CompraConfirmDialogListener1 implements ChangeListener<Number> {

    final CompraConfirmDialog dialog;
    
    CompraConfirmDialogListener1(CompraConfirmDialog dialog) {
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
