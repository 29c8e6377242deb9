/*
 * Reads every user profile under the profile reference, since getQueryFilters returns null, and
 * yields UserProfile objects. getProfileFromName looks up a loaded profile by name.
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.R;
import com.lanteria.material.utils.FirebaseQuery;

import javafx.collections.ListChangeListener;

public class UserProfileQuery extends FirebaseQuery<UserProfile> {

	
	public UserProfileQuery()
	{
		super(UserProfile.class);

		
		getQueryList().addListener(new ListChangeListener<UserProfile>() {

			@Override
			public void onChanged(Change<? extends UserProfile> c) {
				if(c.next())
				{
					if(c.wasAdded())
					{
						for(UserProfile p:c.getAddedSubList())
						{

						}
					}
				}
				
			}
		});
		
	
	}
	
	/**
	 * Returns the first profile whose name matches without regard to case. A NullPointerException,
	 * from a null argument or a profile without a name, ends the search with null, even if a later
	 * profile would match.
	 */
	public UserProfile getProfileFromName(String name)
	{
		try
		{
			for(UserProfile p:getQueryList())
			{
				if(p.getName().toLowerCase().equals(name.toLowerCase()))
					return p;
			}
		}catch(NullPointerException ex)
		{
			return null;
		}
		return null;
	}
	
	@Override
	public DatabaseReference getFirebaseReference() 
	{
		return R.firebase.getUserProfileReference();
	}

	@Override
	public Query getQueryFilters() 
	{
		return null;
	}

	

}
