package com.caltavel.dataaccess.event;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.User;

/**
 * A change in a DataAccess, or a user action about a concept. The type is one of the codes in
 * DataAccessConstants; the requester is who made the change (null: no message is made of it), and
 * convertToMsg says whether it is to be sent to the other users as a message.
 */
public class DataAccessEvent
{
    private DataAccess da;
    private User requester;
    private Object source;
    private int type;
    private Object value;
    private Object data;
    private boolean convertToMsg;

    public DataAccessEvent(DataAccess da, User requester, Object source, int type, Object value, Object data)
    {
        this(da, requester, source, type, value, data, true);
    }

    public DataAccessEvent(DataAccess da, User requester, Object source, int type, Object value, Object data, boolean convertToMsg)
    {
        this.da = da;
        this.requester = requester;
        this.source = source;
        this.type = type;
        this.value = value;
        this.data = data;
        this.convertToMsg = convertToMsg;
    }

    public DataAccess getDataAccess()
    {
        return da;
    }

    public User getRequester()
    {
        return requester;
    }

    public Object getSource()
    {
        return source;
    }

    public int getType()
    {
        return type;
    }

    /**
     * The hundreds of the type: 100 add, 200 remove, 300 change, 400 restore, 600 insert, 900 user
     * actions.
     */
    public int getGroup()
    {
        return type / 100 * 100;
    }

    public Object getValue()
    {
        return value;
    }

    public Object getData()
    {
        return data;
    }

    public boolean convertToMsg()
    {
        return convertToMsg;
    }

    public String toString()
    {
        return "DataAccessEvent[type=" + type + ", source=" + source + ", value=" + value + ", data=" + data + "]";
    }
}
