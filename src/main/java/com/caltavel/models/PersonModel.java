/*
 * Exposes one Person as the user of a UserModel and turns name, buddy and home lookups into
 * data-access calls. The superclass constructor registers the model for data-access events before
 * the person is stored.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.util.List;

/**
 * PersonModel wraps logic that is specific to a person type
 * that is also a user.
 **/
public class PersonModel extends UserModel
{
	private Person person;

	public PersonModel(DataServices ds, Person person)
	{
		super(ds);
		setPerson(person);
	}

	public void setPerson(Person person)
	{
		this.person = person;
	}

	public Person getPerson()
	{
		return person;
	}

	void setUser(User user)
	{
		// Throws ClassCastException if the user is not a Person.
		person = (Person) user;
	}

	public User getUser()
	{
		return person;
	}

	public void setName(Name name)
	{
		change().name(person, name);
	}

	public void setIsBuddy(boolean isBuddy)
	{
		if (isBuddy)
		{
			// Links this person as a buddy of the local user, or unlinks them when isBuddy is
			// false.
			add().buddy(getLocalUser(), getPerson());
		}
		else
		{
			remove().buddy(getLocalUser(), getPerson());
		}
	}

	public Concept getHome()
	{
		String homeID = getPerson().getHomeID();

		if (homeID == null) return null;
		// Looks up the concept whose ID equals the home ID by quoting it into the query text;
		// returns the first match, or null when none is found.
		List list = getDataAccess().select().query(Concept.class, "getID().equals(\"" + getPerson().getHomeID() + "\")");
		if (list.size() > 0) return (Concept) list.get(0);
		return null;
	}
}
