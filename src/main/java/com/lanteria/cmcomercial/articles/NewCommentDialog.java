/*
 * Dialog that edits the free-text comment of one article and starts with its current comment. On
 * confirm, non-blank trimmed text is stored on the article and only the comentario property is
 * sent to updateToFirebase. Blank text shows an error and keeps the dialog open.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextArea;

import javafx.beans.property.Property;
import javafx.scene.input.KeyEvent;

public class NewCommentDialog extends MaterialConfirmDialog {

	public NewCommentDialog(final Article articulo) {
		super(
				"Agrega un comentario",
				"Escribe un comentario sobre la disponibilidad (o cualquier otro asunto) de este producto " +
				"para que sea visible por tus vendedores a la hora de leventar una orden:",
				
				"Agregar", "Cancelar");
		
		area.textArea().setWrapText(true);
		area.setText(articulo.getComentario());
		area.allowSpace();
		area.setLimite(2000);
		area.allowDot();
		setDialogWidth(320.0);
		area.allowComma();
		area.allowMiddleLine();
		area.allowMoney();
		area.allowPercentage();
		
		setCustomContent(area);
		
		this.articulo = articulo;
	}
	
	private MaterialTextArea area = new MaterialTextArea();
	private Article articulo;
	
	@Override
	public void onPositiveButton() {
		// The text is trimmed before the check, so whitespace alone counts as empty.
		if(!area.getTrimmedText().equals("")) {
			
			articulo.setComentario(area.getTrimmedText());
			// Only the comment property is passed, so just that one field is updated.
			articulo.updateToFirebase(
					articulo.comentarioProperty()
				);
			dismiss();
			return;
		}
		area.setErrorText("Escribe un comentario");
		area.requestFocus();
		area.showError();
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
