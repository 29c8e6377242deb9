/*
 * Lets the user manage quantity-based unit prices for one article, stored as children of
 * /articles-PV/<article id> keyed by piece count. The constructor builds the piece and price
 * inputs, a live margin label, a table and its columns, and then attaches a value listener to the
 * article node. The Agregar button writes one entry per piece count; clicking a table row deletes
 * that entry. Every database change comes back through eventListener, which rebuilds the table on
 * the JavaFX thread. The listener is detached in onDialogHidden through the shared ref field.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.UserHelper;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.components.FlatButton;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseInsertCallback;
import com.lanteria.material.utils.UserAuth;
import com.lanteria.material.utils.fire.FirebaseGenericObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.velvezo.Focus;

public class PuntoVentaPreciosDialog extends MaterialConfirmDialog {
    private Article article;
    /**
     * Rows are the raw child maps from the database, each with an extra ".key" entry; the column
     * factories read "piezas" and "precio" from them.
     */
    private MaterialTable<Map<String, Object>> data;

    public PuntoVentaPreciosDialog(Article article) {
        super("Precios del Punto de Venta", "Puedes definir precios unitarios de acuerdo a la cantidad de piezas adquiridas:", "Cerrar");

        MoneyTextField piezasField = new MoneyTextField("Piezas");
        piezasField.setFocusFormat(Focus.entero);
        piezasField.setText("0");

        MoneyTextField precioField = new MoneyTextField("Precio unitario");
        precioField.setFocusFormat(Focus.moneda);
        // The price field starts at the article's regular point-of-sale price and is reset to that
        // price after each save.
        precioField.setText(Focus.moneda.format(article.getPrecioPuntoVenta()));


        FlatButton agregarButton = new FlatButton("Agregar");
        agregarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                FirebaseGenericObject object = new FirebaseGenericObject() {
                    @Override
                    public DatabaseReference retrieveFirebaseReference() {
                        return Firebase.getReference("/articles-PV/" + article.getId());
                    }
                };
                
                // Both values must be non-zero before anything is written; either being 0 shows a
                // toast and aborts.
                if (piezasField.getValue() == 0 || precioField.getValue() == 0) {
                    new MaterialToast("Debes ingresar valores mayores que cero").unhide();
                    return;
                }

                // The user record normally comes from FirebaseGlobal; if that path throws
                // NullPointerException, it is built from the UserAuth session instead.
                try {
                    object.set("user", new UserSpawn(FirebaseGlobal.getCurrentUser()));
                } catch (NullPointerException null_ex) {
                    object.set("user", UserHelper.getUserSpawn(UserAuth.getCurrentUser()));
                }
                // A server-side timestamp placeholder, which the database replaces with its own
                // time on write.
                object.set("timestamp", ServerValue.TIMESTAMP);

                // If reading either field throws NumberFormatException, the insert is skipped and
                // a toast asks for both values.
                try {
                    object.set("piezas", piezasField.getValue());
                    object.set("precio", precioField.getValue());
                } catch (NumberFormatException ex) {
                    new MaterialToast("Debes llenar ambos campos").unhide();
                    return;
                }

                // The child key is the piece count formatted with Focus.entero, so each piece
                // count maps to exactly one path. Row deletion rebuilds the path the same way, and
                // the two must stay in step.
                object.insertToPath("/articles-PV/" + article.getId() + "/" + Focus.entero.format(Double.parseDouble(object.getMap().get("piezas").toString())), new FirebaseInsertCallback() {
                    @Override
                    public void onObjectInserted(String key, Object object) {
                        // The insert callback arrives off the JavaFX thread, so resetting the
                        // fields and showing the toast is posted to the FX thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                precioField.setValue(article.getPrecioPuntoVenta());
                                piezasField.setValue(0);
                                new MaterialToast("Guardado exitoso").unhide();
                            }
                        });
                    }
                });
            }
        });

        // Pressing Enter in the price field moves focus to the piece field, and the handler on the
        // piece field moves it back, so Enter toggles between the two inputs.
        precioField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                piezasField.requestFocus();
            }
        });
        precioField.allowDot();
        precioField.allowSpace();
        precioField.allowMoney();


        piezasField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                precioField.requestFocus();
            }
        });


        MaterialDisplayText margenText = new MaterialDisplayText("0%");
        // Margin is (price / cost - 1) * 100. For example, a cost of 50 and a price of 65 gives
        // 30. Only precioField's value is a dependency, so a change in the article's cost is not
        // reflected until the price changes.
        margenText.textProperty().bind(Bindings.createStringBinding(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return Focus.porcentaje.format((precioField.valueProperty().get() / article.getCosto() - 1) * 100);
            }
        }, precioField.valueProperty()));

        VBox topperBox = new VBox(new HBox(piezasField, precioField, margenText), agregarButton);
        piezasField.setPrefWidth(150);
        precioField.setPrefWidth(150);


        VBox fullBox = new VBox(topperBox);
        setDialogWidth(500);


        // Clicking any row immediately removes that price entry, with no confirmation. The table
        // then refreshes through eventListener, not through this handler.
        data = new MaterialTable<Map<String, Object>>() {
            @Override
            public void onItemClicked(Map<String, Object> e, MouseEvent event) {
                Firebase.getReference("/articles-PV/" + article.getId() + "/" + Focus.entero.format(Double.parseDouble(e.get("piezas").toString())))
                        .removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError de, DatabaseReference dr) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MaterialToast("Precio removido con éxito").unhide();
                                    }
                                });
                            }
                        });
            }


            @Override
            public void onRowAdded(ListChangeListener.Change c, Object o) {
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object o) {
            }
        };
        fullBox.getChildren().add(data);
        data.setBlue();

        MaterialTableColumn piezasColumn = new MaterialTableColumn<>("Piezas", 150, "piezas");
        piezasColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Map<String, Object>, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Map<String, Object>, String> param) {
                // Values are parsed from toString because the database can hand back whole numbers
                // as Long and fractional ones as Double.
                return new ReadOnlyStringWrapper(Focus.entero.format(Double.parseDouble(param.getValue().get("piezas").toString())));
            }
        });


        MaterialTableColumn precioColumn = new MaterialTableColumn<>("Precio unitario", 200, "precio");
        precioColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Map<String, Object>, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Map<String, Object>, String> param) {
                return new ReadOnlyStringWrapper(Focus.moneda.format(Double.parseDouble(param.getValue().get("precio").toString())));
            }
        });

        MaterialTableColumn margenColumn = new MaterialTableColumn<>("Margen", 200, "margen");
        margenColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Map<String, Object>, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Map<String, Object>, String> param) {
                // Uses the same formula as the live margin label, applied to the stored price of
                // each row.
                return new ReadOnlyStringWrapper(Focus.porcentaje.format((Double.parseDouble(param.getValue().get("precio").toString()) / article.getCosto() - 1) * 100));
            }
        });

        // Registered last, after data has been created, because the listener writes into the
        // table. eventListener itself already holds a value here, since field initializers run
        // before this constructor body.
        ref = Firebase.getReference("/articles-PV/" + article.getId());
        ref.addValueEventListener(eventListener);


        data.getTable().getColumns().addAll(piezasColumn, precioColumn, margenColumn);

        setCustomContent(fullBox);
    }

    /**
     * Turns each snapshot of the article node into table rows. Each child value is cast to a map,
     * its database key is stored under ".key", and the rows are sorted by piece count ascending;
     * children 12, 6 and 24 show as 6, 12, 24. A missing node clears the table. The table swap
     * runs on the FX thread.
     */
    private ValueEventListener eventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot ds) {
            if (ds.exists()) {
                final ArrayList<Map<String, Object>> f = new ArrayList<>();
                for (DataSnapshot dat : ds.getChildren()) {
                    Map<String, Object> map = (Map<String, Object>) dat.getValue();
                    map.put(".key", dat.getKey());
                    f.add(map);
                }

                Collections.sort(f, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        // Piece counts are truncated to int before comparing, so fractional counts
                        // sort by their integer part only.
                        return ((int) Double.parseDouble(o1.get("piezas").toString())) - ((int) Double.parseDouble(o2.get("piezas").toString()));
                    }
                });

                Platform.runLater(new Runnable() {
                    public void run() {
                        data.removeAllItems();
                        data.addItems(f);
                    }
                });
            } else {
                Platform.runLater(new Runnable() {
                    public void run() {
                        data.removeAllItems();
                    }
                });
            }

        }

        @Override
        public void onCancelled(DatabaseError de) {
            // A cancelled listener only logs to stderr; the table keeps its last contents.
            System.err.println("Global query cancelled");
        }
    };


    /**
     * Held so onDialogHidden can detach the same listener from the same reference.
     */
    private DatabaseReference ref;

    @Override
    public void onDialogShown() {
    }

    @Override
    public void onPositiveButton() {
        // The single "Cerrar" button only closes the dialog; prices are saved one by one through
        // Agregar.
        dismiss();
    }

    @Override
    public void onDialogHidden() {
        // Detaching here stops further snapshots from updating a table that is no longer shown.
        ref.removeEventListener(eventListener);
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {
    }
}
