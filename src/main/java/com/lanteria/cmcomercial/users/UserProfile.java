/*
 * A user profile stored in Firebase, holding a name, a color code and a list of UserAccess
 * entries, each with a path. The name and color properties are created lazily on first access.
 * Access entries are kept in a plain ArrayList for storage. They are mirrored into an observable
 * list marked @Exclude, so Firebase does not serialize it. setAccessList and addAccess keep the
 * two lists in step.
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.R;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UserProfile extends FirebaseObject<UserProfile> {

	
	private StringProperty name;
	private StringProperty colorCode;
	
	public StringProperty nameProperty()
	{
		if(name == null)
			name = new SimpleStringProperty(this,"name");
		return name;
	}
	
	public void setName(String val)
	{
		nameProperty().set(val);
	}
	
	public String getName()
	{
		return nameProperty().get();
	}
	
public StringProperty colorCodeProperty()
{
	if(colorCode == null)
		colorCode = new SimpleStringProperty(this,"colorCode");
	return colorCode;
}
	
public void setColorCode(String val)
{
	colorCodeProperty().set(val);
}

public String getColorCode()
{
	return colorCodeProperty().get();
}

/**
 * Compares paths without regard to case, so a stored "user/new" matches "User/New". getAccessList
 * never returns null, so the loop always runs, and an empty list gives false.
 */
public boolean hasPath(String access)
{
	if(getAccessList() != null)
	for(int a = 0; a<getAccessList().size();a++)
	{
		if(getAccessList().get(a).getPath().toLowerCase().equals(access.toLowerCase()))
		{
			return true;
		}
	}
	return false;
}
	private ObservableList<UserAccess> observableList;
	private ArrayList<UserAccess> access;
	
	@Exclude
	public ObservableList<UserAccess> getObservableList()
	{
		if(observableList == null)
		{
			observableList = FXCollections.observableArrayList();
		}
		return observableList;
	}
	

	/**
	 * Replaces the stored list and rebuilds the observable mirror from it. The argument must not
	 * be null, because the loop walks it.
	 */
	public void setAccessList(ArrayList<UserAccess> access)
	{
		this.access = access;
		getObservableList().clear();
		for(UserAccess acc:access)
		{
			getObservableList().add(acc);
		}
	}
	
	public ArrayList<UserAccess> getAccessList()
	{
		if(access == null)
			access = new ArrayList<>();
		return access;
	}
	
	/**
	 * Adds to both lists so the observable mirror stays equal to the stored list.
	 */
	public void addAccess(UserAccess acceso)
	{
		getAccessList().add(acceso);
		getObservableList().add(acceso);
	}
	
	@Override
	public DatabaseReference retrieveFirebaseReference() 
	{
		return R.firebase.getUserProfileReference();
	}

	@Override
	public void onObjectInserted(String parent, DatabaseReference child) {
		
		
	}
	/**
	 * Only the access list is refreshed from the incoming copy. Name and color are left as they
	 * are.
	 */
	@Override
	protected void updateFromFirebase(UserProfile u)
	{
		this.setAccessList(u.getAccessList());
	}

}
