/*
 * Shows one article in a JavaFX pane and lets the user edit it. The pane shows a header with the
 * id, description, packaging and delete/edit actions. Below it come cost and percentage, pieces
 * per box, days-of-inventory figures, quantities in sale and in transit, a stock table per
 * warehouse, a stock-adding dialog, and the category, keywords, discount group and photo upload
 * controls. initGraphics builds the widgets once, and setArticle then fills them for the current
 * article. setArticle detaches listeners from the previous article and attaches them to the new
 * one's stock map, sale and purchase maps and cost and percentage properties, so the view follows
 * live changes. Edits go back through the article's update methods or straight to database
 * references, and subclasses decide what the back button does.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.tasks.OnCompleteListener;
import com.google.firebase.tasks.Task;
import com.lanteria.cmcomercial.AjusteInventario;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Categoria;
import com.lanteria.cmcomercial.ExistenciaData;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.PrecioEditDialog;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.FlatButton;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FireStorage;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.ImageScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * Abstract only because of onBackClicked; a subclass supplies the navigation, and everything else
 * is built in the constructor.
 */
public abstract class ArticleInfoPane extends VBox {

  /**
   * Edits the article's discount group; its onSave ignores blank input, so an existing group
   * cannot be cleared from here.
   */
  private MaterialEditableText groupText;
  private ChangeListener changeListener = new ChangeListener() {
    @Override
    public void changed(ObservableValue ov, Object t, Object t1) {
      bodegaTable.getTable().refresh();
    }
  };
  /**
   * Orders sales by the number left after removing every "V" from the sale id, highest first: for
   * "V12" and "V3", 12 > 3 gives -1, so "V12" comes first. An id with any other non-digit
   * character makes parseLong throw NumberFormatException.
   */
  private Comparator<ArticleSale> idComparator = new Comparator<ArticleSale>() {
    @Override
    public int compare(ArticleSale o1, ArticleSale o2) {
      return Long.parseLong(o1.getVentaId().replace("V", "")) < Long.parseLong(o2.getVentaId().replace("V", "")) ? 1 : (Long.parseLong(o1.getVentaId().replace("V", "")) == Long.parseLong(o2.getVentaId().replace("V", "")) ? 0 : -1);
    }
  };
  /**
   * Recomputes the in-sale quantity when the article's sale map is replaced. It adds cantidad only
   * for sales whose movimientoFinalizado is still null.
   */
  private ChangeListener<HashMap<String, ArticleSale>> enVentaListener = new ChangeListener<HashMap<String, ArticleSale>>() {
    @Override
    public void changed(ObservableValue<? extends HashMap<String, ArticleSale>> ov, HashMap<String, ArticleSale> t, HashMap<String, ArticleSale> n) {
      // A pane that has been removed from the scene graph skips the update.
      if (getParent() != null) {

        // A mutable holder is used because the sum is read later inside the Runnable, where a
        // reassigned local variable could not be captured.
        DoubleProperty suma = new SimpleDoubleProperty();
        HashMap<String, ArticleSale> en = n;
        if (en != null) {
          Set<String> set = en.keySet();
          for (String s : set) {
            ArticleSale sale = en.get(s);
            if (sale.getMovimientoFinalizado() == null) {
              suma.set(suma.get() + sale.getCantidad());
            }
          }
        }

        // A non-zero sum only makes the box visible and managed; a zero sum leaves its current
        // visibility unchanged.
        if (suma.get() != 0) {
          enVentaBox.setManaged(true);
          enVentaBox.setVisible(true);
        }
        // The text update is deferred to the JavaFX application thread, so a change fired from
        // another thread does not touch the control directly.
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            enVenta.setText(Focus.entero.format(suma.get()));
          }
        });
      }
    }
  };
  /**
   * Same summation as the sale listener, over the purchase map: it adds the cantidad of purchases
   * with no movimientoFinalizado. It sets the label text on the calling thread rather than through
   * Platform.runLater.
   */
  private ChangeListener<HashMap<String, ArticleSale>> enCompraListener = new ChangeListener<HashMap<String, ArticleSale>>() {

    @Override
    public void changed(ObservableValue<? extends HashMap<String, ArticleSale>> ov, HashMap<String, ArticleSale> t, HashMap<String, ArticleSale> n) {
      if (getParent() != null) {

        double suma = 0;
        HashMap<String, ArticleSale> en = n;
        if (en != null) {
          Set<String> set = en.keySet();
          for (String s : set) {
            ArticleSale sale = en.get(s);
            if (sale.getMovimientoFinalizado() == null) {
              suma += sale.getCantidad();
            }
          }
        }

        if (suma != 0) {
          enCompraBox.setManaged(true);
          enCompraBox.setVisible(true);
        }
        enCompra.setText(Focus.entero.format(suma));
      }
    }
  };
  private MaterialDisplayText enVenta;

  private MaterialDisplayText enCompra;
  /**
   * Holds the exact property the listener was added to, so setArticle can remove it from that same
   * property after the article has changed.
   */
  private ObjectProperty<HashMap<String, ArticleSale>> enVentaProperty;
  private HBox enVentaBox;
  private HBox enCompraBox;
  private ObjectProperty<HashMap<String, ArticleSale>> enCompraProperty;
  private ObjectProperty<Article> articulo;

  /**
   * Created lazily on first access. setArticulo and getArticulo both go through here, so the field
   * is never read while still null.
   */
  private ObjectProperty<Article> articuloProperty() {
    if (articulo == null) {
      articulo = new SimpleObjectProperty(this, "articulo");
    }
    return articulo;
  }

  /**
   * Days the physical stock lasts at the recent sales rate: stock / average daily sales. For
   * example, 56 pieces against 112 pieces sold over 28 days gives 56 / 4 = 14 days. With no recent
   * sales the divisor is 0, so the double result is Infinity, or NaN when stock is also 0.
   */
  public static double calcDiasInventario(Article article, int dias) {
    return article.getExistencia().getFisica() / calcVentaDiariaPromedio(article, dias);
  }

  /**
   * Average pieces per day over the last dias days. It counts cantidadArmada (assembled pieces) of
   * every sale stamped at or after the start of that window, whether finished or not.
   */
  private static double calcVentaDiariaPromedio(Article article, int dias) {
    Fecha hoy = Dates.getToday();
    int orig = dias;
    // Walks the date back one day per iteration, so with dias = 28 the cutoff is the timestamp of
    // the day 28 days before today.
    while (dias > 0) {
      hoy = hoy.getYesterday();
      dias--;
    }

    Set<String> keySet = article.getEnVenta().keySet();
    long sumaPiezas = 0;
    for (String key : keySet) {
      ArticleSale enVenta = article.getEnVenta().get(key);
      if (enVenta.getVentaTimestamp() != null) {
        // The sale timestamp is stored as an object and parsed through its string form, so it must
        // be a plain integer value or parseLong throws.
        long timestamp = Long.parseLong(enVenta.getVentaTimestamp().toString());
        if (timestamp >= hoy.getTimestamp()) {
          sumaPiezas += enVenta.getCantidadArmada();
        }
      }
    }
    // Divides by the original count because dias was consumed by the loop; dias = 0 gives a
    // division by zero, which yields NaN or Infinity for doubles.
    double prom = (double) sumaPiezas / orig;
    return prom;
  }
  private MaterialDisplayText descriptionText;

  private MaterialDisplayText enCompraLabel;
  private Hyperlink enVentaLabel;

  /**
   * Keeps the warehouse table in step with the article's stock map. Each map key becomes the row's
   * name, an existing row with that name gets its quantity replaced, and a new key adds a row.
   * Rows are only updated or added, never removed.
   */
  private MapChangeListener existListener = new MapChangeListener() {

    @Override
    public void onChanged(MapChangeListener.Change change) {
      if (bodegaTable != null) {
        Set<String> existKeys = getArticulo().getExistenciaData().keySet();
        for (String k : existKeys) {
          (getArticulo().getExistenciaData().get(k)).setName(k);

          boolean kExisted = false;
          for (ExistenciaData act : bodegaTable.getItemList()) {
            if (act.getName().equals(k)) {
              kExisted = true;
              // The quantity is read back under the lower-cased key, so the lookup relies on keys
              // already being lower case.
              double cant = (getArticulo().getExistenciaData().get(k.toLowerCase())).getCantidad();
              act.setCantidad(cant);
              break;
            }
          }
          if (!kExisted) {
            bodegaTable.addItem(getArticulo().getExistenciaData().get(k));
          }
        }
        bodegaTable.getTable().refresh();
      }
    }
  };
  private MaterialTable<ExistenciaData> bodegaTable;
  private MaterialDisplayText idText;
  private ColorBox topBox;
  private MaterialIconButton deleteArticle;
  private MaterialIconButton editarCostos;
  private MaterialDisplayText diasText;
  private MaterialDisplayText promedioText;
  private MaterialEditableText diasEditable;
  private ImageView thumbView;
  private MaterialEditableText keywordsText;
  private MaterialSelector<Categoria> catSelector;
  /**
   * Set while setArticle selects the default category, so the selector's change callback does not
   * write that default back to the database.
   */
  private boolean loadingCategoria;
  private MaterialDisplayText empaqueText;

  public abstract void onBackClicked(ActionEvent event);

  private MaterialDisplayText piezasCorrugado;
  private MaterialEditableText precioText;
  private MaterialEditableText costoText;
  private MaterialEditableText porcentajeText;
  /**
   * Each of these three number listeners mirrors a property change into its text field as the
   * plain double string. The getParent check skips detached panes, and Platform.runLater moves the
   * write onto the JavaFX thread.
   */
  private ChangeListener<Number> precioListener = new ChangeListener<Number>() {
    @Override
    public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
      if (getParent() != null) {
        Platform.runLater(new Runnable() {

          @Override
          public void run() {
            precioText.setText(t1.doubleValue() + "");
          }
        });
      }
    }
  };
  private ChangeListener<Number> costoListener = new ChangeListener<Number>() {
    @Override
    public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
      if (getParent() != null) {
        Platform.runLater(new Runnable() {

          @Override
          public void run() {
            costoText.setText(t1.doubleValue() + "");
          }
        });
      }
    }
  };
  private ChangeListener<Number> porcentajeListener = new ChangeListener<Number>() {
    @Override
    public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
      if (getParent() != null) {
        Platform.runLater(new Runnable() {

          @Override
          public void run() {
            porcentajeText.setText(t1.doubleValue() + "");
          }
        });
      }
    }
  };

  private void setArticulo(Article val) {
    articuloProperty().set(val);
  }

  private Article getArticulo() {
    return articuloProperty().get();
  }

  /**
   * Single entry point for showing an article, or null to show none. It must run after
   * initGraphics, because it fills widgets and reads diasEditable's text.
   */
  public void setArticle(Article article) {
    // Listeners are removed before setArticulo replaces the field, while getArticulo and the saved
    // properties still refer to the old article. Otherwise the old article would keep updating
    // this pane.
    if (getArticulo() != null) {
      getArticulo().getExistenciaData().removeListener(existListener);
      enVentaProperty.removeListener(enVentaListener);
      enCompraProperty.removeListener(enCompraListener);

      getArticulo().costoProperty().removeListener(costoListener);
      getArticulo().porcentajeProperty().removeListener(porcentajeListener);

      // Releases the binding to the previous article's thumbnail; bind on an already bound
      // property would otherwise replace it silently, and null would leave it bound.
      thumbView.imageProperty().unbind();
    }
    setArticulo(article);
    if (article != null) {
      // From here on, changes in the new article's stock map reach existListener, and the
      // thumbnail follows its downloaded image.
      getArticulo().getExistenciaData().addListener(existListener);
      thumbView.imageProperty().bind(article.retrieveDownloadedThumbView().imageProperty());
      if (article.getArticleGroup() != null) {
        groupText.setText(article.getArticleGroup());
      } else {
        groupText.setText("");
      }
      if (article.getKeywords() != null) {
        keywordsText.setText(article.getKeywords());
      } else {
        keywordsText.setText("");
      }
      descriptionText.setText(article.getDescription());
      // Selects the category whose id matches. Because the ids are equal, the selector callback
      // sees no change and writes nothing, so the loading flag is not needed on this branch.
      if (article.getCategoriaId() != null) {
        for (Categoria cac : catSelector.getItems()) {
          if (article.getCategoriaId().equals(cac.getId())) {
            catSelector.getSelectionModel().select(cac);
            break;
          }
        }
      } else {
        // An article without a category shows the first item. The flag stops that selection from
        // being saved as the article's category.
        loadingCategoria = true;
        catSelector.getSelectionModel().select(0);
        loadingCategoria = false;
      }
      idText.setText(article.getId());
      // The handler captures this article, so a later setArticle installs a new handler rather
      // than reusing the old one.
      deleteArticle.setOnAction(new EventHandler<ActionEvent>() {

        @Override
        public void handle(ActionEvent event) {
          String title = "Desactivar artículo";
          String message = "¿Está completamente seguro de eliminar el artículo " + article.getDescription() + "?";
          String pos = "Desactivar";
          // The dialog wording follows the current active flag: an active article is offered
          // deactivation, an inactive one reactivation.
          if (!article.getActive()) {
            title = "Reactivar artículo";
            message = "¿Eest\u00e1 seguro de reactivar el artículo " + article.getDescription() + "?";
            pos = "Reactivar";
          }
          MaterialConfirmDialog dialog = new MaterialConfirmDialog(title, message, pos, "Cancelar") {

            @Override
            public void onDialogShown() {
            }

            @Override
            public void onPositiveButton() {
              // Flips the active flag and pushes only that property to the database, then closes
              // the dialog.
              if (article.getActive()) {
                article.setActive(false);
                article.updateToFirebase(article.activeProperty());
              } else {
                article.setActive(true);
                article.updateToFirebase(article.activeProperty());
              }
              dismiss();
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
          };

          // Extra warning text shown in red inside the confirmation dialog.
          MaterialDisplayText redText = new MaterialDisplayText("Los datos eliminados no se podrán recuperar.");
          redText.setWrapText(true);
          redText.setFontSize(15);
          redText.setColorCode(MaterialColor.material.RED);

          dialog.setCustomContent(redText);
          dialog.unhide();
        }
      });
      editarCostos.setOnAction(new EventHandler<ActionEvent>() {

        @Override
        public void handle(ActionEvent event) {
          // The menu is anchored to the edit button and rebuilt on each click; each item opens its
          // dialog for the captured article.
          MaterialDropdownMenu editMenu = new MaterialDropdownMenu(editarCostos);
          editMenu.addItem(new MaterialDropdownMenuItem("Editar precios") {

            @Override
            public void onItemClick() {
              new PrecioEditDialog(article).unhide();
            }
          });

          editMenu.addItem(new MaterialDropdownMenuItem("Precios PV") {

            @Override
            public void onItemClick() {
              new PuntoVentaPreciosDialog(article).unhide();
            }
          });

          editMenu.addItem(new MaterialDropdownMenuItem("Editar información") {

            @Override
            public void onItemClick() {
              new NewArticleDialog(article.getId()).unhide();
            }
          });
          editMenu.unhide();
        }
      });
      empaqueText.setText(article.getContenido());
      enVenta.setText(Focus.entero.format(article.getEnVentaSuma()));
      enCompra.setText(Focus.entero.format(article.getEnCompraSuma()));
      // Opens a dialog listing every sale in the article's sale map, including finished ones, in a
      // read-only table sorted by sale id.
      enVentaLabel.setOnAction(new EventHandler<ActionEvent>() {

        @Override
        public void handle(ActionEvent event) {
          MaterialConfirmDialog dialog = new MaterialConfirmDialog("Ventas con este artículo", "Éstas son todas las ventas que incluyen al artículo " + article.getDescription() + ":", "Cerrar") {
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
            public void onPositiveButton() {
              dismiss();
            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) {
            }
          };
          MaterialTable<ArticleSale> enVentaTable = new MaterialTable<ArticleSale>() {

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
            }
          };
          MaterialTableColumn idColumn = new MaterialTableColumn<>("ID de venta", 120, "ventaId");
          MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("Piezas solicitadas", 145, "cantidad");
          // Piece counts show as formatted integers at 15px; an empty or null cell has its text
          // cleared so reused cells show no stale numbers.
          cantidadColumn.setCellFactory(column -> {
            return new TableCell<Article, Long>() {

              @Override
              protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                  setStyle(" -fx-font-size:15px;");
                  setText(Focus.entero.format(item));
                } else {
                  setText(null);
                }
              }
            };
          });
          MaterialTableColumn cantidadArmadaColumn = new MaterialTableColumn<>("Piezas armadas", 145, "cantidadArmada");
          cantidadArmadaColumn.setCellFactory(column -> {
            return new TableCell<Article, Long>() {

              @Override
              protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                  setStyle(" -fx-font-size:15px;");
                  setText(Focus.entero.format(item));
                } else {
                  setText(null);
                }
              }
            };
          });
          MaterialTableColumn importeColumn = new MaterialTableColumn<>("Importe", 120, "importePrecio");
          // Amounts use the currency format; empty cells are cleared the same way.
          importeColumn.setCellFactory(column -> {
            return new TableCell<Article, Double>() {

              @Override
              protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                  setStyle("-fx-font-size:15px;");
                  setText(Focus.moneda.format(item));
                } else {
                  setText(null);
                }
              }
            };
          });
          TableColumn<ArticleSale, Boolean> loadedColumn = new TableColumn("Finalizada");
          loadedColumn.setPrefWidth(100);
          // The checkbox column reads each sale's finalizado property directly, so it reflects
          // that flag as it changes.
          loadedColumn.setCellValueFactory((TableColumn.CellDataFeatures<ArticleSale, Boolean> f) -> f.getValue().finalizadoProperty());
          loadedColumn.setCellFactory(tc -> new CheckBoxTableCell<>());

          enVentaTable.setBlue();
          enVentaTable.getTable().getColumns().addAll(idColumn, cantidadColumn, cantidadArmadaColumn, importeColumn, loadedColumn);
          Set<String> keys = article.getEnVenta().keySet();
          for (String key : keys) {
            ArticleSale aux = article.getEnVenta().get(key);
            // Map entries do not carry their own id, so the key is copied into each sale before it
            // is shown and sorted.
            aux.setVentaId(key);
            enVentaTable.addItem(aux);
          }
          // Sorting in place uses idComparator, so the highest sale number appears at the top.
          FXCollections.sort(enVentaTable.getItemList(), idComparator);
          dialog.setCustomContent(enVentaTable.getTable());
          dialog.setDialogWidth(700);
          dialog.unhide();
        }
      });
      // These defaults are overwritten just below. With nothing in sale the link still opens the
      // full history under a different caption.
      enVentaLabel.setText(" " + "en proceso de venta");
      enCompraLabel.setText(" " + "en tránsito");

      if (article.getEnVentaSuma() == 0) {
        enVentaLabel.setText("Ver historial de ventas");
      } else {
        enVenta.setManaged(true);
        enVenta.setVisible(true);
        enVentaLabel.setText("en proceso de venta");
      }
      if (article.getEnCompraSuma() != 0) {
        enCompraBox.setManaged(true);
        enCompraBox.setVisible(true);
      }
      enVentaProperty = article.enVentaProperty();
      enVentaProperty.addListener(enVentaListener);
      enCompraProperty = article.enCompraProperty();
      enCompraProperty.addListener(enCompraListener);
      // More pieces in sale than physically in stock turns the count red and appends a shortage
      // note to the link text.
      if (article.getEnVentaSuma() > article.getExistencia().getFisica()) {
        enVenta.setColorCode(MaterialColor.material.RED);
        enVentaLabel.setText(enVentaLabel.getText() + ", no hay suficientes piezas");
      } else {
        enVenta.setColorCode(MaterialColor.material.BLUE);
      }
      // Both figures use the window length typed in diasEditable; its text must parse as a plain
      // int here.
      diasText.setText("Días inventario: " + Focus.generico.format(calcDiasInventario(article, Integer.parseInt(diasEditable.getText()))));
      promedioText.setText("Venta diaria promedio: " + Focus.generico.format(calcVentaDiariaPromedio(article, Integer.parseInt(diasEditable.getText()))));

      // The warehouse table is rebuilt from scratch for each article, naming every entry after its
      // map key as existListener does.
      bodegaTable.removeAllItems();

      Set<String> existKeys = article.getExistenciaData().keySet();
      for (String k : existKeys) {
        (article.getExistenciaData().get(k)).setName(k);
        bodegaTable.addItem(article.getExistenciaData().get(k));
      }
      piezasCorrugado.setText(article.getCantidadCorrugado() + " piezas por corrugado");

      // Cost and percentage start from the current values; the listeners added next keep them
      // current.
      costoText.setText(article.getCosto() + "");
      porcentajeText.setText(article.getPorcentaje() + "");

      article.costoProperty().addListener(costoListener);
      article.porcentajeProperty().addListener(porcentajeListener);
    }
  }

  /**
   * Creates and lays out every widget once. Several fields assigned here are used by setArticle
   * and the listeners, so this must run first, as the constructor does.
   */
  private void initGraphics() {

    costoText = new MaterialEditableText("Costo");
    porcentajeText = new MaterialEditableText("Porcentaje");
    precioText = new MaterialEditableText("Precio");
    costoText.setTextFormat(Focus.moneda);
    precioText.setTextFormat(Focus.moneda);
    porcentajeText.setTextFormat(Focus.porcentaje);
    costoText.setEditable(false);
    precioText.setEditable(false);
    porcentajeText.setEditable(false);
    // Clicking a warehouse row opens an inline editor for that row's stock.
    bodegaTable = new MaterialTable<ExistenciaData>() {

      @Override
      public void onItemClicked(ExistenciaData exData, MouseEvent event) {
        updateFirebaseExistencia(exData, event);
      }

      @Override
      public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
      }

      @Override
      public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
      }
    };

    bodegaTable.setBlue();
    // Registers the warehouse table under the function key "article/ver_existencias"; the delete
    // and edit buttons get their own keys below.
    AppFunction function = new AppFunction("article/ver_existencias");
    function.setNode(bodegaTable);
    MaterialTableColumn<Bodega, String> columna = new MaterialTableColumn<>("Bodega", 200, "name");
    TableColumn<ExistenciaData, ExistenciaData> parentColumn = new TableColumn("Existencia");
    parentColumn.setPrefWidth(370);
    // The cell value is the whole row object rather than one field, so the cell factory can read
    // its quantity.
    parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue()));
    parentColumn.setCellFactory(column -> {
      return new TableCell<ExistenciaData, ExistenciaData>() {

        private HBox graphic;
        private MaterialDisplayText nameLabel;
        private MaterialDisplayText loteLabel;
        private MaterialDisplayText parentLabel;
        private MaterialDisplayText unitLabel;
        private FlatButton dButton = new FlatButton("Ver lotes");

        {
          dButton.setColorCode(MaterialColor.material.GREEN);
          graphic = new HBox();
          nameLabel = new MaterialDisplayText("");
          nameLabel.setFontSize(19);
          nameLabel.setColorCode(MaterialColor.material.BLACK_87);
          parentLabel = new MaterialDisplayText("");
          parentLabel.setFontSize(16);
          parentLabel.setColorCode(MaterialColor.material.INDIGO);
          unitLabel = new MaterialDisplayText("");
          unitLabel.setFontSize(18);
          unitLabel.setColorCode(MaterialColor.material.INDIGO);
          loteLabel = new MaterialDisplayText("");
          unitLabel.setPrefHeight(30);
          unitLabel.setAlignment(Pos.CENTER_LEFT);
          graphic.getChildren().addAll(unitLabel);
          loteLabel.setFontSize(14);
          loteLabel.setColorCode(MaterialColor.material.GREEN);
          loteLabel.setFontWeight(FontWeight.MEDIUM);

          setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        private final Label createLabel(String color) {
          Label label = new Label();
          VBox.setVgrow(label, Priority.ALWAYS);
          label.setMaxWidth(Double.MAX_VALUE);
          label.setAlignment(Pos.CENTER);
          return label;
        }

        // A null row shows no graphic; otherwise only the quantity label, formatted as "N piezas",
        // is placed in the graphic.
        @Override
        public void updateItem(ExistenciaData exData, boolean empty) {
          if (exData == null) {
            setGraphic(null);
          } else {
            double total = (exData.getCantidad());
            unitLabel.setText(Focus.entero.format(total) + " piezas");
            setGraphic(graphic);
          }
        }
      };

    });

    bodegaTable.getTable().getColumns().add(columna);

    bodegaTable.getTable().getColumns().add(parentColumn);

    setPadding(new Insets(0));
    enVentaLabel = new Hyperlink("");
    enVentaLabel.setCursor(Cursor.HAND);
    enVenta = new MaterialDisplayText("");
    enCompra = new MaterialDisplayText("");
    enCompraLabel = new MaterialDisplayText("");
    enVentaBox = new HBox(enVenta, enVentaLabel);
    enCompraBox = new HBox(enCompra, enCompraLabel);
    VBox otherBox = new VBox();
    ScrollPane scroll = new ScrollPane(otherBox);
    scroll.getStyleClass().add("material-scroll");
    scroll.setFitToWidth(true);
    otherBox.setPadding(new Insets(0));
    VBox diasBox = new VBox();
    diasText = new MaterialDisplayText("");

    diasText.setColorCode(MaterialColor.material.INDIGO);
    promedioText = new MaterialDisplayText("");
    promedioText.setColorCode(MaterialColor.material.INDIGO);
    diasBox.getChildren().addAll(diasText, promedioText);
    diasText.setFontSize(15);
    promedioText.setFontSize(15);
    // Window length in days for the inventory figures, defaulting to 28 below.
    diasEditable = new MaterialEditableText("Días") {

      @Override
      public void onSave(String newValue) {
        // Re-apply the current article so the day-based figures are recalculated
        if (getArticulo() != null) {
          Article a = getArticulo();
          // Clearing first detaches every listener from the article, so re-applying it does not
          // register them twice.
          setArticle(null);
          setArticle(a);
        }
      }
    };
    diasEditable.setPrefWidth(130);
    diasEditable.setTextFormat(Focus.entero);
    // Needs a value before the constructor calls setArticle, because setArticle parses this text.
    diasEditable.setText("28");
    thumbView = new ImageView();
    thumbView.setFitWidth(300);
    thumbView.setPreserveRatio(true);
    thumbView.setSmooth(true);
    thumbView.setCache(true);
    enVenta.setFontSize(18);
    enVenta.setColorCode(MaterialColor.material.INDIGO);
    enCompra.setColorCode(MaterialColor.material.BLUE);
    enCompra.setFontSize(18);
    enCompraLabel.setFontSize(15);
    enCompraLabel.setColorCode(MaterialColor.material.BLUE);
    editarCostos = new MaterialIconButton("ic_edit");
    new MaterialTooltip("Editar artículo", editarCostos);
    AppFunction exx = new AppFunction("article/edicion");
    exx.setNode(editarCostos);
    deleteArticle = new MaterialIconButton("ic_delete");
    AppFunction functionDel = new AppFunction("article/delete");
    functionDel.setNode(deleteArticle);
    topBox = new ColorBox();
    topBox.setColor(MaterialColor.material.TEAL.getStandardWebCode());
    descriptionText = new MaterialDisplayText("Descripción");
    descriptionText.setColorCode(MaterialColor.material.WHITE);
    descriptionText.setFontWeight(FontWeight.MEDIUM);
    descriptionText.setFontSize(22);
    idText = new MaterialDisplayText("");
    idText.setMinWidth(55);
    idText.setFontSize(19);
    idText.setColorCode(MaterialColor.material.WHITE);
    HBox sss = new HBox();
    HBox.setHgrow(sss, Priority.ALWAYS);
    empaqueText = new MaterialDisplayText("");
    empaqueText.setFontSize(16);
    empaqueText.setColorCode(new MaterialColor("#B2DFDB"));
    VBox nameBox = new VBox(descriptionText, empaqueText);
    MaterialIconButton backButton = new MaterialIconButton("ic_arrow_back");
    backButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        onBackClicked(event);
      }
    });
    HBox hBox = new HBox(backButton, idText, nameBox, sss, deleteArticle, editarCostos);
    hBox.setPadding(new Insets(16));
    hBox.setAlignment(Pos.CENTER_LEFT);
    topBox.getChildren().add(hBox);
    this.getChildren().add(topBox);

    piezasCorrugado = new MaterialDisplayText("");
    MaterialLabel catLabel = new MaterialLabel("Categoría");
    // Lists categories by name. A user selection is saved only when it differs from the stored id,
    // followed by a confirmation toast.
    catSelector = new MaterialSelector<Categoria>(catLabel) {
      @Override
      public String getDataString(Categoria valor) {
        return valor.getName();
      }

      @Override
      public void onSelectionChange(Categoria valor) {
        // Ignores selections while no article is shown or while setArticle is choosing the
        // default.
        if (getArticulo() != null && !loadingCategoria) {
          if (getArticulo().getCategoriaId() == null
                  || !getArticulo().getCategoriaId().equals(valor.getId())) {
            getArticulo().setCategoriaId(valor.getId());
            getArticulo().putUpdate(getArticulo().categoriaIdProperty());
            getArticulo().updateToFirebase();
            new MaterialToast("La categoría se actualizó con éxito").unhide();
          }
        }
      }
    };
    VBox edBox = new VBox(new VBox(catLabel, catSelector));

    catSelector.setPrefWidth(320);
    // Saving pushes only the keywords property, then confirms with a toast; an empty string is
    // saved as is.
    keywordsText = new MaterialEditableText("Palabras clave") {
      @Override
      public void onSave(String newValue) {
        if (getArticulo() != null) {
          getArticulo().setKeywords(newValue);
          getArticulo().putUpdate(getArticulo().keywordsProperty());
          getArticulo().updateToFirebase();
          new MaterialToast("Se actualizaron las palabras clave con éxito").unhide();
        }
      }
    };

    groupText = new MaterialEditableText("Grupo de descuento") {

      @Override
      public void onSave(String newValue) {
        if (getArticulo() != null) {
          // Blank input is skipped; other input is trimmed before it is saved.
          if (!newValue.trim().equals("")) {
            getArticulo().setArticleGroup(newValue.trim());
            getArticulo().putUpdate(getArticulo().articleGroupProperty());
            getArticulo().updateToFirebase();
          }
        }

      }
    };
    // Both fields accept any characters, with length limits of 300 for the group and 200 for the
    // keywords.
    groupText.allowEverything();
    groupText.setLimite(300);
    keywordsText.allowEverything();
    keywordsText.setLimite(200);

    edBox.getChildren().add(keywordsText);
    edBox.getChildren().add(groupText);

    // The selector's items are bound to the category query, so they track that query's list.
    FirebaseGlobal.getCategoriaQuery().bindObservableList(catSelector.getItems());
    piezasCorrugado.setColorCode(MaterialColor.material.INDIGO);
    piezasCorrugado.setFontSize(15);
    piezasCorrugado.setFontWeight(FontWeight.MEDIUM);
    HBox precios = new HBox(costoText, porcentajeText);
    costoText.setPrefWidth(130);
    precioText.setPrefWidth(130);
    porcentajeText.setPrefWidth(130);
    piezasCorrugado.setPadding(new Insets(8));
    StackPane mmm = new StackPane(thumbView);
    mmm.setPrefWidth(600);
    otherBox.getChildren().add(mmm);
    RaisedButton imageButton = new RaisedButton("Subir imagen");

    imageButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        // Runs the upload on a separate thread so the JavaFX thread is not blocked during the file
        // chooser and transfer.
        Thread th = new Thread(new Runnable() {
          @Override
          public void run() {

            // The full photo is stored under the article key. Only after that succeeds is a
            // resized copy uploaded as the thumbnail.
            FireStorage.uploadFileFromChooser("Subiendo foto", "/photos/files/" + getArticulo().getKey() + ".jpg", FireStorage.TYPE_IMAGE_JPEG, new FireStorage.UploadCallback() {
              @Override
              public void onUploadSuccess(String downloadURL, File file) {
                byte[] array = ImageScaler.resizeImageFromFile(file, 400, 3000);
                FireStorage.uploadBytes(array, "/photos/files/thumb_" + getArticulo().getKey() + ".jpg", FireStorage.TYPE_IMAGE_JPEG, new FireStorage.UploadCallback() {

                  @Override
                  public void onUploadSuccess(String downloadSmall, File fi) {
                    // Both URLs and the current time in milliseconds, stored as a string, are
                    // written to the article record in one partial update.
                    Map<String, Object> d = new HashMap<>();
                    d.put("thumbUrl", downloadSmall);
                    d.put("imageUrl", downloadURL);
                    d.put("thumbTime", System.currentTimeMillis() + "");
                    Firebase.getReference("/articles/" + getArticulo().getKey()).updateChildrenAsync(d);

                    // The toast is created on the JavaFX thread because this callback runs outside
                    // it.
                    Platform.runLater(new Runnable() {
                      @Override
                      public void run() {
                        new MaterialToast("¡Foto actualizada!").unhide();
                      }
                    });
                  }

                  @Override
                  public void onUploadError(String reason) {
                  }
                });
              }

              @Override
              public void onUploadError(String reason) {
                System.err.println("Error uploading photo!");
              }
            });

          }
        });
        th.start();
      }
    });
    otherBox.getChildren().add(imageButton);
    VBox bodyBox = new VBox();
    bodyBox.setPadding(new Insets(24));
    bodyBox.getChildren().add(precios);
    bodyBox.getChildren().add(piezasCorrugado);
    bodyBox.getChildren().add(new HBox(diasEditable, diasBox));
    bodyBox.getChildren().add(enVentaBox);
    bodyBox.getChildren().add(enCompraBox);
    bodyBox.getChildren().add(bodegaTable);
    RaisedButton agregarExistenciaButton = new RaisedButton("Agregar existencia");
    bodyBox.getChildren().add(agregarExistenciaButton);
    // Opens a dialog to set the stock of one warehouse, choosing from the warehouses in the global
    // warehouse query.
    agregarExistenciaButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        MaterialFullSelector<Bodega> bodegaSelector = new MaterialFullSelector<Bodega>("Almacén") {

          @Override
          public String getItemString(Bodega val) {
            return val.getNombre();
          }

          @Override
          public void onItemSelectedChange(Bodega val) {

          }

          @Override
          public ArrayList<Bodega> getItemList() {
            return null;
          }
        };
        bodegaSelector.getSelector().setPrefWidth(400);
        for (Bodega ss : FirebaseGlobal.getBodegaQuery().getQueryList()) {
          bodegaSelector.getSelector().addItem(ss);
        }
        MoneyTextField dataField = new MoneyTextField("Piezas");
        dataField.setFocusFormat(Focus.entero);
        dataField.setValue(0);

        MaterialConfirmDialog addExistDialog = new MaterialConfirmDialog("Agregar existencia", "Selecciona la bodega y escribe la cantidad para definir la existencia.", "Agregar", "Cancelar") {

          @Override
          public void onDialogShown() {

          }

          @Override
          public void onPositiveButton() {
            // Without a selected warehouse a toast asks for one and nothing is written.
            Bodega sele = bodegaSelector.getSelector().getSelectionModel().getSelectedItem();
            if (sele == null) {
              new MaterialToast("Selecciona un almacén primero").unhide();
              return;
            }
            ExistenciaData data = new ExistenciaData();
            // The typed amount is floored to whole pieces, so 12.7 becomes 12.
            data.setCantidad((int) Math.floor(dataField.getValue()));
            // setValue replaces the whole entry at the article id and lower-cased warehouse name,
            // so this sets the stock rather than adding to it.
            Firebase.getReference("/article-inventory/" + getArticulo().getId() + "/" + sele.getNombre().toLowerCase()).setValue(data).addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {

                // The completion callback may arrive off the JavaFX thread, so the success or
                // error toast is shown through runLater.
                Platform.runLater(new Runnable() {
                  @Override
                  public void run() {
                    if (task.isSuccessful()) {
                      new MaterialToast("Existencia actualizada con éxito", MaterialToast.LENGTH_LONG).unhide();
                    } else {
                      new MaterialToast("Hubo un error. Reinténtalo más tarde.", 7000).unhide();
                    }
                  }
                });

              }
            });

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
        };

        addExistDialog.setCustomContent(new VBox(bodegaSelector, dataField));
        addExistDialog.unhide();

      }
    });
    bodyBox.getChildren().add(edBox);
    otherBox.getChildren().add(bodyBox);

    getChildren().add(scroll);
  }

  /**
   * Builds an empty pane; setArticle can fill it later.
   */
  public ArticleInfoPane() {
    this(null);
  }

  /**
   * initGraphics must come before setArticle, which fills the widgets it creates.
   */
  public ArticleInfoPane(Article article) {
    initGraphics();
    setArticle(article);
  }

  /**
   * Shows a dropdown anchored on the clicked node, holding a field prefilled with the row's
   * current quantity.
   */
  private void updateFirebaseExistencia(ExistenciaData exData, MouseEvent event) {
    MaterialDropdownMenu menu = new MaterialDropdownMenu((Region) event.getSource());
    MoneyTextField existenciaField = new MoneyTextField(exData.getName());
    existenciaField.setFocusFormat(Focus.entero);
    existenciaField.setText(Focus.entero.format(exData.getCantidad()));
    existenciaField.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        // Pressing Enter in the field sends the value, truncated to an int, to the inventory
        // adjustment for the warehouse found by the row's name, then closes the menu.
        AjusteInventario.adjustInventory(getArticulo(), FirebaseGlobal.findBodegaByName(exData.getName()), (int) existenciaField.getValue());

        menu.hideMenu();
      }
    });
    menu.addNodeAsItem(existenciaField);
    existenciaField.setPadding(new Insets(12));
    menu.unhide();
  }
}
