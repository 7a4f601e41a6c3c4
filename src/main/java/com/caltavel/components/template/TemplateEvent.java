/*
 * Carries one template progress notification: the template that fired it as the source, a stage
 * code from the constants below, and an optional concept and message.
 */
package com.caltavel.components.template;

import com.caltavel.concept.Concept;

import java.util.EventObject;

public class TemplateEvent extends EventObject
{
    /**
     * Stage codes passed as type. XMLTemplateGroup fires STARTED and FINISHED with a null concept
     * and an empty message.
     */
    public static final int STARTED = 0;
    public static final int CREATING = 1;
    public static final int CREATED = 2;
    public static final int ASSEMBLING = 3;
    public static final int FINISHED = 4;
    
    private int type;
    private Concept concept;
    private String msg;
    
    public TemplateEvent ( Object source, int type, Concept concept, String msg )
    {
        super ( source );
        this.type = type;
        this.concept = concept;
        this.msg = msg;
    }
    
    public Concept getConcept()
    {
        return concept;
    }
    
    public String getMessage()
    {
        return msg;
    }

    public int getType()
    {
        return type;
    }
}
