/*
 * Shows a list of users from a query, with a strip above it for this month's sales quota: an
 * editable money field, a progress bar and a "sales of quota" label. The constructor builds a
 * UserList from the given query and passes its user query to the base pane. It then reads the
 * shared global data object. Listeners on that object's quota and sales properties refresh all
 * three widgets. When the pane's query uses the active-user reference, a floating button opens a
 * registration dialog through an AppFunction tagged with the path "user/new".
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.RegistryDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.layouts.FirebaseMaterial;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Focus;

public class UserListPane extends FirebaseMaterial {

	public UserListPane()
	{
		this(null,true);
		
	}
	public UserListPane(Query origen, boolean allowNull)
	{
		
		UserList lista = new UserList(origen,allowNull);
		
		GlobalData data = FirebaseGlobal.getGlobalData();
		
		// This must run before getQuery() is read further down, because the check that decides
		// whether to add the floating button depends on the query set here.
		this.setQuery(lista.getUserQuery());
		MaterialEditableText cuotaText = new MaterialEditableText("Cuota para "+Dates.getToday().getMonthSpanishName()+" de "+Dates.getToday().getYear())
		{

			@Override
			public void onSave(String newValue) {
				// Parses the edited currency text into a double and stores it as the quota for
				// today's month and year, so the edited value always belongs to the current month.
				data.setCuotaForMonth(Dates.getToday().getMonth(),Dates.getToday().getYear(),MoneyTextField.currencyToDouble(newValue));
			}
			
		};
		cuotaText.setTextFormat(Focus.moneda);
		cuotaText.setText(data.getCuotaForThisMonth()+"");
		MaterialProgressBar prog = new MaterialProgressBar();
		prog.setDeter();
		// Progress is sales divided by quota: sales of 2500 against a quota of 10000 give 0.25.
		prog.setProgress(data.getSaleForThisMonth()/data.getCuotaForThisMonth());
		MaterialDisplayText avanceText = new MaterialDisplayText("");
		avanceText.setFontSize(18);
		avanceText.setColorCode(MaterialColor.material.BLACK_54);
		avanceText.setText(Focus.moneda.format(data.getSaleForThisMonth())+" de "+Focus.moneda.format(data.getCuotaForThisMonth()));
		cuotaText.setPrefWidth(300);
		// The refresh is wrapped in Platform.runLater so the widgets are only touched on the
		// JavaFX application thread, whichever thread fires the change.
		data.cuotasProperty().addListener(new ChangeListener() {

			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						cuotaText.setText(data.getCuotaForThisMonth()+"");
						avanceText.setText(Focus.moneda.format(data.getSaleForThisMonth())+" de "+Focus.moneda.format(data.getCuotaForThisMonth()));
						prog.setProgress(data.getSaleForThisMonth()/data.getCuotaForThisMonth());
					}
				});
			}
		});
		// Repeats the quota refresh because the field, the label and the bar each depend on both
		// the sales and the quota values.
		data.salesProperty().addListener(new ChangeListener() {

			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						cuotaText.setText(data.getCuotaForThisMonth()+"");
						avanceText.setText(Focus.moneda.format(data.getSaleForThisMonth())+" de "+Focus.moneda.format(data.getCuotaForThisMonth()));
						prog.setProgress(data.getSaleForThisMonth()/data.getCuotaForThisMonth());
						
					}
				});
				
			}
		});
		
		// The quota field sits to the left, and the progress bar stacks above its label on the
		// right.
		HBox campos = new HBox(cuotaText,new VBox(prog,avanceText));
		campos.setPadding(new Insets(24));
		cuotaText.setMinWidth(300);
		cuotaText.setPadding(new Insets(0,16,0,0));
		VBox box = new VBox(campos,lista.getPerfectSizeFlowListPane());
		

		setRootComponent(box);
		
		// Only the active-user listing gets a button for adding users. Any other reference leaves
		// the content card without a floating button.
		if(getQuery().getFirebaseReference().equals(UserQuery.ACTIVE_USER_REFERENCE))
		{
			
			AppFunction function = new AppFunction()
			{

				@Override
				public void function() {
					RegistryDialog rd = new RegistryDialog();
					rd.unhide();
				}
				
			};
			
			MaterialFloatingButton fab = new MaterialFloatingButton("ic_plus");
			fab.setOnClick(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					function.execute();
				}
			});
			
			// The path and node are set before the pane is shown, so they are in place before any
			// click can reach execute().
			function.setPath("user/new");
			function.setNode(fab);
			
			getContentCard().setFloatingButton(fab);

		}
		
	}
	

	/**
	 * Showing the pane and key presses need no handling here.
	 */
	@Override
	public void onShown() {
		
	}

	@Override
	public void onKeyPressed(KeyEvent event) {
		
	}

}
