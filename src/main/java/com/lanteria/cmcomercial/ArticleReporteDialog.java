/*
 * Sets up an inventory report dialog with Generar and Cancelar buttons and builds a list view of
 * ArticleReportField items. Each row of that list shows the field's display label.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyEvent;

public class ArticleReporteDialog extends MaterialConfirmDialog {

	public ArticleReporteDialog() {
		super("Reporte de inventario", 
				"Identifica los campos que quieres agregar al reporte para generarlo:",
				"Generar",
				"Cancelar");

		ListView<ArticleReportField> listaCompleta = new ListView<ArticleReportField>();
		// Cells are reused as the list scrolls, so each update must set the text. Empty rows, null
		// items and null labels get no text, which stops a reused cell from keeping an earlier
		// label.
		listaCompleta.setCellFactory(listView -> {
			return new ListCell<ArticleReportField>() {
				@Override
				protected void updateItem( ArticleReportField item, boolean empty ) {
					super.updateItem(item, empty);
					if( empty || item == null || item.getFieldName() == null ) {
						setText(null);
					} else {
						setText( item.getFieldName() );
					}
				}
			};
		});
	}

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
	public void onDialogKeyPressed(KeyEvent event) {
		
	}

}
