/*
 * Records a sale for one client without listing its articles, through a confirm dialog. The
 * constructor lays out a read-only client field, a status selector, a money total, a credit-days
 * field and an F/R radio pair. onPositiveButton validates those controls, builds a Venta from them
 * and inserts it. Invalid input keeps the dialog open and shows a toast.
 */
package com.lanteria.cmcomercial.venta;

import com.lanteria.cmcomercial.Cliente;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class NotaVentaDialog extends MaterialConfirmDialog {
    
  /**
   * Its spawn becomes the sale's client, and its trade name fills the read-only field.
   */
  private Cliente           cliente;
  private MaterialSelector<String> statusSelector;
  private MoneyTextField    totalField;
  private MaterialRadioButton     factura, remision;
  private MaterialTextField diasCreditoField;
  
  public NotaVentaDialog(Cliente cliente) {
    super( "Agregar nota de venta",
           "Ingresa los campos para agregar una orden a la lista sin incluir artículos:",
           "Agregar", "Cancelar" );
    
    this.cliente    = cliente;
    
    setDialogWidth(350);
    
    MaterialEditableText clienteField = new MaterialEditableText( "Cliente" );
    clienteField.setEditable(false);
    clienteField.setText(cliente.getNombreComercial());;
    
    MaterialLabel statusLabel = new MaterialLabel("Estado de la orden");
    // The fixed status list is matched by the switch in onPositiveButton after lowercasing, so
    // renaming an entry here needs its case renamed too.
    statusSelector    = new MaterialSelector<String>(statusLabel) {
      
      @Override
      public ArrayList<String> getValues() {
        ArrayList<String> lista = new ArrayList<String>();
        
        lista.add("Armada");
        lista.add("Enviada");
        lista.add("Entregada");
        
        return lista;
      }
      
    };
    // Preselects Armada, so a status is already chosen when the dialog opens.
    statusSelector.getSelectionModel().select(0);
    VBox statusBox = new VBox( new Node[]{ statusLabel, statusSelector } );
    
    totalField  = new MoneyTextField( "Total" );
    totalField.setPrefWidth( 500 );
    totalField.setFocusFormat( Focus.moneda );
    
    diasCreditoField  = new MaterialTextField( "Días de crédito restantes" );
    diasCreditoField.setPrefWidth(500);
    diasCreditoField.lockLetters();
    
    // The shared group makes F and R exclusive, and factura starts selected, so a type is set by
    // default.
    ToggleGroup group = new ToggleGroup();
    factura = new MaterialRadioButton("F");
    factura.setSelected(true);
    remision = new MaterialRadioButton("R");
    factura.setToggleGroup(group);
    remision.setToggleGroup(group);
    factura.setPadding(new Insets(8));
    remision.setPadding(new Insets(8));
    
    setCustomContent( new VBox(clienteField, statusBox, totalField, diasCreditoField, new HBox(factura, remision) ));
    
    statusSelector.setPrefWidth( 500 );
  }
  
  @Override
  public void onDialogKeyPressed( KeyEvent keyEvent ) {
    
  }
  
  @Override
  public void onDialogKeyReleased( KeyEvent keyEvent ) {
    
  }

  @Override
  public void onPositiveButton() {
	  // Needs a total above zero, non-blank credit-days text, and that text read as a currency
	  // value above zero; for example, an empty field or "0" fails and shows the fill-all-fields
	  // toast.
	  if(totalField.getValue() > 0 && !diasCreditoField.getText().trim().equals("") && MoneyTextField.currencyToDouble(diasCreditoField.getText().trim()) > 0) {	  
		    Venta venta = new Venta();
		    venta.setCliente(cliente.getSpawn());
		    
		    venta.setTotalManual(totalField.getValue());
		    
		    if(factura.isSelected()) venta.setTipo(Venta.TIPO_FACTURA);
		    else venta.setTipo(Venta.TIPO_REMISION);
		    try {
		    	// The field can pass the currency check and still fail here: "2.5" passes as 2.5 >
		    	// 0 but parseInt throws, so the error toast shows and nothing is inserted.
		    	venta.setDias(Integer.parseInt(diasCreditoField.getTrimmedText()));
		    } catch(NumberFormatException ex) {
		    	new MaterialToast("Error en el campo de días de crédito").unhide();
		    	return;
		    }
		    
		    // Statuses are applied in order, so a later status also records the earlier ones; only
		    // enviada and entregada set the order status to finished and mark the sale finished.
		    switch ( statusSelector.getSelectionModel().getSelectedItem().toLowerCase() ) {
		      
		      case "armada":
		        venta.updateStatus("armada");
		        break;
		        
		      case "enviada":
		        venta.updateStatus("armada");
		        venta.setOrderStatus("finished");
		        venta.updateStatus("enviada");
		        venta.setFinished(true);
		        break;
		        
		      case "entregada":
		        venta.updateStatus("armada");
		        venta.updateStatus("enviada");
		        venta.setOrderStatus("finished");
		        venta.updateStatus("entregada");
		        venta.setFinished(true);
		        break;
		        
		    }
		    
		    venta.insertToFirebase();
		    
		    dismiss();
	  }else {
		  new MaterialToast("Debes llenar todos los campos").unhide();
	  }
  }
  
  @Override
  public void onDialogHidden() {
    
  }

  @Override
  public void onDialogShown() {
    
  }
  
}
