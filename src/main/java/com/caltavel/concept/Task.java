package com.caltavel.concept;

/**
 * A task (1005); its tasks are its subtasks.
 */
public class Task extends Concept
{
    private static final long serialVersionUID = 1L;

    Task()
    {
        super(1005);
    }
}
