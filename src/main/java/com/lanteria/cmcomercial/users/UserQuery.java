/*
 * The abstract base for user queries. Subclasses supply onItemsInserted and onItemsRemoved. The
 * constructors choose the default user reference, a filter query, or a custom reference, and
 * getFirebaseReference prefers the custom reference when one is set. Users can be looked up in the
 * loaded list by key or by email.
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.R;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

public abstract class UserQuery extends FirebaseQuery<User> {

	/**
	 * Read once when the class loads. Other classes build queries on it and compare against it.
	 */
	public static DatabaseReference ACTIVE_USER_REFERENCE = R.firebase.getUserReference();
	private DatabaseReference customReference;
	
	private Query filters;
	
	public UserQuery()
	{
		super(User.class);


		
	}
	public UserQuery(Query filters)
	{
		super(User.class);
		this.filters = filters;
	}
	
	public UserQuery(DatabaseReference ref)
	{
		super(User.class);
		this.customReference = ref;
		
		
	}
	
	/**
	 * Scans the loaded list for an exact key match. Returns the first match, or null when nothing
	 * matches or the list is empty.
	 */
	public User queryUserWithID(String key)
	{
		for(User u:getQueryList())
		{
			if(u.getKey().equals(key))
				return u;
		}
		return null;
	}
	

	
	/**
	 * Like the key lookup, but compares emails without regard to case.
	 */
	public User queryUserWithEmail(String email)
	{
		for(User u:getQueryList())
		{
			if(u.getEmail().toLowerCase().equals(email.toLowerCase()))
				return u;
		}
		return null;
	}
	
	@Override
	public abstract void onItemsInserted(ArrayList<User> items);

	@Override
	public abstract void onItemsRemoved(ArrayList<User> items);
	
	@Override
	public Query getQueryFilters() 
	{
		return filters;
	}

	@Override
	public DatabaseReference getFirebaseReference() {
		if(customReference != null)
			return customReference;
		return R.firebase.getUserReference();
	}

}
