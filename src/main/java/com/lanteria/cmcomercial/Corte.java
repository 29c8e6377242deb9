/*
 * Holds one cash cut stored under the "cortes-mostrador" node: starting and ending capital, cash
 * on hand, its movements and the user who made it. Each JavaFX property and the movement list are
 * created on first access, so the property accessors never return null. Timestamps are enabled,
 * and CorteController uses the latest cut's getLongTimeStamp as the lower bound when it queries
 * movements for the next cut.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;
import com.lanteria.material.utils.UserAuth;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Corte extends FirebaseObject<Corte> {

	private DoubleProperty capitalInicial;
	private DoubleProperty capitalFinal;
	private DoubleProperty enCaja;

	private ArrayList<Movimiento> movimientos;

	private ObjectProperty<UserSpawn> user;

	public DoubleProperty capitalInicialProperty() {
		if (capitalInicial == null)
			capitalInicial = new SimpleDoubleProperty(this, "capitalInicial");
		return capitalInicial;
	}

	public void setCapitalInicial(double val) {
		capitalInicialProperty().set(val);
	}

	public double getCapitalInicial() {
		return capitalInicialProperty().get();
	}

	public DoubleProperty capitalFinalProperty() {
		if (capitalFinal == null)
			capitalFinal = new SimpleDoubleProperty(this, "capitalFinal");
		return capitalFinal;
	}

	public void setCapitalFinal(double val) {
		capitalFinalProperty().set(val);
	}

	public double getCapitalFinal() {
		return capitalFinalProperty().get();
	}

	public DoubleProperty enCajaProperty() {
		if (enCaja == null)
			enCaja = new SimpleDoubleProperty(this, "enCaja");
		return enCaja;
	}

	public void setEnCaja(double val) {
		enCajaProperty().set(val);
	}

	public double getEnCaja() {
		return enCajaProperty().get();
	}

	/**
	 * Creates an empty list on first access so addMovimiento can append without a null check.
	 * setMovimientos replaces the list; if it sets null, the next call here creates a fresh list.
	 */
	public ArrayList<Movimiento> getMovimientos() {
		if (movimientos == null)
			movimientos = new ArrayList<>();
		return movimientos;
	}

	@Exclude
	public void addMovimiento(Movimiento mov) {
		getMovimientos().add(mov);
	}

	public void setMovimientos(ArrayList<Movimiento> list) {
		movimientos = list;
	}

	@Override
	protected void updateFromFirebase(Corte fetchedObject) {
	}

	@Override
	public boolean shouldIncludeTimestamp() {
		return true;
	}

	public ObjectProperty<UserSpawn> userProperty() {
		if (user == null)
			user = new SimpleObjectProperty<>(this, "user");
		return user;
	}

	public void setUser(UserSpawn val) {
		userProperty().set(val);
	}

	/**
	 * Returns the stored user if one is set. Otherwise it falls back to the signed-in user
	 * converted by UserHelper, or to null when nobody is signed in. The fallback is not written
	 * back to the property.
	 */
	public UserSpawn getUser() {
		if (userProperty().get() != null)
			return userProperty().get();
		else if (UserAuth.getCurrentUser() != null)
			return UserHelper.getUserSpawn(UserAuth.getCurrentUser());
		else
			return null;
	}

	@Override
	public DatabaseReference retrieveFirebaseReference() {
		return Firebase.getReference("cortes-mostrador");
	}

	@Override
	public void onObjectInserted(String key, DatabaseReference ref) {
	}

}
