/*
 * Confirms cancelling a sale. Once the user accepts, it checks the bank and warehouse choices and
 * then asks the sale to cancel itself. onPositiveButton first checks the shared saving flag. When
 * money was paid toward the sale, it requires a selected bank whose capital covers the paid total,
 * and it always requires a warehouse in the object property passed in. It then hides the
 * confirmation box, shows the progress pane, sets saving and calls venta.doCancel, whose
 * IntegerProperty result drives the outcome: 1 commits and dismisses, -1 restores the confirmation
 * view and clears saving.
 */
package com.lanteria.cmcomercial.venta;

import com.lanteria.cmcomercial.Banco;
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

class CancelConfirmDialog extends MaterialConfirmDialog {

    /**
     * Shared with the caller and true while a cancellation is in flight, so a second press of the
     * positive button only logs and changes nothing.
     */
    final BooleanProperty saving;
    final VBox confirmBox;
    final StackPane progressPane;
    /**
     * Raw-typed holder for the chosen warehouse, cast to Bodega when passed to doCancel, so it
     * must hold a Bodega or null.
     */
    final ObjectProperty bodProperty;
    final Venta venta;

    /**
     * Keeps the caller's own flag, panes and warehouse property rather than creating new ones, so
     * the visibility and saving changes made here show in the caller's UI.
     */
    CancelConfirmDialog(Venta venta, String title, String message, String positiveText, String negativeText, BooleanProperty property, VBox box, StackPane pane, ObjectProperty property1) {
        super(title, message, positiveText, negativeText);
        this.venta = venta;
        saving = property;
        confirmBox = box;
        progressPane = pane;
        bodProperty = property1;
    }

    @Override
    public void onPositiveButton() {
        if (saving.get()) {
            System.err.println("Already saving!");
        } else {
            // A bank is required only when something was paid; for example with 500 paid and a
            // selected bank holding 300 capital, the capital toast appears and nothing is
            // cancelled.
            if (venta.getTotalAbonado() > 0) {
                Banco banco = venta.bancoSelector.getSelectionModel().getSelectedItem();
                if (banco == null) {
                    new MaterialToast("No has seleccionado ningún banco").unhide();
                    return;
                } else {
                    if (banco.getCapital() < venta.getTotalAbonado()) {
                        new MaterialToast("El banco seleccionado no cuenta con capital suficiente para devolver el abono", 9000).unhide();
                        return;
                    }
                }
            }
            // Checked after the bank, so a missing bank is reported first; every failed check
            // returns before saving is set, leaving the dialog open for another try.
            if (bodProperty.get() == null) {
                System.out.println("BodProperty is null");
                new MaterialToast("No has seleccionado ninguna bodega").unhide();
                return;
            } else {
                // The confirm box is swapped for the progress pane once the checks above pass.
                confirmBox.setVisible(false);
                confirmBox.setManaged(false);
                progressPane.setVisible(true);
                progressPane.setManaged(true);
                saving.set(true);
                // With nothing paid there is no refund, so only the sale data is refreshed, not
                // the bank data.
                if (venta.getTotalAbonado() == 0) {
                    IntegerProperty cancelled = venta.doCancel((Bodega) bodProperty.get());
                    // doCancel may finish at once, in which case the property already reads 1 and
                    // no listener is attached; otherwise the listener waits for 1 (done) or -1
                    // (failed) and ignores other values.
                    if (cancelled.get() == 1) {
                        venta.updateEnVentaData();
                        venta.commitCancel();
                        dismiss();
                    } else {
                        cancelled.addListener(new ChangeListener<Number>() {
                            @Override
                            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                                if (newValue.intValue() == 1) {
                                    venta.updateEnVentaData();
                                    venta.commitCancel();
                                    dismiss();
                                } else if (newValue.intValue() == -1) {
                                    progressPane.setVisible(false);
                                    progressPane.setManaged(false);
                                    confirmBox.setVisible(true);
                                    saving.set(false);
                                    confirmBox.setManaged(true);
                                    dismiss();
                                }
                            }
                        });
                    }
                } else {
                    // With buttonPay selected the bank data is refreshed after the cancel as well;
                    // without it, this path matches the no-payment case.
                    if (venta.buttonPay.isSelected()) {
                        IntegerProperty cancelled = venta.doCancel((Bodega) bodProperty.get());
                        if (cancelled.get() == 1) {
                            venta.updateEnVentaData();
                            venta.updateBankData();
                            venta.commitCancel();
                            dismiss();
                        } else {
                            cancelled.addListener(new ChangeListener<Number>() {
                                @Override
                                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                                    if (newValue.intValue() == 1) {
                                        venta.updateEnVentaData();
                                        venta.updateBankData();
                                        venta.commitCancel();
                                        dismiss();
                                    } else if (newValue.intValue() == -1) {
                                        progressPane.setVisible(false);
                                        progressPane.setManaged(false);
                                        confirmBox.setVisible(true);
                                        saving.set(false);
                                        confirmBox.setManaged(true);
                                        dismiss();
                                    }
                                }
                            });

                        }
                    } else {
                        IntegerProperty cancelled = venta.doCancel((Bodega) bodProperty.get());
                        if (cancelled.get() == 1) {
                            venta.updateEnVentaData();
                            venta.commitCancel();
                            dismiss();
                        } else {
                            cancelled.addListener(new ChangeListener<Number>() {
                                @Override
                                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                                    if (newValue.intValue() == 1) {
                                        venta.updateEnVentaData();
                                        venta.commitCancel();
                                        dismiss();
                                    } else if (newValue.intValue() == -1) {
                                        progressPane.setVisible(false);
                                        progressPane.setManaged(false);
                                        confirmBox.setVisible(true);
                                        saving.set(false);
                                        confirmBox.setManaged(true);
                                        dismiss();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDialogShown() {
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
