/*
 * Declares alert calls on top of NotificationController: add or remove an Alert, set event types
 * and recurrence, and put delivery properties. Every body is empty.
 */
package com.caltavel.controllers;

import com.caltavel.notifications.Alert;

public class AlertController extends NotificationController
{
    public void addAlert(Alert alert)
    {
    }
    
    public void removeAlert(Alert alert)
    {
    }
    
    public void setEventTypes(int[] eventTypes)
    {
    }
    
    public void setRecurring(boolean recurring)
    {
    }
    
    public void putDeliveryProperty(String key, String value)
    {
    }
}
