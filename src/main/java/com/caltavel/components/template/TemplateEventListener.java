/*
 * Callback that Template calls synchronously for each TemplateEvent it fires.
 */
package com.caltavel.components.template;

public interface TemplateEventListener
{
    public void templateEvent ( TemplateEvent e );
}
