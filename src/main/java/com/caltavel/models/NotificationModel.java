/*
 * Abstract subclass of AbstractModel that declares no members of its own.
 */
package com.caltavel.models;

public abstract class NotificationModel extends AbstractModel
{
}
