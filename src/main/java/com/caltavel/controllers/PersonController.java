/*
 * Controls a single person through a PersonModel. Setting the person, its name and its buddy flag
 * are passed to the model, which is held through the inherited model accessors and cast back to
 * PersonModel on each access.
 */
package com.caltavel.controllers;

import com.caltavel.models.PersonModel;
import com.caltavel.user.Name;
import com.caltavel.user.Person;

public class PersonController extends UserController
{
	public PersonController(PersonModel model)
	{
		setModel(model);
	}
	
    /**
     * Reuses only the other controller's data services; the new PersonModel starts with no person.
     */
    public PersonController(ConceptController controller)
    {
        this(new PersonModel(controller.getConceptModel().getDataServices(), null));
    }

	// getters and setters

	public void setPerson(Person person)
	{
		getPersonModel().setPerson(person);
	}
	
	public PersonModel getPersonModel()
	{
		return (PersonModel)getModel();
	}
	
	public void setName(Name name)
	{
		getPersonModel().setName(name);
	}
	
	public void setIsBuddy(boolean isBuddy)
	{
		getPersonModel().setIsBuddy(isBuddy);
	}
}
