package com.caltavel.util;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.user.User;

import java.lang.reflect.Field;

/**
 * Names and labels of DataAccessEvents, for logs and message text.
 */
public class DataUtilities
{
    /**
     * The name of the code in DataAccessConstants, such as "ADD_CHILD", else the number.
     */
    public static String typeToString(int eventType)
    {
        Field[] fields = DataAccessConstants.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            try
            {
                if (fields[i].getInt(null) == eventType) return fields[i].getName();
            }
            catch (IllegalAccessException e)
            {
                // public constants are always readable
            }
        }
        return String.valueOf(eventType);
    }

    /**
     * What happened, in words, with the title of the concept (or the name of the user) it
     * happened to: add child "Work".
     */
    public static String createEventLabel(DataAccessEvent e)
    {
        String label = typeToString(e.getType()).toLowerCase().replace('_', ' ');
        Object source = e.getSource();
        if (source instanceof Concept) return label + " \"" + ((Concept) source).getTitle() + "\"";
        if (source instanceof User) return label + " \"" + ((User) source).getFormattedName() + "\"";
        return label;
    }
}
