/*
 * Built through ConceptFactory.createRemark, which uses the text as both title and description.
 */
package com.caltavel.concept;

/**
 * A remark (1006).
 */
public class Remark extends Concept
{
    private static final long serialVersionUID = 1L;

    Remark()
    {
        super(1006);
    }
}
