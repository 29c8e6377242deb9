/*
 * Shows a confirm dialog where the user types in a search field to narrow a live list of providers
 * and then picks one. The list comes from FirebaseGlobal.getProviderQuery(). It is filtered by the
 * search text against the commercial or business name, sorted by commercial name and shown in a
 * card-style table. Whenever the sorted list gains or loses rows the first row is selected, so
 * Enter in the search field or the positive button confirms the top match. Subclasses receive the
 * choice through onProviderSelected, which runs before the dialog is dismissed.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.StringTrimmer;

public abstract class ProviderSelectorDialog extends MaterialConfirmDialog {

  /**
   * The selection in this table decides which provider the positive button hands to
   * onProviderSelected.
   */
  private MaterialDesignTable<Provider> clienteTable;

  @Override
  public void onDialogKeyReleased(KeyEvent event) {

  }

  @Override
  public void onDialogKeyPressed(KeyEvent event) {

  }

  /**
   * Called only from onPositiveButton, with a non-null provider, just before dismiss().
   */
  public abstract void onProviderSelected( Provider selectedClient );

  public ProviderSelectorDialog() {

    super("Selección de Proveedor", "Busca y selecciona un proveedor:", "Seleccionar", "Cancelar");

    MaterialTextField searchField = new MaterialTextField("Busca un proveedor");
    searchField.allowEverything();
    searchField.setPrefWidth(500);
    // Enter in the search field takes the same confirm path as the positive button, so it accepts
    // the currently highlighted row.
    searchField.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        onPositiveButton();
      }
    });

    clienteTable = new MaterialDesignTable<Provider>() {
      @Override
      public Property[] getObservedProperties(Provider sucursal) {
        return null;
      }

      @Override
      public Node getLayout() {

        MaterialDisplayText nombreText = new MaterialDisplayText("");
        MaterialDisplayText emailText = new MaterialDisplayText("");
        MaterialDisplayText razonText = new MaterialDisplayText("");
        MaterialDisplayText idText = new MaterialDisplayText("");

        nombreText.setId("nombre_text");
        razonText.setId("razon_text");
        emailText.setId("email_text");
        idText.setId("id_text");

        idText.setFontSize(16);
        nombreText.setFontSize(16);
        nombreText.setFontWeight(FontWeight.MEDIUM);
        razonText.setFontSize(16);
        nombreText.setColorCode(MaterialColor.material.BLACK_87);
        emailText.setFontSize(15);
        emailText.setFontWeight(FontWeight.MEDIUM);
        idText.setColorCode(MaterialColor.material.BLACK_54);

        VBox tipoBox = new VBox( idText );
        tipoBox.setPrefWidth(70);

        return new HBox(
                tipoBox,
                new VBox(
                nombreText,
                razonText,
                emailText
        ) );
      }

      @Override
      public void fillGraphic(Node graphic, Provider value) {
        ((MaterialDisplayText)graphic.lookup( "#nombre_text")).setText(value.getNombreComercial() );
        // With no business name the text is cleared and made unmanaged, so the VBox places the
        // email line right under the name instead of leaving an empty gap.
        if( value.getRazonSocial() != null ) {
          ((MaterialDisplayText)graphic.lookup( "#razon_text")).setText(value.getRazonSocial() );
          ((MaterialDisplayText)graphic.lookup( "#razon_text")).setManaged( true );
        }
        else {
          ((MaterialDisplayText)graphic.lookup( "#razon_text")).setText("");
          ((MaterialDisplayText)graphic.lookup( "#razon_text")).setManaged( false );
        }
        ((MaterialDisplayText)graphic.lookup( "#email_text")).setText(value.getSpawn().getEmail() );
        ((MaterialDisplayText)graphic.lookup( "#id_text")).setText(value.getKey() );
      }

      @Override
      public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

      }

      @Override
      public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

      }
    };

    ObservableList<Provider> originalList = FXCollections.observableArrayList();
    FirebaseGlobal.getProviderQuery().bindObservableList( originalList );
    FilteredList<Provider> filteredList = new FilteredList<>(originalList);
    // The predicate is rebuilt each time the text property changes. The lambda passes the current
    // search text through StringTrimmer.trim and lowercases it, so typing "ACME" matches "Acme
    // Store".
    filteredList.predicateProperty().bind(
            Bindings.createObjectBinding( () ->
                    item -> filtrarProviders( item, StringTrimmer.trim( searchField.getText()).toLowerCase() ),
                    searchField.textField().textProperty() )
    );

    // String.compareTo is case-sensitive, so "Zeta" sorts before "acme".
    SortedList<Provider> sortedList =  new SortedList<>(filteredList, (o1, o2) -> o1.getNombreComercial().compareTo( o2.getNombreComercial() ) );

    sortedList.addListener(new ListChangeListener<Provider>() {
      @Override
      public void onChanged(Change<? extends Provider> c) {

        // Only the first sub-change is examined. If it added or removed rows and any rows remain,
        // row 0 is selected, which keeps a selection after every new filter.
        if( c.next() ) {
          if (c.wasAdded() || c.wasRemoved()) {

            if (sortedList.size() > 0)
              clienteTable.getTable().getSelectionModel().select( 0 );
          }
        }
      }
    });

    clienteTable.setItemList( sortedList );

    clienteTable.setTitle("Lista de proveedores");

    setDialogWidth(550);
    setCustomContent( new VBox(
            searchField,
            clienteTable
    ) );
  }

  @Override
  public void onDialogShown() {

  }

  @Override
  public void onNegativeButton() {
    super.onNegativeButton();

  }

  @Override
  public void onDialogHidden() {

  }

  @Override
  public void onPositiveButton() {

    // With nothing selected the dialog stays open and only shows a toast.
    if( clienteTable.getSelectedItem() != null ) {
      onProviderSelected( clienteTable.getSelectedItem() );
      dismiss();
    }
    else
      new MaterialToast( "Escoge un proveedor de la lista primero" ).unhide();

  }

  /**
   * Matches when either name contains the lowercased text, and a null business name is simply
   * skipped. An empty text matches every provider, since contains("") is true.
   */
  private boolean filtrarProviders( Provider cliente, String text ) {
    return ( cliente.getNombreComercial().toLowerCase().contains(text) ||
            (cliente.getRazonSocial() != null && cliente.getRazonSocial().toLowerCase().contains(text) ) );
  }
}
