package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialTabPane;

/**
 * A tab pane that does nothing when shown.
 */
public class ArticleTransfersPane extends MaterialTabPane {

	@Override
	public void onPaneShown() {
		
	}

}
