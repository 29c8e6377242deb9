package com.lanteria.cmcomercial.venta;

import com.lanteria.cmcomercial.Banco;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialToast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Confirmation dialog of Venta.cancelTheVenta. It returns the assembled stock to the chosen
 * warehouse and, when "Recuperar abonos" is chosen, gives the amount paid back from the chosen
 * account; then it moves the sale to "sales-cancelled". The saving flag, confirm box, progress
 * pane and warehouse property are shared with the sale's dialog content.
 */
public class VentaCancelDialog extends MaterialConfirmDialog {

    final Venta venta;
    final BooleanProperty saving;
    final VBox confirmBox;
    final StackPane progressPane;
    final ObjectProperty<Bodega> bodProperty;

    VentaCancelDialog(Venta venta, String title, String text, String btPos, String btNeg, BooleanProperty saving, VBox confirmBox, StackPane progressPane, ObjectProperty<Bodega> bodProperty) {
        super(title, text, btPos, btNeg);
        this.venta = venta;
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
        if (bodega == null) {
            new MaterialToast("Selecciona el almacén al que regresará la mercancía").unhide();
            return;
        }
        // The radio buttons exist only when something was paid.
        final boolean refund = venta.getTotalAbonado() > 0 && venta.buttonPay.isSelected();
        if (refund) {
            Banco banco = venta.bancoSelector.getSelectionModel().getSelectedItem();
            if (banco == null) {
                new MaterialToast("No has seleccionado ningún banco").unhide();
                return;
            }
            // The capital is checked before anything changes, so a refund this bank cannot cover
            // never starts the cancel.
            if (banco.getCapital() < venta.getTotalAbonado()) {
                new MaterialToast("El banco seleccionado no cuenta con capital suficiente para devolver el abono", 9000).unhide();
                return;
            }
        }
        // The saving flag is set before doCancel starts, so the guard above blocks further presses
        // until the cancel ends.
        showProgress(true);
        IntegerProperty cancelled = venta.doCancel(bodega);
        // 1 is done and -1 failed; with an assembly the result arrives later.
        whenDone(cancelled, result -> finish(result, refund));
    }

    /**
     * Calls finish once with the cancel's result (1 done, -1 failed), on the JavaFX thread. The
     * result may arrive off that thread, maybe before the listener is in place: the value is read
     * again after adding it, and whichever sees the result first finishes, once.
     */
    public static void whenDone(IntegerProperty cancelled, IntConsumer finish) {
        // Both the listener and the check below may see the result, and compareAndSet lets only
        // the first of them call finish.
        AtomicBoolean finished = new AtomicBoolean();
        cancelled.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldValue, final Number newValue) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (finished.compareAndSet(false, true)) {
                            // newValue is the value that fired the change, so finish gets that
                            // result even if the property changes again before this runs.
                            finish.accept(newValue.intValue());
                        }
                    }
                });
            }
        });
        // 0 means the cancel is still running. This check covers a result that was set before the
        // listener was added.
        if (cancelled.get() != 0 && finished.compareAndSet(false, true)) {
            // This runs on the caller's thread; onPositiveButton calls it from the button handler,
            // which is the JavaFX thread.
            finish.accept(cancelled.get());
        }
    }

    /**
     * With the stock back, updates the articles, refunds if asked and commits the cancel. When
     * the stock could not be returned the sale stays as it was.
     */
    private void finish(int result, boolean refund) {
        // Only 1 commits the cancel. Any value other than 1 and -1 does nothing, and the dialog
        // keeps showing progress.
        if (result == 1) {
            venta.updateEnVentaData();
            if (refund) {
                venta.updateBankData();
            }
            // The sale is committed only after the articles and, when refunding, the bank have
            // been updated.
            venta.commitCancel();
            dismiss();
        } else if (result == -1) {
            // The saving flag is shared with the sale's content, so it is cleared before the
            // dialog goes away.
            showProgress(false);
            new MaterialToast("No se pudo regresar la mercancía al almacén. La venta no se canceló.").unhide();
            dismiss();
        }
    }

    /**
     * Swaps the dialog's choices for the progress pane (which is one of confirmBox's children),
     * or back.
     */
    private void showProgress(boolean show) {
        for (Node child : confirmBox.getChildren()) {
            // The progress pane shows exactly when show is true, and every other child shows in
            // the opposite case.
            boolean visible = (child == progressPane) == show;
            child.setVisible(visible);
            // Unmanaged children take no room, so the hidden choices leave no gap.
            child.setManaged(visible);
        }
        saving.set(show);
    }
}
