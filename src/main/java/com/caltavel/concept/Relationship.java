package com.caltavel.concept;

/**
 * A relationship (1003) between a primary and a secondary concept, with a relationship type and the
 * role it has as seen from each end.
 */
public class Relationship extends Concept
{
    private static final long serialVersionUID = 1L;

    private Concept primary;
    private Concept secondary;
    private int relType;
    private String primaryRole = "";
    private String secondaryRole = "";

    Relationship(Concept primary, Concept secondary, int relType)
    {
        super(1003);
        this.primary = primary;
        this.secondary = secondary;
        this.relType = relType;
    }

    public Concept getPrimary()
    {
        return primary;
    }

    public void setPrimary(Concept primary)
    {
        this.primary = primary;
    }

    public Concept getSecondary()
    {
        return secondary;
    }

    public void setSecondary(Concept secondary)
    {
        this.secondary = secondary;
    }

    public int getRelType()
    {
        return relType;
    }

    /**
     * The role seen from the given end; "" for a concept that is neither end.
     */
    public String getRole(Concept end)
    {
        if (end != null && end.equals(primary)) return primaryRole;
        if (end != null && end.equals(secondary)) return secondaryRole;
        return "";
    }

    /**
     * Sets the role seen from the given end; a concept that is neither end changes nothing.
     */
    public void setRole(Concept end, String role)
    {
        if (end != null && end.equals(primary)) primaryRole = role;
        else if (end != null && end.equals(secondary)) secondaryRole = role;
    }
}
