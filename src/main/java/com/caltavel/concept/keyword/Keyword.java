package com.caltavel.concept.keyword;

import java.io.Serializable;

/**
 * A search keyword of a concept.
 */
public class Keyword implements Serializable
{
    private static final long serialVersionUID = 1L;
}
