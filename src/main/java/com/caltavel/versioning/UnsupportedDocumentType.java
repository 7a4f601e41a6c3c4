package com.caltavel.versioning;

/**
 * This exception is thrown when a document's type is not supported
 *
 */
public class UnsupportedDocumentType extends Exception
    {
    public UnsupportedDocumentType()
        {
        super();
        }

    /**
     * The document argument becomes the exception message.
     */
    public UnsupportedDocumentType( String document )
        {
        super( document );
        }
    }
