/*
 * Shows the articles sold in a date range, ordered by quantity sold. The dialog has a single
 * Cerrar button. The constructor puts the dates into the message, builds three columns (id,
 * description, pieces sold), adds every given item and then sorts the table's item list. The
 * dialog itself handles only the positive button, which closes it.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.constants.MaterialColor;

import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public class ArticleTopListDialog extends MaterialConfirmDialog {
	
	/**
	 * Orders by getCantidad from high to low. For example, 5 against 3 returns -1, so 5 comes
	 * first, and equal quantities return 0.
	 */
	private Comparator<ArticleSale> idComparator = new Comparator<ArticleSale>() {
		@Override
		public int compare(ArticleSale o1, ArticleSale o2) {
			if( o1.getCantidad() > o2.getCantidad() ) return -1;
			else if( o1.getCantidad() == o2.getCantidad() ) return 0;
			else return 1;
		}
	};


	/**
	 * ini and fin are used only to build the message text, each formatted with
	 * getSpanishTextDate("-", 3). They do not filter list.
	 */
	public ArticleTopListDialog( List<ArticleSale> list, Fecha ini, Fecha fin ) {
		super("Top de ventas", 
				"Lista de artículos con más ventas del " + ini.getSpanishTextDate("-", 3) + " al " +
					fin.getSpanishTextDate("-", 3),
				"Cerrar"); 
		
		MaterialTable<ArticleSale> enVentaTable = new MaterialTable<ArticleSale>() {
			@Override
			public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
			}

			@Override
			public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
			}
		};
		
		// Reads each row's "key" value as the id shown.
		MaterialTableColumn idColumn = new MaterialTableColumn<>( "Id", 120, "key" );
	
		TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn<ArticleSale, ArticleSale>( "Descripción" );
		parentColumn.setPrefWidth(400);
		
		// Passes the whole ArticleSale as the cell value, so the cell factory below can read any
		// of its fields.
		parentColumn.setCellValueFactory( cellData -> new ReadOnlyObjectWrapper<>( cellData.getValue() ) );
		// Each cell keeps one VBox with a 17-size label and shows only its graphic.
		parentColumn.setCellFactory( column -> new TableCell<ArticleSale, ArticleSale>() {
			
			private VBox graphic = new VBox();
			private MaterialDisplayText nameLabel = new MaterialDisplayText("");

			{
				nameLabel.setFontSize(17);
				nameLabel.setColorCode(MaterialColor.material.BLACK_87);
				
				graphic.getChildren().addAll( nameLabel );
				
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			}
			
			private final Label createLabel( String color ) {
				Label label = new Label();
				VBox.setVgrow(label, Priority.ALWAYS);
				label.setMaxWidth(Double.MAX_VALUE);
				label.setAlignment(Pos.CENTER);
				return label;
			}
			
		    @Override
		    public void updateItem( ArticleSale articleSale, boolean empty ) {
		    	super.updateItem( articleSale, empty );
		    	
		    	// Empty rows arrive with a null item. Clearing the graphic stops a reused cell
		    	// from showing an earlier description.
		    	if( articleSale == null ) {
		    		setGraphic(null);
		    		
		    	} else {
		    		nameLabel.setText( articleSale.getFullDescription() );
		    		setGraphic(graphic);
		    	}
		    	
		    }
			
		});
		
		MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("Piezas vendidas", 145, "cantidad");
		// Writes each quantity through Focus.entero with a 15px font. A null or empty cell gets no
		// text.
		cantidadColumn.setCellFactory(column -> { return new TableCell<Article, Long>() {
			@Override
			protected void updateItem( Long item, boolean empty ) {
				super.updateItem(item, empty);
				if( item == null || empty ) {
					setText( null );
				} else { 
					setStyle(" -fx-font-size:15px;");
					setText( Focus.entero.format( item ) );
				}
			}
		}; });
		
		enVentaTable.setBlue();
		enVentaTable.getTable().getColumns().addAll( idColumn, parentColumn, cantidadColumn );
		// Items are added first and sorted afterwards, so the order on screen comes from the
		// comparator and not from the input list.
		for( ArticleSale art : list ) 
			enVentaTable.addItem(art);
		
		
		FXCollections.sort(enVentaTable.getItemList(), idComparator);
		
		setCustomContent( enVentaTable.getTable() );
		
		setDialogWidth(730);
		
	}

	@Override
	public void onDialogShown() {
		
	}

	@Override
	public void onDialogHidden() {
		
	}

	/**
	 * Closes the dialog.
	 */
	@Override
	public void onPositiveButton() {
		dismiss();
	}

	@Override
	public void onDialogKeyReleased(KeyEvent event) {
		
	}

	@Override
	public void onDialogKeyPressed(KeyEvent event) {
		
	}

}
