/*
 * Holds one user record from the Firebase database in JavaFX properties that views can bind to.
 * Each property is created on first use, and updateFromFirebase copies an incoming record onto
 * this instance on the FX thread, which fires the properties' listeners. Sales and cuotas are
 * nested maps keyed by year, then month; the month getters walk these maps and return 0 when a
 * level is missing. setCuotaForMonth sends one month's cuota to the database through
 * Firebase.singleUpdate. Clearing the access profile name can close the application.
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

import org.velvezo.Dates;

public class User extends FirebaseObject<User>{

	/**
	 * Every property here is built on the first call to its xxxProperty() accessor, with this
	 * object as bean and the field name as property name. Getters and setters go through that
	 * accessor, so the field stays null until first use.
	 */
	private BooleanProperty seeAllCustomers;

	public BooleanProperty seeAllCustomersProperty() {
		if (seeAllCustomers == null)
			seeAllCustomers = new SimpleBooleanProperty(this, "seeAllCustomers");
		return seeAllCustomers;
	}

	public void setSeeAllCustomers(boolean val) {
		seeAllCustomersProperty().set(val);
	}

	public boolean getSeeAllCustomers() {
		return seeAllCustomersProperty().get();
	}
	
	private BooleanProperty canEditPrice;

	public BooleanProperty canEditPriceProperty() {
		if (canEditPrice == null)
			canEditPrice = new SimpleBooleanProperty(this, "canEditPrice");
		return canEditPrice;
	}

	public void setCanEditPrice(boolean val) {
		canEditPriceProperty().set(val);
	}

	public boolean getCanEditPrice() {
		return canEditPriceProperty().get();
	}

	private StringProperty accessProfileName;

	public StringProperty accessProfileNameProperty() {
		if (accessProfileName == null) {
			accessProfileName = new SimpleStringProperty(this, "accessProfileName");
			// The property already starts at null, and this set runs before the listener is
			// attached, so building the property never triggers the exit check.
			accessProfileName.set(null);
			// A ChangeListener fires only when the value actually changes, so the check runs when
			// a name turns into null and not when null is set again.
			accessProfileName.addListener(new ChangeListener<String>() {

				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					// Losing the access profile (the value becoming null) closes the app, but only
					// when this record is the program's own record of the signed-in user: the user
					// lists hold copies of it, whose toasts would replace this one at once. Other
					// users losing access have no effect here.
					if (newValue == null && User.this == FirebaseGlobal.getCurrentUser()) {
						// The toast is built inside runLater so that it is made on the FX thread,
						// whichever thread changed the value.
						Platform.runLater(new Runnable() {

							public void run() {
								MaterialToast t = new MaterialToast("Has perdido acceso al sistema...");
								// System.exit(0) runs only once the toast is hidden, so the
								// message is shown before the process ends.
								t.setOnToastHidden(new EventHandler<WindowEvent>() {

									public void handle(WindowEvent event) {
										System.exit(0);
									}
								});
								t.unhide();
							}
						});
					}
				}
			});
		}

		return accessProfileName;
	}

	@Exclude
	public UserProfile getAccessProfile() {
		return FirebaseGlobal.getUserProfileQuery().getProfileFromName(getAccessProfileName());
	}

	public void setAccessProfileName(String val) {
		accessProfileNameProperty().set(val);
	}

	public String getAccessProfileName() {
		return accessProfileNameProperty().get();
	}

	/**
	 * Sales are nested as year key, then month key, then a "total" entry, as getSaleForMonth reads
	 * them.
	 */
	private ObjectProperty<Map<String, Object>> sales;

	public ObjectProperty<Map<String, Object>> salesProperty() {
		if (sales == null)
			sales = new SimpleObjectProperty(this, "sales");
		return sales;
	}

	public void setSales(Map<String, Object> m) {
		salesProperty().set(m);
	}

	public Map<String, Object> getSales() {
		return salesProperty().get();
	}

	/**
	 * Cuotas use the same year and month layout as sales, with each month holding a "cuota" entry.
	 */
	private ObjectProperty<Map<String, Object>> cuotas;

	public ObjectProperty<Map<String, Object>> cuotasProperty() {
		if (cuotas == null)
			cuotas = new SimpleObjectProperty(this, "cuotas");
		return cuotas;
	}

	public void setCuotas(Map<String, Object> m) {
		cuotasProperty().set(m);
	}

	public Map<String, Object> getCuotas() {
		return cuotasProperty().get();
	}
	
	@Exclude
	public double getSaleForThisMonth(){
		// The month and year from Dates.getToday() are used unchanged as lookup keys, so they must
		// follow the numbering the sales map is keyed with.
		return getSaleForMonth(Dates.getToday().getMonth(), Dates.getToday().getYear());
	}
	
	/**
	 * Keys are the numbers as strings; for example, month 3 is looked up under key "3". A missing
	 * map at any level ends in a NullPointerException and yields 0. A year that the database gives
	 * as a list is read as a map of its months. A leaf that is not numeric or not a map is not
	 * caught and propagates.
	 */
	@Exclude
	public double getSaleForMonth(int month, int year){
		try{
			Map<String, Object> yearMap = GlobalData.yearMap(getSales(), year);
			Map<String, Object> monthMap = (Map<String, Object>) yearMap.get(month + "");
			// toString() followed by parsing accepts both numbers and numeric strings from the
			// database; a leaf of 1500 or "1500" both yield 1500.0.
			double cuota = Double.parseDouble(monthMap.get("total").toString());
			return cuota;
		}catch(NullPointerException ex){
			return 0;
		}
	}
	
	@Exclude
	public double getCuotaForThisMonth(){
		return getCuotaForMonth(Dates.getToday().getMonth(), Dates.getToday().getYear());
	}
	
	@Exclude
	public double getCuotaForMonth(int month, int year){
		try{
			// This is the same walk as getSaleForMonth, but over cuotas and reading the "cuota"
			// leaf. For cuotas {"Y": {"3": {"cuota": 1500}}}, month 3 of year Y gives 1500.0,
			// while month 4 finds no month map, throws on get and returns 0.
			Map<String, Object> yearMap = GlobalData.yearMap(getCuotas(), year);
			Map<String, Object> monthMap = (Map<String, Object>) yearMap.get(month + "");
			double cuota = Double.parseDouble(monthMap.get("cuota").toString());
			return cuota;
		}catch(NullPointerException ex){
			return 0;
		}
	}
	
	@Exclude
	public void setCuotaForMonth(int month, int year, double cuota){
		// The update path matches the layout getCuotaForMonth reads: month 3 goes under
		// cuotas/<year>/3/cuota of this user's key. This method does not touch the local cuotas
		// map.
		Firebase.singleUpdate("/users/" + getKey() + "/cuotas/" + year + "/" + month + "/cuota", cuota, new FirebaseUpdateCallback() {
			
			public void onUpdatedToFirebase(String key, Object object) {
				// The success toast is built inside runLater so that it is made on the FX thread,
				// whichever thread runs the callback.
				Platform.runLater(new Runnable() {
					
					public void run() {
	
							MaterialToast t = new MaterialToast("¡Cuota establecida para " + getName() + "!", MaterialToast.LENGTH_LONG);
							t.unhide();
						
					}
				});
			}
		});
		// This pending toast appears as soon as the update is requested, without waiting for the
		// callback.
		MaterialToast t = new MaterialToast("Estbleciendo cuota...", MaterialToast.LENGTH_UNDEFINED);
		t.unhide();
	}

	/**
	 * Holds a single cuota value, separate from the per-month cuotas map that getCuotaForMonth
	 * reads.
	 */
	private DoubleProperty cuota;

	public DoubleProperty cuotaProperty() {
		if (cuota == null)
			cuota = new SimpleDoubleProperty(this, "cuota");
		return cuota;
	}

	public void setCuota(double val) {
		cuotaProperty().set(val);
	}

	public double getCuota() {
		return cuotaProperty().get();
	}

	private StringProperty email;

	public StringProperty emailProperty() {
		if (email == null)
			email = new SimpleStringProperty(this, "email");
		return email;
	}

	public void setEmail(String val) {
		emailProperty().set(val);
	}

	public String getEmail() {
		return emailProperty().get();
	}

	private StringProperty name;

	public StringProperty nameProperty() {
		if (name == null)
			name = new SimpleStringProperty(this, "name");
		return name;
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public String getName() {
		return nameProperty().get();
	}

	@Override
	public DatabaseReference retrieveFirebaseReference() {
		return R.firebase.getUserReference();
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference ref) {
		System.err.println(id + " inserted to firebase");
	}

	/**
	 * Runs on the FX thread because the setters fire listeners, including the exit check on
	 * accessProfileName. Name, access profile, email, the Android permissions, cuotas and sales
	 * are copied from the incoming record.
	 */
	@Override
	protected void updateFromFirebase(final User u) {
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				setName(u.getName());
				setAccessProfileName(u.getAccessProfileName());
				setEmail(u.getEmail());
				setCanEditPrice(u.getCanEditPrice());
				setSeeAllCustomers(u.getSeeAllCustomers());
				setCuotas(u.getCuotas());
				setSales(u.getSales());
				
			}
		});
	}
	
	/**
	 * A user counts as active when an access profile name is set, which is the same value whose
	 * loss triggers the exit check.
	 */
	public boolean isActive(){
		return getAccessProfileName() != null;
	}

	@Exclude
	public UserSpawn getSpawn() {
		return new UserSpawn(this);
	}
}
