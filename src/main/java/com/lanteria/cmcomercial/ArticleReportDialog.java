/*
 * Builds a confirm dialog titled for a sales report, with Generar and Cancelar buttons. Its show,
 * hide and key callbacks are all left empty.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;

import javafx.scene.input.KeyEvent;

public class ArticleReportDialog extends MaterialConfirmDialog {

	public ArticleReportDialog() {
		super("Reporte de ventas", 
				"Ingresa los campos seleccionados de acuerdo al reporte que quieres generar:",
				"Generar",
				"Cancelar");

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
