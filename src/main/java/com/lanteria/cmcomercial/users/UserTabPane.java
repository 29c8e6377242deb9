/*
 * A titled tab pane with three tabs: active users, inactive users and access profiles. The active
 * tab orders users by accessProfileName and does not allow null. The inactive tab narrows the same
 * ordering with equalTo(null), meaning users with no accessProfileName, and allows null. The
 * profiles tab shows UserProfileList, and its floating button opens an empty NewUserProfileDialog.
 */
package com.lanteria.cmcomercial.users;

import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTooltip;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.VBox;

public class UserTabPane extends MaterialTabPane {

	public UserTabPane()
	{
		this.setTitle("Usuarios");
		this.setIcon("/users_two.png");
		
		this.addTab("Activos",new UserListPane(UserQuery.ACTIVE_USER_REFERENCE.orderByChild("accessProfileName"),false));
		this.addTab("Inactivos",new UserListPane(UserQuery.ACTIVE_USER_REFERENCE.orderByChild("accessProfileName").equalTo(null),true));
		VBox box = new VBox(new UserProfileList().getPerfectSizeFlowListPane());

		MaterialFloatingButton fab = new MaterialFloatingButton("ic_plus");
		fab.setOnClick(new EventHandler<ActionEvent>()
		{

			@Override
			public void handle(ActionEvent event) 
			{
				NewUserProfileDialog nup = new NewUserProfileDialog();
				nup.unhide();
			}
			
		});
		this.addTab("Perfiles",box,fab);
		
		// Tooltip indices follow the order of the addTab calls (0 Activos, 1 Inactivos, 2
		// Perfiles), so reordering the tabs would put the texts on the wrong tabs.
		MaterialTooltip activoTip = new MaterialTooltip(getTabs().getTabAt(0));
		activoTip.setText("Aquí puedes ver y editar a los usuarios que tienen permiso para acceder al sistema.");
		
		MaterialTooltip perfilesTip = new MaterialTooltip(getTabs().getTabAt(2));
		perfilesTip.setText("Crea y administra conjuntos de permisos de acceso a funciones para asignarlos fácilmente a los distintos tipos de usuarios.");
		
		MaterialTooltip inactivosTip = new MaterialTooltip(getTabs().getTabAt(1));
		inactivosTip.setText("Consulta los usuarios que se han registrado al sistema pero aún no han sido autorizados para acceder.");
	}
	
	
	@Override
	public void onPaneShown() {
	
		
	}

}
