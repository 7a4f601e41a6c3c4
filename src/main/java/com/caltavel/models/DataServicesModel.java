/*
 * Gives models shortcuts to the DataAccess held by a DataServices object. Each tool accessor
 * fetches DataAccess anew on every call. Every construction looks up the local user from an
 * environment setting and stores it in a static field shared by all models.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.dataaccess.AddTool;
import com.caltavel.dataaccess.ChangeTool;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.InsertTool;
import com.caltavel.dataaccess.RemoveTool;
import com.caltavel.dataaccess.SelectTool;
import com.caltavel.user.Person;
import com.caltavel.util.Env;

/**
 * Uses a reference to a DataServices object to get to DataAccess.
 */
public class DataServicesModel extends AbstractModel {
    protected DataServices ds;
    /**
     * Static, so all instances share one value, and each new model overwrites it with a fresh
     * lookup.
     */
    protected static Person localUser;


    public DataServicesModel(DataServices ds) {
        this.ds = ds;

        // Calls select during construction, so ds must already supply a working DataAccess.
        localUser = (Person) select().user(Env.get("com.caltavel.user.id"));
    }


    public DataAccess getDataAccess() {
        return ds.getDataAccess();
    }


    public DataServices getDataServices() {
        return ds;
    }


    public AddTool add() {
        return getDataAccess().add();
    }


    public ChangeTool change() {
        return getDataAccess().change();
    }


    public RemoveTool remove() {
        return getDataAccess().remove();
    }


    public SelectTool select() {
        return getDataAccess().select();
    }


    public InsertTool insert() {
        return getDataAccess().insert();
    }


    public Person getLocalUser() {
        return localUser;
    }
}
