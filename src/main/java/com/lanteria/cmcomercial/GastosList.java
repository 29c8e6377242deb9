/*
 * Shows expenses as cards in a table, loading those whose date falls within a chosen range and
 * that are not cancelled. queryDates clears the table and starts a FirebaseQuery on "gastos" whose
 * callbacks add matching items and remove items by key. getLayout builds a card template whose
 * nodes carry ids, and fillGraphic looks those ids up to write one expense's values and stores the
 * expense on the card's menu button. Rows are re-sorted by descending numeric key on each
 * addition, and canceladoProperty is reported as observed so a cancellation from the card menu can
 * show its Cancelado label.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCardTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

public class GastosList extends MaterialCardTable<Gasto>
{
    /**
     * The initial range runs from day 1 of the current month through today, both ends inclusive.
     */
    public GastosList ()
    {
        setTitle("Gastos");
        queryDates(new Fecha(1, Dates.getToday().getMonth(), Dates.getToday().getYear()), Dates.getToday());
    }

    /**
     * st and en are inclusive bounds; removeAllItems runs first so rows from an earlier range are
     * not mixed with the new results.
     */
    public void queryDates (Fecha st, Fecha en)
    {
        removeAllItems();

        FirebaseQuery<Gasto> query = new FirebaseQuery<Gasto>(Gasto.class)
        {
            // For each removed expense, finds the first listed row with the same key and removes
            // it, breaking the inner loop at once so iteration does not continue over the list it
            // just changed; a key with no matching row is ignored.
            @Override
            public void onItemsRemoved (ArrayList<Gasto> list)
            {
                for (Gasto f : list)
                    for (Gasto a : GastosList.this.getItemList())
                        if (f.getKey().equals(a.getKey()))
                        {
                            GastosList.this.removeItem(a);
                            break;
                        }
            }

            @Override
            public void onItemsInserted (ArrayList<Gasto> list)
            {
                for (Gasto gast : list)
                {
                    // With st on day 1 and en on day 20, a day-20 date passes through equals(en),
                    // a day-10 date passes the isBefore/isAfter pair, and a day-21 date fails
                    // every test and is skipped. Cancelled expenses are dropped here even when in
                    // range, so they never show after a reload.
                    Fecha g = gast.getDate();

                    // Only non-cancelled expenses within [st, en]
                    if ((g.isBefore(en) && g.isAfter(st)) || g.equals(en) || g.equals(st))
                        if (!gast.getCancelado())
                            GastosList.this.addItem(gast);
                }
            }

            @Override
            public DatabaseReference getFirebaseReference ()
            {
                return Firebase.getReference("gastos");
            }

            // No Query filters are supplied; date range and cancellation are instead checked item
            // by item in onItemsInserted.
            @Override
            public Query getQueryFilters () {return null;}
        };
        query.query();
    }

    /**
     * Only canceladoProperty is observed per row; changes to amount, concept or bank on a loaded
     * expense are not watched.
     */
    @Override
    public Property[] getObservedProperties(Gasto t)
    {
        return new Property[]{ t.canceladoProperty() };
    }

    /**
     * Builds an unfilled card; the nodes fillGraphic must reach carry ids (empresa_text,
     * tipo_text, fecha_text, concepto_text, pago_text, more_button, cancel_text), so renaming any
     * of them here requires the same change in fillGraphic.
     */
    @Override
    public Node getLayout() {

        MaterialDisplayText empresaServicio = new MaterialDisplayText("");
        empresaServicio.setColorCode(MaterialColor.material.BLACK_87);
        empresaServicio.setFontSize(18);
        empresaServicio.setId("empresa_text");

        MaterialDisplayText tipoServicio = new MaterialDisplayText("");
        tipoServicio.setColorCode(MaterialColor.material.GREEN);
        tipoServicio.setFontSize(17);
        tipoServicio.setId("tipo_text");

        MaterialDisplayText fechaLabel = new MaterialDisplayText("Fecha:  ");
        fechaLabel.setFontSize(15);
        fechaLabel.setColorCode(MaterialColor.material.BLACK_54);

        MaterialDisplayText fecha = new MaterialDisplayText("");
        fecha.setColorCode(MaterialColor.material.CYAN);
        fecha.setFontSize(16);
        fecha.setId("fecha_text");

        MaterialDisplayText usuarioLabel = new MaterialDisplayText("Usuario:  ");
        usuarioLabel.setFontSize(16);
        usuarioLabel.setColorCode(MaterialColor.material.BLACK_54);

        MaterialDisplayText usuario = new MaterialDisplayText("");
        usuario.setColorCode(MaterialColor.material.INDIGO);
        usuario.setFontSize(17);
        usuario.setId("usuario_text");

        MaterialDisplayText concepto = new MaterialDisplayText("");
        concepto.setColorCode(MaterialColor.material.GREEN);
        concepto.setFontSize(17);
        concepto.setId("concepto_text");

        MaterialDisplayText pago = new MaterialDisplayText("");
        pago.setColorCode(MaterialColor.material.BLUE);
        pago.setFontSize(20);
        pago.setId("pago_text");

        MaterialDisplayText facturaId = new MaterialDisplayText("");
        facturaId.setColorCode(MaterialColor.material.INDIGO);
        facturaId.setFontSize(18);
        facturaId.setId("factura_text");

        MaterialDisplayText facturaLabel = new MaterialDisplayText("ID de factura:  ");
        facturaLabel.setFontSize(16);
        facturaLabel.setColorCode(MaterialColor.material.BLACK_54);

        MaterialDisplayText tipoLabel = new MaterialDisplayText("Tipo de servicio:  ");
        tipoLabel.setFontSize(16);
        tipoLabel.setColorCode(MaterialColor.material.BLACK_54);

        MaterialDisplayText conceptoLabel = new MaterialDisplayText("Cuenta de pago:  ");
        conceptoLabel.setFontSize(16);
        conceptoLabel.setColorCode(MaterialColor.material.BLACK_54);

        // An empty HBox that always grows pushes pago to the right edge of the top row, with the
        // menu button after it.
        HBox span = new HBox();
        HBox.setHgrow(span, Priority.ALWAYS);

        HBox superior = new HBox(empresaServicio, span, pago);

        HBox medio = new HBox(tipoLabel, tipoServicio);
        HBox medio2 = new HBox(conceptoLabel, concepto);

        HBox medio3 = new HBox(facturaLabel, facturaId);
        HBox fechaBox = new HBox(fechaLabel, fecha);

        GridPane gridpane = new GridPane();
        gridpane.setPadding(new Insets(5));

        gridpane.setHgap(4);
        gridpane.setVgap(4);

        // The first column is fixed at 400 wide, while the second starts at 500 and takes any
        // extra width.
        ColumnConstraints column1 = new ColumnConstraints(400);
        ColumnConstraints column2 = new ColumnConstraints(500);
        column2.setHgrow(Priority.ALWAYS);
        gridpane.getColumnConstraints().addAll(column1, column2);
        // Service type and payment account fill column 0 in rows 0 and 1; the date sits beside the
        // account in column 1, row 1.
        gridpane.add(medio, 0, 0);
        gridpane.add(medio2, 0, 1);
        gridpane.add(fechaBox, 1, 1);

        MaterialIconButton moreButton = new MaterialIconButton("ic_more_vert");
        moreButton.setId("more_button");

        // Reads the expense from the button's user data, which fillGraphic sets, so it acts on
        // whichever expense the card currently shows and does nothing before the first fill.
        // Uncancelled expenses get a one-entry menu; cancelled ones get a toast instead.
        moreButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle (ActionEvent event)
            {
                if (moreButton.getUserData() != null)
                {
                    Gasto ga = (Gasto)moreButton.getUserData();

                    if (!ga.getCancelado())
                    {
                        MaterialDropdownMenu menu = new MaterialDropdownMenu(moreButton);

                        menu.addItem(new MaterialDropdownMenuItem("Cancelar gasto", "ic_close", true)
                        {
                            @Override
                            public void onItemClick ()
                            {
                                // Cancels through Gasto.cancelGasto, which flips the observed flag
                                // and credits the bank, then confirms with a toast naming the
                                // expense's concept.
                                Gasto.cancelGasto(ga);
                                new MaterialToast("Gasto cancelado con éxito: "+ga.getConcepto()).unhide();
                            }
                        });

                        menu.unhide();
                    }
                    else
                        new MaterialToast("No hay acciones que puedas realizar sobre este gasto").unhide();
                }
            }
        });

        MaterialDisplayText cancelText = new MaterialDisplayText("Cancelado");
        cancelText.setFontSize(17);
        cancelText.setColorCode(MaterialColor.material.RED);
        cancelText.setFontWeight(FontWeight.MEDIUM);

        moreButton.setColorCode(MaterialColor.material.BLACK_87);
        cancelText.setId("cancel_text");
        HBox moreBox = new HBox(moreButton);

        superior.getChildren().add(moreBox);
        moreBox.setPadding(new Insets(4, 4, 4, 12));

        // cancelText sits above the card and starts visible; every fill sets its managed and
        // visible state explicitly.
        return new VBox(cancelText, superior, gridpane);
    }

    /**
     * Writes concepto as the card title, the bank's name in the payment-account row and pago as
     * currency through Focus.moneda; getBanco must be non-null here.
     */
    @Override
    public void fillGraphic(Node graphic, Gasto value)
    {
        ((MaterialDisplayText)graphic.lookup("#empresa_text")).setText(value.getConcepto());
        ((MaterialDisplayText)graphic.lookup("#tipo_text")).setText(value.getTipoServicio());

        // The date text is the full Spanish date from the timestamp, a comma, then the time from
        // getHora in its Firebase-compatible millis form; the timestamp is converted once for each
        // part.
        String fecha = Fecha.fromTimestamp(value.getLongTimeStamp()).getFullSpanishDate()+", "+
                Fecha.fromTimestamp(value.getLongTimeStamp()).getHora().getFirebaseCompatibleMillisTime();

        ((MaterialDisplayText)graphic.lookup("#fecha_text")).setText(fecha);
        ((MaterialDisplayText)graphic.lookup("#concepto_text")).setText(value.getBanco().getNombre());
        ((MaterialDisplayText)graphic.lookup("#pago_text")).setText(Focus.moneda.format(value.getPago()));

        ((MaterialIconButton)graphic.lookup("#more_button")).setUserData(value);
        // Reused cards can move between cancelled and active expenses, so both branches below set
        // the label state instead of relying on its previous one.
        MaterialDisplayText cancelText = ((MaterialDisplayText)graphic.lookup("#cancel_text"));

        // managed and visible change together so a hidden label also gives up its layout space and
        // leaves no blank gap.
        if (value.getCancelado())
        {
            cancelText.setManaged(true);
            cancelText.setVisible(true);
        }
        else
        {
            cancelText.setManaged(false);
            cancelText.setVisible(false);
        }
    }

    /**
     * Each addition re-sorts the whole list with gastoComparator, so the highest keys stay first
     * in whatever order items arrive.
     */
    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
        FXCollections.sort(getItemList(), gastoComparator);
    }

    /**
     * Removing a row cannot break the sort order, so nothing is re-sorted here.
     */
    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) { }

    // Descending by numeric key
    private Comparator<Gasto> gastoComparator = new Comparator<Gasto>()
    {
        @Override
        public int compare(Gasto o1, Gasto o2) {

            // Keys must parse as int or parseInt throws NumberFormatException; for o1 "7" and o2
            // "12" the result is 12 - 7 = 5, a positive value, so "12" sorts ahead of "7".
            return Integer.parseInt(o2.getKey()) - Integer.parseInt(o1.getKey());
        }
    };
}
