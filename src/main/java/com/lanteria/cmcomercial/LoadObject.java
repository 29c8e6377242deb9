/*
 * Holds the observable state of one loading entry: a name, a color, display flags and running
 * totals for item count, money sum and average percentage, plus a loaded flag. Totals come from
 * one of two paths: setList watches a single ObservableList and recomputes count, the sum of
 * getItemMoneda and the average of getItemPorcentaje after each add or remove, while addSource
 * collects LoadSource objects and re-aggregates their totals, counts and loaded flags whenever one
 * of them changes. Per-item values come from the hook methods, which return 0 here. Most
 * properties are created on first access, and LoadingList binds a card to them.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.constants.MaterialColor;

import java.util.ConcurrentModificationException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

/**
 * T is the item type of the watched list; elements of the raw list are cast to T before they reach
 * the hooks.
 */
public class LoadObject<T> {
    //region ButtonRegion
    private StringProperty tooltipMessage;
    /**
     * Defaults to false, so the card's more button stays hidden until this is set.
     */
    private BooleanProperty showMoreButton;
    private ObjectProperty<EventHandler<ActionEvent>> moreButtonAction;
    /**
     * Stays null until set; LoadingList attaches a tooltip only when the message is non-null.
     */
    public StringProperty tooltipMessageProperty() {
        if (tooltipMessage == null) {
            tooltipMessage = new SimpleStringProperty(this, "tooltipMessage");
        }
        return tooltipMessage;
    }
    public void setTooltipMessage(String val) {
        tooltipMessageProperty().set(val);
    }
    public String getTooltipMessage() {
        return tooltipMessageProperty().get();
    }
    public BooleanProperty showMoreButtonProperty() {
        if (showMoreButton == null) {
            showMoreButton = new SimpleBooleanProperty(this, "showMoreButton");
        }
        return showMoreButton;
    }
    public void setShowMoreButton(boolean val) {
        showMoreButtonProperty().set(val);
    }
    public boolean getShowMoreButton() {
        return showMoreButtonProperty().get();
    }
    /**
     * Null by default; the card wires the handler onto its button only when one is set.
     */
    public ObjectProperty<EventHandler<ActionEvent>> moreButtonActionProperty() {
        if (moreButtonAction == null) {
            moreButtonAction = new SimpleObjectProperty<>(this, "moreButtonAction");
        }
        return moreButtonAction;
    }
    public void setMoreButtonAction(EventHandler<ActionEvent> val) {
        moreButtonActionProperty().set(val);
    }
    public EventHandler<ActionEvent> getMoreButtonAction() {
        return moreButtonActionProperty().get();
    }
    //endregion
    private void setListTotal(double total) {
        setTotalMoneda(total);
    }
    /**
     * getLoaded() is non-null here because getSourcesList creates the property before any source
     * listener can fire.
     */
    private void setCargado(boolean done) {
        getLoaded().set(done);
    }
    private void setContador(int count) {
        setItemCounter(count);
    }
    /**
     * Null until the first addSource call, which creates it together with its listener.
     */
    private ObservableList<LoadSource> sources;
    // Aggregates totals, item counts and loaded state of every added source
    private ObservableList<LoadSource> getSourcesList() {
        if (sources == null) {
            sources = FXCollections.observableArrayList();
            // This replaces any loaded property set earlier, for example by the three-argument
            // constructor; listeners on the old property get no further updates.
            BooleanProperty loaded = new SimpleBooleanProperty();
            loaded.set(false);
            setLoaded(loaded);
            sources.addListener(new ListChangeListener<LoadSource>() {
                @Override
                public void onChanged(ListChangeListener.Change<? extends LoadSource> c) {
                    // Only the first sub-change of each notification is read, and only additions
                    // are handled; removing a source leaves the totals as they were.
                    if (c.next() && c.wasAdded()) {
                        for (LoadSource sour : c.getAddedSubList()) {
                            // Recomputes the sum over all sources on every change, for example
                            // sources at 100 and 250 give 350. Adding a source also triggers a
                            // recount, done after the listeners are attached.
                            sour.totalMonedaProperty().addListener(new ChangeListener<Number>() {
                                @Override
                                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                                    double suma = 0;
                                    double marg = 0;
                                    for (LoadSource skk: sources) {
                                        suma = suma + skk.getTotalMoneda();
                                    }
                                    setListTotal(suma);

                                }
                            });
                            // Sums the item counters of all sources on each change, for example
                            // counters of 3 and 5 give 8.
                            sour.itemCounterProperty().addListener(new ChangeListener<Number>() {

                                @Override
                                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                                    int count = 0;
                                    for (LoadSource skk: sources) {
                                        count = count + skk.getItemCounter();
                                    }
                                    setContador(count);
                                }
                            });
                            // The object counts as loaded only when every source reports true:
                            // sources at false and true give false, and both true give true.
                            sour.getLoaded().addListener(new ChangeListener<Boolean>() {
                                @Override
                                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

                                    boolean done = true;
                                    for (LoadSource skk: sources) {
                                        done = done && skk.getLoaded().get();
                                    }
                                    setCargado(done);
                                }
                            });
                        }
                        double suma = 0;
                        int count = 0;
                        boolean done = true;
                        // Every added source must have a non-null loaded property, since it is
                        // read here and in the listener above.
                        for (LoadSource skk: sources) {
                            suma = suma + skk.getTotalMoneda();
                            count = count + skk.getItemCounter();
                            done = done && skk.getLoaded().get();
                        }
                        setListTotal(suma);
                        setContador(count);
                        setCargado(done);
                    }
                }
            });
        }
        return sources;
    }
    /**
     * With this constructor both loaded and list stay null, so getLoaded returns null until
     * addSource or setLoaded is called.
     */
    public LoadObject(String name) {
        setName(name);
    }
    public void addSource(LoadSource source) {
        getSourcesList().add(source);
    }
    /**
     * The raw list goes through setList, which computes the totals at once and then starts
     * listening.
     */
    public LoadObject(String name, BooleanProperty prop, ObservableList list) {
        setName(name);
        setLoaded(prop);
        setList(list);
    }
    /**
     * Defaults to blue; the card uses it for the title text and the more button.
     */
    private MaterialColor color = MaterialColor.material.BLUE;
    public MaterialColor getColor() {
        return this.color;
    }
    public void setColor(MaterialColor color) {
        this.color = color;
    }
    private BooleanProperty showMoneda;
    public BooleanProperty showMonedaProperty() {
        if (showMoneda == null) {
            showMoneda = new SimpleBooleanProperty(this, "showMoneda");
            // Set explicitly to false, so the card hides the money line unless showMoneda is
            // turned on.
            showMoneda.set(false);
        }
        return showMoneda;
    }
    public void setShowMoneda(boolean val) {
        showMonedaProperty().set(val);
    }
    public boolean getShowMoneda() {
        return showMonedaProperty().get();
    }
    /**
     * Returns 0 here, so totalMoneda stays 0 unless a subclass overrides it; it is called once per
     * item on each recompute.
     */
    public double getItemMoneda(T obj) {
        return 0;
    }
    /**
     * Returns 0 here; since the average is stored only when the summed margin is above 0,
     * totalPorcentaje then keeps its previous value, 0 at first.
     */
    public double getItemPorcentaje(T obj) {
        return 0;
    }
    /**
     * Null means the card adds no extra component.
     */
    public Node getCustomNode() {
        return null;
    }
    private BooleanProperty showPorcentaje;
    public BooleanProperty showPorcentajeProperty() {
        if (showPorcentaje == null) {
            showPorcentaje = new SimpleBooleanProperty(this, "showPorcentaje");
        }
        return showPorcentaje;
    }
    public void setShowPorcentaje(boolean val) {
        showPorcentajeProperty().set(val);
    }
    public boolean getShowPorcentaje() {
        return showPorcentajeProperty().get();
    }
    private DoubleProperty totalMoneda;
    public DoubleProperty totalMonedaProperty() {
        if (totalMoneda == null) {
            totalMoneda = new SimpleDoubleProperty(this, "totalMoneda");
        }
        return totalMoneda;
    }
    public void setTotalMoneda(double val) {
        totalMonedaProperty().set(val);
    }
    public double getTotalMoneda() {
        return totalMonedaProperty().get();
    }
    private DoubleProperty totalPorcentaje;
    public DoubleProperty totalPorcentajeProperty() {
        if (totalPorcentaje == null) {
            totalPorcentaje = new SimpleDoubleProperty(this, "totalPorcentaje");
        }
        return totalPorcentaje;
    }
    public void setTotalPorcentaje(double val) {
        totalPorcentajeProperty().set(val);
    }
    public double getTotalPorcentaje() {
        return totalPorcentajeProperty().get();
    }
    /**
     * Recomputes count, money sum and average percentage whenever items are added to or removed
     * from the watched list.
     */
    private ListChangeListener changeListener = new ListChangeListener() {
        @Override
        public void onChanged(final Change c) {
            // Only the first sub-change is checked; a notification that only permutes or updates
            // items triggers no recompute.
            if (c.next()) {
                if (c.wasAdded() || c.wasRemoved()) {
                    // The work is deferred to the FX application thread and reads the list as it
                    // is when it runs, not as it was at the change, so several queued changes each
                    // recompute from the current content.
                    Platform.runLater(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                                setItemCounter(c.getList().size());

                                // If the list changes during this loop, the pass is dropped and
                                // totalMoneda keeps its old value until the next change event.
                                try {
                                    double suma = 0;
                                    for (Object o : c.getList()) {
                                        suma += getItemMoneda((T) o);
                                    }
                                    setTotalMoneda(suma);
                                } catch (ConcurrentModificationException ex) {
                                }

                                try {

                                    // Worked average: items giving 10, 20 and 0 sum to 30 over 3
                                    // items, which gives 10. An empty list or an all-zero sum
                                    // leaves totalPorcentaje untouched, so there is no division by
                                    // zero.
                                    double margen = 0;
                                    double counter = 0;
                                    for (Object o : c.getList()) {
                                        margen += getItemPorcentaje((T) o);
                                        counter++;
                                    }
                                    if (margen > 0) {
                                        setTotalPorcentaje(margen / counter);
                                    }

                                } catch (ConcurrentModificationException ex) {
                                }

                        }
                    });
                }
            }
        }
    };
    /**
     * Raw list that may be null; it is replaced only through setList.
     */
    private ObservableList list;
    public void setList(ObservableList list) {
        // The old list is detached so its later changes no longer update this object's totals.
        if (this.list != null) {
            this.list.removeListener(changeListener);
        }
        this.list = list;
        if (list != null) {
            // Unlike the listener, this first computation runs at once on the caller's thread.
            setItemCounter(list.size());


            // This loop has no catch, so a concurrent modification here propagates to the caller.
            double suma = 0;
            for (Object o : getList()) {
                suma += getItemMoneda((T) o);
            }
            setTotalMoneda(suma);

            try {

                double margen = 0;
                double counter = 0;
                for (Object o : getList()) {
                    margen += getItemPorcentaje((T) o);
                    counter++;
                }
                if (margen > 0) {
                    setTotalPorcentaje(margen / counter);
                }

            } catch (ConcurrentModificationException ex) {
            }

            // The listener is attached only after the initial totals are in place.
            list.addListener(changeListener);
        } else {
            // A null list resets all three totals to 0.
            setTotalMoneda(0);
            setTotalPorcentaje(0);
            setItemCounter(0);
        }
    }
    /**
     * Calls setList, which already computes the totals, then runs the same sums again on the
     * caller's thread.
     */
    public void reload(ObservableList newList) {
        setList(newList);

        double suma = 0;
        for (Object o : getList()) {
            suma += getItemMoneda((T) o);
        }
        setTotalMoneda(suma);

        try {
            double margen = 0;
            double counter = 0;
            for (Object o : getList()) {
                margen += getItemPorcentaje((T) o);
                counter++;
            }
            if (margen > 0) {
                setTotalPorcentaje(margen / counter);
            }
        } catch (ConcurrentModificationException ex) {
        }
    }
    public ObservableList getList() {
        return list;
    }
    /**
     * Either supplied by the caller or created by getSourcesList; the card shows its spinner until
     * this is true.
     */
    private BooleanProperty loaded;
    public void setLoaded(BooleanProperty prop) {
        this.loaded = prop;
    }
    public BooleanProperty getLoaded() {
        return loaded;
    }
    public boolean shouldCountItem(T item) {
        return true;
    }

    /**
     * In list mode this is the list size; in source mode it is the sum of the source counters.
     */
    private IntegerProperty itemCounter;
    public IntegerProperty itemCounterProperty() {
        if (itemCounter == null) {
            itemCounter = new SimpleIntegerProperty(this, "itemCounter");
        }
        return itemCounter;
    }
    public void setItemCounter(int val) {
        itemCounterProperty().set(val);
    }
    public int getItemCounter() {
        return itemCounterProperty().get();
    }
    private StringProperty name;
    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty(this, "name");
        }
        return name;
    }
    public void setName(String val) {
        nameProperty().set(val);
    }
    public String getName() {
        return nameProperty().get();
    }
}
