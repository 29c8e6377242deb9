/*
 * Models a Firebase-stored record with a section id, a row, a column and a map of Abono entries,
 * each held in a lazily created JavaFX string property or collection. The section id chooses the
 * database path, so set it before the reference is retrieved.
 */
package com.lanteria.cmcomercial.columbario;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.Abono;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class  Nicho extends FirebaseObject<Nicho>
{
	private StringProperty          seccionId;
	private StringProperty          row;
	private StringProperty          column;
	private Map<String, Abono> abonos;

	/**
	 * Created on first access, so getters and setters never meet a null property; an unset value
	 * reads as null.
	 */
	public StringProperty seccionIdProperty()
	{
		if(seccionId == null )
		{
			seccionId = new SimpleStringProperty(this, "seccionId");
		}
		return seccionId;
	}

	public void setSeccionId(String val)
	{
		seccionIdProperty().set(val);
	}

	public String getSeccionId()
	{
		return seccionIdProperty().get();
	}

	public StringProperty rowProperty()
	{
		if(row == null )
		{
			row = new SimpleStringProperty(this, "row");
		}
		return row;
	}

	public void setRow(String val)
	{
		rowProperty().set(val);
	}

	public String getRow()
	{
		return rowProperty().get();
	}

	public StringProperty columnProperty()
	{
		if(column == null )
		{
			column = new SimpleStringProperty(this, "column");
		}
		return column;
	}

	public void setColumn(String val)
	{
		columnProperty().set(val);
	}

	public String getColumn()
	{
		return columnProperty().get();
	}

	@Override
	public boolean shouldIncludeTimestamp()
	{
		return true;
	}

	/**
	 * Builds an empty HashMap on demand, so this never returns null, even after setAbonos(null).
	 */
	public Map<String, Abono> getAbonos()
	{
		if(abonos == null)
		{
			abonos = new HashMap<>();
		}
		return abonos;
	}

	public void setAbonos(Map<String, Abono> ab)
	{
		abonos = ab;
	}

	@Exclude
	public double getTotalAbonado()
	{
		if(getAbonos() == null)
			return 0;
		double suma = 0;
		Set<String> abonosKeys = getAbonos().keySet();
		for (String key : abonosKeys)
		{
			Abono abon = getAbonos().get(key);
			suma += abon.getCantidadAbonada();
		}
		return suma;
	}

	@Override
	public DatabaseReference retrieveFirebaseReference()
	{
		// A section id of "A" gives the path columbario/A/nichos.
		return Firebase.getReference("columbario/"+getSeccionId()+"/nichos");
	}

	/**
	 * Copies section, row, column and abonos from the given object.
	 */
	@Override
	protected void updateFromFirebase(Nicho u)
	{
		setSeccionId(u.getSeccionId());
		setRow(u.getRow());
		setColumn(u.getColumn());
		// Stores the other object's map itself, so later changes to it show in both objects.
		setAbonos(u.getAbonos());
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference databaseReference)
	{

	}
}
