/*
 * Shows a confirm dialog in which the user searches the shared client list and picks one client,
 * which is passed to the subclass through onClienteSelected. The constructor builds a pipeline.
 * The client query fills a plain observable list, a FilteredList narrows it by the search text, a
 * SortedList orders it by nombreComercial, and the table shows the sorted view. Whenever rows are
 * added or removed the first row is selected, so pressing Enter in the search field, which calls
 * onPositiveButton, takes the top match. Confirming without a selection only shows a toast and
 * leaves the dialog open.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.Observable;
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

public abstract class ClienteSelectorDialog extends MaterialConfirmDialog{

    private MaterialDesignTable<Cliente> clienteTable;
    
    @Override
    public void onDialogKeyReleased(KeyEvent event) {
     
    }
    
    @Override
    public void onDialogKeyPressed(KeyEvent event){
   
    }
    
    public ClienteSelectorDialog(){
        super("Selección de Cliente", "Busca y selecciona un cliente:", "Seleccionar", "Cancelar");
        MaterialTextField searchField = new MaterialTextField("Busca un cliente");
        searchField.allowEverything();
        searchField.setPrefWidth(500);
        // Enter in the search field confirms the current selection, which the sorted-list listener
        // below keeps on the first match.
        searchField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        
        clienteTable = new MaterialDesignTable<Cliente>() {
            @Override
            public Property[] getObservedProperties(Cliente t) {
                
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
                
                VBox tipoBox = new VBox(idText);
                tipoBox.setPrefWidth(70);
                
                // The id sits in a fixed 70-pixel column on the left, with the name, razón social
                // and email stacked to its right; fillGraphic finds each text by the id set above.
                return new HBox(tipoBox, new VBox(nombreText, razonText, emailText));
            }

            @Override
            public void fillGraphic(Node graphic, Cliente value) {
                ((MaterialDisplayText)graphic.lookup("#nombre_text")).setText(value.getNombreComercial());
                // When razón social is null the text is emptied and unmanaged, so it takes no
                // layout space instead of leaving a blank line between name and email.
                if(value.getRazonSocial() != null){
                    ((MaterialDisplayText)graphic.lookup("#razon_text")).setText(value.getRazonSocial());
                    ((MaterialDisplayText)graphic.lookup("#razon_text")).setManaged(true);
                }
                else{
                    ((MaterialDisplayText)graphic.lookup("#razon_text")).setText("");
                    ((MaterialDisplayText)graphic.lookup("#razon_text")).setManaged(false);
                }
                ((MaterialDisplayText)graphic.lookup("#email_text")).setText(value.getSpawn().getEmail());
                ((MaterialDisplayText)graphic.lookup("#id_text")).setText(value.getKey());
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
                
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
                
            }
            
        };
        
        ObservableList<Cliente> originalList = FXCollections.observableArrayList();
        // The client query keeps this list filled; the filtered and sorted views below only read
        // from it.
        FirebaseGlobal.getClienteQuery().bindObservableList(originalList);
        
        FilteredList<Cliente> filteredList = new FilteredList<Cliente>(originalList);
        
        // The binding depends on the text property, so each keystroke builds a new predicate with
        // the search text trimmed and lower-cased once; e.g. typing " Ferre " compares "ferre"
        // against each lower-cased name.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> item -> filtrarClientes(item,
                StringTrimmer.trim(searchField.getText()).toLowerCase()),
                searchField.textField().textProperty()));
        
        // Names are compared with String.compareTo, so ordering is case-sensitive; a pair in which
        // either name is null counts as equal.
        SortedList<Cliente> sortedList = new SortedList<Cliente>(filteredList, (o1,o2) -> {
            if(o1.getNombreComercial() == null || o2.getNombreComercial() == null){
                return 0;
            }
            return o1.getNombreComercial().compareTo(o2.getNombreComercial());
        });
        
        sortedList.addListener(new ListChangeListener<Cliente>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends Cliente> c) {
                // Only the first sub-change of the event is inspected; if it added or removed rows
                // and the list is not empty, row 0 is selected.
                if(c.next()){
                    if(c.wasAdded() || c.wasRemoved()){
                        if(sortedList.size() > 0){
                            clienteTable.getTable().getSelectionModel().select(0);
                        }
                    }
                }
            }
        });
        
        clienteTable.setItemList(sortedList);
        clienteTable.setTitle("Lista de clientes");
        
        setDialogWidth(550);
        setCustomContent(new VBox(searchField, clienteTable));
    }
    
    /**
     * Called with the chosen client just before the dialog is dismissed.
     */
    public abstract void onClienteSelected(Cliente cliente);
    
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
        // With a selection the client goes to onClienteSelected and the dialog closes; without one
        // a toast asks the user to choose and the dialog stays open.
        if(clienteTable.getSelectedItem() != null){
            onClienteSelected(clienteTable.getSelectedItem());
            dismiss();
        }
        else{
            new MaterialToast("Escoge un cliente de la lista primero").unhide();
        }
    }
    
    private boolean filtrarClientes(Cliente cliente, String text){
        // A client with neither name always passes, whatever the search text.
        if(cliente.getNombreComercial() == null && cliente.getRazonSocial() == null){
            return true;
        }
        
        // Otherwise the client passes when the lower-cased nombre comercial or razón social
        // contains the text; an empty search matches every client with at least one name, since
        // contains("") is true.
        return (cliente.getNombreComercial() != null && cliente.getNombreComercial().toLowerCase().contains(text))
                || (cliente.getRazonSocial() != null && 
                    cliente.getRazonSocial().toLowerCase().contains(text));
    }
    
}
