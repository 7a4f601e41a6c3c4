/*
 * Declares the controller calls for alarms: adding and removing an Alarm, and setting its time,
 * interval, period, recurrence and delivery properties. Each method body is empty.
 */
package com.caltavel.controllers;

import com.caltavel.notifications.Alarm;

public class AlarmController extends AbstractController
{
    public void addAlarm(Alarm alarm)
    {
    }
    
    public void removeAlarm(Alarm alarm)
    {
    }
    
    public void setTime(long time)
    {
    }
    
    public void setInterval(int interval)
    {
    }
    
    public void setPeriod(int period)
    {
    }
    
    public void setRecurring(boolean recurring)
    {
    }
    
    public void putDeliveryProperty(String key, String value)
    {
    }
}
