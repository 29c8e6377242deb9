/*
 * Shows the counter-sales screen for one day: a date selector, a button that runs
 * CorteController.generateCorte(), a running total and a table of that day's sales. The table is
 * fed by a Firebase query on "mostrador", ordered by timeStamp and limited to the selected day.
 * Changing the date stores it and rebuilds the query. The total is a binding over the same list,
 * recomputed when rows change or when a sale's articles property changes. Clicking a sale opens
 * VentaMostradorDetalleDialog. addSale, showSearchDialog and setTotalSuma manage a cart of
 * ArticleSale rows, with stock checked against a warehouse named "Principal".
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleDialog;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * Ventana de punto de venta.
 */
public class PuntoVenta extends BorderPane {

  private MaterialDisplayText totalDisplay;
  private MaterialDesignTable<ArticleSale> articleTable;

  /**
   * The day whose sales are shown. It starts as today on first access and is read again by the
   * query each time resetQuery rebuilds it.
   */
  private ObjectProperty<Fecha> selectedDate;

  /**
   * The current live query. resetQuery kills it before replacing it, so only the latest date feeds
   * the table.
   */
  private FirebaseQuery<VentaMostrador> ventasQuery;

  private MaterialDesignTable<VentaMostrador> ventasMostrador = new MaterialDesignTable<VentaMostrador>() {
    @Override
    public Property[] getObservedProperties(VentaMostrador ventaMostrador) {
      return null;
    }

    @Override
    public Node getLayout() {

      MaterialDisplayText userText = new MaterialDisplayText( "" );
      userText.setId( "user_text" );
      userText.setFontSize( 15 );
      userText.setColorCode( MaterialColor.material.INDIGO );

      MaterialDisplayText idText = new MaterialDisplayText( "" );
      idText.setId("id_text");
      idText.setFontSize( 18 );


      MaterialDisplayText totalText = new MaterialDisplayText( "" );
      totalText.setId( "total_text" );
      totalText.setFontSize( 20 );
      totalText.setColorCode( MaterialColor.material.BLACK_87 );


      MaterialDisplayText fechaText = new MaterialDisplayText( "" );
      fechaText.setId("fecha_text");
      fechaText.setFontSize( 18 );
      fechaText.setColorCode( MaterialColor.material.TEAL );

      idText.setPrefWidth( 78 );

      userText.setPadding( new Insets( 0, 12, 0, 0 ) );

      return new HBox(
              idText,
              new VBox(
                      totalText,
                      new HBox(
                              userText,
                              fechaText
                      ) )
      );
    }

    @Override
    public void fillGraphic(Node graphic, VentaMostrador value) {

      ((MaterialDisplayText)graphic.lookup( "#id_text")).setText( value.getKey() );

      // A user whose name is the text "null", in any letter case, is shown as "-", the same as a
      // missing user.
      if( value.getUser() != null && !value.getUser().getName().toLowerCase().equals( "null" ) ) {
        ((MaterialDisplayText) graphic.lookup("#user_text")).setText(value.getUser().getName());
      }
      else
        ((MaterialDisplayText)graphic.lookup( "#user_text")).setText( "-" );

      // Sums unit final price times quantity over the sale's articles. For example, 2 × 10.50 plus
      // 1 × 4.00 shows 25.00.
      double suma = 0;
      for( ArticleSale sale : value.getArticles() ) {
        suma += sale.getPrecioUnitarioFinal() * sale.getCantidad();
      }

      ((MaterialDisplayText)graphic.lookup( "#total_text")).setText( Focus.moneda.format( suma ) );
      ((MaterialDisplayText)graphic.lookup( "#fecha_text")).setText( Fecha.fromTimestamp( value.getLongTimeStamp() ).getHora().getAndroidLikeFormat() + ", " + Fecha.fromTimestamp( value.getLongTimeStamp() ).getFullSpanishDate()  );
    }

    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

    }

    @Override
    public void onItemClicked( VentaMostrador e, MouseEvent event ) {
     new VentaMostradorDetalleDialog( e ).unhide();
    }
  };

  /**
   * Adds one unit of the chosen article to the cart. Stock is read only from the warehouse whose
   * name equals "Principal", ignoring case; without such a warehouse nothing is added.
   */
  private void addSale( ArticleSale sale ) {

    Article article = FirebaseGlobal.findArticle( sale.getId() );

    // Set on the incoming sale object before the duplicate check, so it applies whether the
    // article is new or already in the cart.
    sale.setExtraPricePercentage( 5 );

    Bodega bod = null;

    // encontrar bodega principal
    for( Bodega b : article.getExistencia().getBodegas() ) {
      if( b.getNombre().equalsIgnoreCase( "Principal" ) ) {
        bod = b;
        break;
      }
    }

    if( bod == null ) {
      new MaterialToast( "No hay existencia de " + sale.getDescription() + " " + sale.getContenido() ).unhide();
      return;
    }

    // An article already in the cart is incremented instead of being added twice. With 3 physical
    // units, quantity 2 becomes 3, while quantity 3 is refused with a toast.
    for( ArticleSale s : articleTable.getAllItems() ) {
      if( s.getId().equals( sale.getId() ) ) {

        if( bod.getFisica() >= (s.getCantidad() + 1) ) {

          s.setCantidad(s.getCantidad() + 1);
          setTotalSuma();

          articleTable.getTable().getSelectionModel().select( s );

          MaterialDesign.audio.power_up.play();
        }
        else {
          new MaterialToast( "Ya no hay más piezas de " + s.getDescription() + " " + s.getContenido() + " disponibles" ).unhide();
        }
        return;
      }
    }

    // A new row needs at least one physical unit. It starts at quantity 1 and is selected as the
    // last row.
    if( bod.getFisica() > 0 ) {

      sale.setCantidad( 1 );


      articleTable.addItem( sale );
      articleTable.getTable().getSelectionModel().selectLast();

      MaterialDesign.audio.power_up.play();
    }
    else {
      new MaterialToast( "No hay existencia de " + sale.getDescription() + " " + sale.getContenido() ).unhide();
    }
  }


  private void showSearchDialog() {

    ArticleDialog.getGlobalArticleDialog( new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {

        // The dialog's event must be an ObjectEvent carrying the chosen Article. That article is
        // turned into an ArticleSale and handed to addSale.
        Article selected = (Article )((ObjectEvent) event ).getObject();

        ArticleSale onSale = selected.getArticleSale( );

        addSale( onSale );
      }
    } ).unhide();

  }




  public ObjectProperty<Fecha> selectedDateProperty() {
    if (selectedDate == null) {
      selectedDate = new SimpleObjectProperty<>(this, "selectedDate");
      selectedDate.set( Dates.getToday() );
    }
    return selectedDate;
  }

  public void setSelectedDate(Fecha val) {
    selectedDateProperty().set(val);
  }

  public Fecha getSelectedDate() {
    return selectedDateProperty().get();
  }


  /**
   * Rebuilds the sales query for the selected day. Clearing the list and killing the old query
   * first keeps rows from the previous date out of the list that the new query fills.
   */
  private void resetQuery() {

    if( ventasMostrador != null )
      ventasMostrador.getItemList().clear();

    if( ventasQuery != null )
      ventasQuery.kill();

    ventasQuery = new FirebaseQuery<VentaMostrador>( VentaMostrador.class ) {
      @Override
      public DatabaseReference getFirebaseReference() {
        return Firebase.getReference("mostrador" );
      }

      @Override
      public Query getQueryFilters() {
        // The range covers the selected day, from its timestamp up to one less than tomorrow's. A
        // sale stamped exactly at the next midnight therefore falls on the next day.
        return Firebase.getReference("mostrador" )
                .orderByChild("timeStamp")
                .startAt(PuntoVenta.this.getSelectedDate().getTimestamp())
                .endAt(PuntoVenta.this.getSelectedDate().getTomorrow().getTimestamp() - 1);
      }

      @Override
      public void onItemsInserted(ArrayList<VentaMostrador> list)
      {

      }
    };

    ventasQuery.query();
    ventasQuery.bindObservableList( ventasMostrador.getItemList() );
  }

  public PuntoVenta() {

    ventasMostrador.getTable().setPrefHeight( 1080 );

    // The extractor makes the list report a change whenever any sale's articles property changes,
    // not only when sales are added or removed, which keeps the top total current.
    ventasMostrador.setItemList(
            FXCollections.observableArrayList( (VentaMostrador param) -> {
              return new Observable[]{
                      param.articlesProperty()
              };
            })
    );

    // Sums getImporteFinal over the listed sales. The binding watches this exact list instance,
    // which is why resetQuery clears the list instead of replacing it.
    final DoubleBinding binding = Bindings.createDoubleBinding(
            () -> ventasMostrador.getItemList().stream()
                    .collect(Collectors.summingDouble( value -> value.getImporteFinal() )),
              ventasMostrador.getItemList() );

    // Runs after setItemList so the query binds to the list that the total depends on.
    resetQuery();


    MaterialDateSelector selc = new MaterialDateSelector( Dates.getToday() ) {
      @Override
      public void onDateChanged(Fecha fecha) {
        // The date is stored before resetQuery because the query filters read getSelectedDate().
        PuntoVenta.this.setSelectedDate( fecha );

        PuntoVenta.this.resetQuery();
      }
    };

    RaisedButton corteButton = new RaisedButton( "Corte" );
    corteButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        new MaterialToast( "¡Haciendo el corte!" ).unhide();
        CorteController.generateCorte();
      }
    });

    // An empty box that grows to take the spare width, pushing the total to the right edge.
    HBox spannn = new HBox();
    HBox.setHgrow( spannn, Priority.ALWAYS );

    MaterialDisplayText sumaTotal = new MaterialDisplayText( "$ 0.00" );
    sumaTotal.setFontSize( 20 );
    sumaTotal.setColorCode( MaterialColor.material.TEAL );
    sumaTotal.textProperty().bind(
            Bindings.format(
                    R.MONEDA + " %,.2f",
                    binding )
    );

    setTop( new HBox(
        selc,
            corteButton,
            spannn,
            sumaTotal
    ) );

    setCenter( ventasMostrador );
  }

  /**
   * Adds getImportePrecio of every cart row and writes the formatted amount to totalDisplay.
   * addSale calls it after raising a row's quantity.
   */
  public void setTotalSuma() {

    double suma = 0;

    for( ArticleSale sale : articleTable.getAllItems() )
      suma += sale.getImportePrecio();

    System.err.println( Focus.moneda.format( suma ) + " sumadddd" );

    totalDisplay.setText( Focus.moneda.format( suma ) );
  }
}
