/*
 * Contract for a per-mailbox messaging controller: a start and stop lifecycle, an auto-sync flag
 * that gates sendMessages, and reset and lock queries.
 */
package com.caltavel.messaging;

import com.caltavel.mailbox.Mailboxes;

public interface MessagingController
{
  public String getID();
  
  public Mailboxes getMailboxes();
  
  public void stop();
  
  public void start();
  
  public void setAutoSync(boolean autoSync);
  
  public boolean isAutoSync();
  
  public void sendMessages();
  
  public void reset();
 
  public boolean isLocked();
  
  
}
