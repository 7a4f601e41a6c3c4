/*
 * Controller that passes public ID and type changes to its model, which must be a UserModel.
 */
package com.caltavel.controllers;

import com.caltavel.models.UserModel;

public class UserController extends AbstractController {
	public UserModel getUserModel() {
		return (UserModel)getModel();
	}

	public void setPublicID(String publicID) {
		getUserModel().setPublicID(publicID);
	}

	public void setType(String type) {
		getUserModel().setType(type);
	}
}
