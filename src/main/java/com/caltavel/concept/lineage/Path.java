package com.caltavel.concept.lineage;

import java.util.List;

/**
 * A location path: the parts from the top location down to the concept itself, which is last.
 */
public class Path
{
    private List parts;

    Path(List parts)
    {
        this.parts = parts;
    }

    public List getParts()
    {
        return parts;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.size(); i++)
            buffer.append("/").append(((PathPart) parts.get(i)).getConcept().getTitle());
        return buffer.toString();
    }
}
