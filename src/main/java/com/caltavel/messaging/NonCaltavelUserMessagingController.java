/*
 * Drives the outbox of one mailbox owner, converting queued messages that are not of type EMAIL
 * into grouped EMAIL messages before they are transmitted. OutboxController listens to outbox
 * events. A "Send" event runs any pending conversion and then hands the message to the
 * transmitter, and a "Sent" event removes the message and starts the next send.
 * OutboxTransmitListener turns transmitter callbacks back into "Sent" or "Failed" outbox events,
 * closing that loop. start attaches both listeners and stop detaches them and closes the
 * mailboxes. Conversion state lives in OutboxController's needsToConvertMailbox and
 * convertingMailbox flags.
 */
package com.caltavel.messaging;

import com.caltavel.DataServices;
import com.caltavel.UserServices;
import com.caltavel.mailbox.Mailboxes;
import com.caltavel.mailbox.Outbox;
import com.caltavel.mailbox.Sentbox;
import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.body.EmailBody;
import com.caltavel.message.body.email.EmailMessageAddtionalComments;
import com.caltavel.message.body.email.EmailMessageGroup;
import com.caltavel.message.body.email.EmailMessageGroupFactory;
import com.caltavel.message.body.email.ProjectPageImageCreator;
import com.caltavel.message.event.MessageListener;
import com.caltavel.presence.PresenceManager;
import com.caltavel.transmitter.TransmitEvent;
import com.caltavel.transmitter.TransmitEventListener;
import com.caltavel.transmitter.Transmitter;
import com.caltavel.user.User;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NonCaltavelUserMessagingController implements MessagingController
{
  private static transient Logger LOG=Logger.getLogger(NonCaltavelUserMessagingController.class);

  private DataServices dataService;
  private UserServices userServices;
  private PresenceManager presenceManager;
  private Mailboxes mailboxes;
  private Transmitter transmitter;
  private MessageListener inboxController;
  private TransmitEventListener outboxTransmitListener;
  private OutboxController outboxController;
  /**
   * Off by default, so sendMessages does nothing until setAutoSync(true) is called.
   */
  private boolean autoSync=false;
  /**
   * Guards start and stop so that repeated calls do not attach or detach the listeners twice.
   */
  private boolean running=false;
  /**
   * Taken from the mailboxes' ID and also used as the recipient: it is looked up as a user during
   * conversion and becomes each new message's addressee.
   */
  private String id;

  /**
   * Callback asking the user for additional comments on each project for which an e-mail is sent.
   */
  private EmailMessageAddtionalComments additionalCommentsCallback;
  
  /**
   * Passed into every EmailBody built during conversion.
   */
  private ProjectPageImageCreator pageImageCreator;
  
  /**
   * Both listeners are created here but not attached; attaching happens only in start.
   */
  public NonCaltavelUserMessagingController(Mailboxes mailboxes,Transmitter transmitter,PresenceManager presenceManager,DataServices dataService,UserServices userServices,EmailMessageAddtionalComments additionalCommentsCallback,ProjectPageImageCreator pageImageCreator)
  {
    id=mailboxes.getID();
    this.mailboxes=mailboxes;
    this.transmitter=transmitter;
    this.presenceManager=presenceManager;
    this.dataService=dataService;
    this.userServices=userServices;
    this.additionalCommentsCallback=additionalCommentsCallback;
    this.pageImageCreator=pageImageCreator;
    outboxController=new OutboxController(mailboxes.getOutbox(),transmitter);
    outboxTransmitListener=new OutboxTransmitListener(mailboxes.getOutbox(),mailboxes.getSentbox());
  }

  @Override
  public String getID()
  {
    return id;
  }

  @Override
  public Mailboxes getMailboxes()
  {
    return mailboxes;
  }

  @Override
  public void stop()
  {
    // The flag is cleared before the teardown, so a second stop call does nothing even if closing
    // the mailboxes fails.
    if (running)
    {
      running=false;
      LOG.info("======== STOPPING USER MESSAGING CONTROLLER ["+id+"] ========");
      mailboxes.getOutbox().removeMailboxListener(outboxController);
      transmitter.unsubscribeToTransmitEvents(outboxTransmitListener);
      mailboxes.close();
    }
  }

  @Override
  public void start()
  {
    if (!running)
    {
      try
      {
        LOG.info("======== STARTING USER MESSAGING CONTROLLER ["+id+"] ========");
        mailboxes.getOutbox().addMailboxListener(outboxController);
        transmitter.subscribeToTransmitEvents(outboxTransmitListener);
        // Scans messages already in the outbox at start, so a mailbox loaded with non-EMAIL
        // messages is converted on the next "Send" event.
        outboxController.setNeedsToConvertMailbox();
        running=true;
      }
      catch (Exception e)
      {
        LOG.error("",e);
        // running must be true here, or stop would skip removing the listeners that were added
        // before the failure; stop leaves it false, so start can be tried again.
        running=true;
        stop();
      }
    }
    
  }

  @Override
  public void setAutoSync(boolean autoSync)
  {
    this.autoSync=autoSync;
  }

  @Override
  public boolean isAutoSync()
  {
    return autoSync;
  }

  @Override
  public void sendMessages()
  {
    // Without auto-sync this is a no-op; sending then continues only through "Sent" events or
    // reset.
    if (autoSync)
    {
      outboxController.sendNext();
    }
  }
  
  /**
   * Lets callers run the conversion without waiting for a "Send" event; it still does nothing
   * unless a conversion is pending.
   */
  public void convertMessages()
  {
    outboxController.convertMessages();
  }

  @Override
  public void reset()
  {
    // Clears the sending flag and, with auto-sync on, starts the next send.
    outboxController.reset();
  }

  @Override
  public boolean isLocked()
  {
    return outboxController.isLocked();
  }

  class OutboxController implements MailboxListener
  {

    /**
     * Monitor used by removeLock when clearing sending.
     */
    private Object lock= new Object(){};
    private Outbox outbox;
    private Transmitter transmitter;
    /**
     * Cleared by removeLock after each "Sent" or "Failed" event and reported by isLocked.
     */
    private boolean sending=false;
    
    public OutboxController(Outbox outbox,Transmitter transmitter)
    {
      this.outbox=outbox;
      this.transmitter=transmitter;
    }
    
    public void setLock()
    { 
      synchronized(lock)
      {
      }
    }

    public void removeLock()
    {
      synchronized(lock)
      {
        sending=false;
      }
    }

    public boolean isLocked()
    {
      return sending;
    }

    public void sendNext()
    {
      outbox.sendNext();
    }
    
    public void reset()
    {
      removeLock();
      // isAutoSync here is the enclosing controller's method, so reset follows the
      // controller-level flag.
      if (isAutoSync())
      {
        sendNext();
      }
    }
    
    protected void setNeedsToConvertMailbox()
    {
      // Stops at the first non-EMAIL message; the method only ever sets the flag and never clears
      // it.
      final Message[] msgs = outbox.getMsgs();

      for (int i = 0; i < msgs.length; i++)
      {
        if (!msgs[i].getHeader().getMessageType().equals("EMAIL"))
        {
          needsToConvertMailbox=true;
          break;
        }
      }
    }

    /**
     * Set by setNeedsToConvertMailbox and by "Added" events for non-EMAIL messages, and cleared
     * when a conversion begins.
     */
    boolean needsToConvertMailbox=false;
    /**
     * True while a conversion runs; "Send" events arriving during that time are ignored.
     */
    boolean convertingMailbox=false;

    public void convertMessages()
    {
        // Runs only when a conversion is pending and none is running.
        if (!convertingMailbox&&needsToConvertMailbox)
        {
          try
          {
            // Cleared before the snapshot is taken, so a non-EMAIL message added after this point
            // sets it again and is converted on a later call.
            needsToConvertMailbox=false;
            final Message[] msgs=outbox.getMsgs(); 
            
            convertingMailbox = true;
                        
            if(convertingMailbox) 
            {
              // EMAIL messages already in the outbox are kept unchanged and are put back ahead of
              // the newly built ones.
              List emailMessages=new ArrayList();
              for (int i = 0; i < msgs.length; i++)
              {
                if(msgs[i].getHeader().getMessageType().equals("EMAIL"))
                {
                  emailMessages.add(msgs[i]);
                }
              }
              
              // Groups are built from the whole snapshot; each group yields one new EMAIL message,
              // and its getID is used to look up a project concept.
              final EmailMessageGroup[] emailMsgGroup=EmailMessageGroupFactory.createEmailMessageGroups(msgs);
              for (int i=0;i<emailMsgGroup.length;i++)
              {
                LOG.info("NON-CALTAVEL USER MC  PROJECT ID: "+emailMsgGroup[i].getID());
                String additionalComments=null;
                // Comments are requested only when this user property is enabled and a callback
                // exists; otherwise additionalComments stays null for the body.
                if(PropertyList.forUser().get("com.caltavel.message.email.add.comment", true)&&additionalCommentsCallback!=null)
                {
                  //Get project title
                  String projectTitle=dataService.getDataAccess().select().concept(emailMsgGroup[i].getID()).getTitle();
                  // The recipient is resolved from this controller's id so that the prompt can
                  // show the recipient's formatted name.
                  User user=dataService.getDataAccess().select().user(getID());
                  try
                  {
                    // The prompt shows the project title truncated by Utilities.truncateString to
                    // 25. An exception from the callback is only logged, and the message is still
                    // built, with null comments.
                    additionalComments=additionalCommentsCallback.getAddtionalComments("Comments for \""+user.getFormattedName()+"\" about the project \""+Utilities.truncateString(projectTitle,25)+"\"",additionalComments);
                  }
                  catch(Exception ex)
                  {
                    LOG.warn("",ex);
                  }
                }
                final EmailBody emailMsgBody=new EmailBody(emailMsgGroup[i],userServices.getLocalUser(),additionalComments,dataService,10012,pageImageCreator);
                // Sender is the local user's public ID and the single recipient is this
                // controller's id; the attachments come from the body built above.
                final Message msg=MessageFactory.createMsg("EMAIL",userServices.getLocalUser().getPublicID(),new String[]{getID()},emailMsgBody.getSubject(),emailMsgBody,MessagePartFactory.createAttachment(emailMsgBody.getAttachments()));
                emailMessages.add(msg);
                LOG.debug("ADDINTIONAL COMMENTS C: "+additionalComments);
              }
              // The outbox is emptied and refilled in list order, so kept EMAIL messages come
              // first and then one new message per group.
              outbox.clear();
              for(int i=0;i<emailMessages.size();i++)
              {
                outbox.addMsg((Message)emailMessages.get(i));
              }
              convertingMailbox=false;
              if(!needsToConvertMailbox)
              {
                convertMessages();
              }          
            } 
          }
          catch (Exception x)
          {
            LOG.error("",x);
            // A failed conversion must not block the Send events that follow.
            convertingMailbox=false;
          }
        }
    }
    
    @Override
    public void mailboxEvent(final MailboxEvent e)
    {
      final String type=e.getType();
      
      if (type.equals("Send"))
      {
        // While a conversion is running, a "Send" event is dropped rather than queued.
        if(convertingMailbox) return;
        
        try
        {
          // Any pending conversion runs first; the message transmitted is the one carried by the
          // event. Exceptions from either step are logged and not rethrown.
          convertMessages();
          transmitter.transmitMsg(e.getMessage());
        }
        catch (Exception x)
        {
          LOG.error("",x);
        }
      }
      else if (type.equals("Sent"))
      {
        final Message msg=e.getMessage();
        LOG.info("SENT EMAIL [recipient="+id+", msg-id="+(msg!=null?msg.getHeader().getMessageID():null)+"], current-thread-name="+Thread.currentThread().getName()+"]");
        if (!outbox.removeMsg(e.getMessage()))
        {
          LOG.info("Failed to remove sent msg from outbox.");
        }
        removeLock();
        // The next send is started here whatever the auto-sync setting, so one successful send
        // chains through the outbox.
        outbox.sendNext();
      }
      else if (type.equals("Failed"))
      {
        final Message msg=e.getMessage();
        LOG.info("FAILED TO SEND EMAIL [recipient="+id+", msg-id="+(msg!=null?msg.getHeader().getMessageID():null)+"], current-thread-name="+Thread.currentThread().getName()+"]");
        // The failed message stays in the outbox and no next send starts; reset, or sendMessages
        // with auto-sync on, resumes sending.
        removeLock();
      }
      else if (type.equals("Loaded"))
      {
      }
      else if (type.equals("Saved"))
      {
      }
      else if (type.equals("Removed"))
      {
      }
      else if (type.equals("Added"))
      {
        
        
        final Message msg=e.getMessage();
        // Only additions that are not of type EMAIL mark the outbox for conversion.
        if(!msg.getHeader().getMessageType().equals("EMAIL"))
        {
          needsToConvertMailbox=true;
        }
        
        LOG.info("ADDED EMAIL TO OUTBOX [recipient="+id+", msg-id="+(msg!=null?msg.getHeader().getMessageID():null)+", sending="+sending+", autoSync="+autoSync+", current-thread-name="+Thread.currentThread().getName()+"]");
      }
      
    }
  };

  class OutboxTransmitListener implements TransmitEventListener
  {
    private Outbox outbox;
    private Sentbox sentbox;

    public OutboxTransmitListener(Outbox outbox,Sentbox sentbox)
    {
      this.outbox=outbox;
      this.sentbox=sentbox;
    }

    @Override
    public void transmitCallback(TransmitEvent e)
    {  
      // Receives the transmitter's result for each message and re-fires it as an outbox event, so
      // OutboxController handles removal and the next send along the same path as direct outbox
      // events.
      LOG.debug("EMAIL Transmit Callback [transmitter-name="+transmitter.getName()+", sender="+e.getUserID()+", msg-id="+e.getMessageID()+", outbox-owner="+id+"]");
      
      final String type=e.getType();
      // The outbox message is found by the event's message ID and may be null if the outbox no
      // longer holds it; the log lines below guard against that.
      final Message msg=outbox.getMsg(e.getMessageID());
      if (type.equals("FAILED"))
      {
        LOG.info("EMAIL failed to send. [recipient="+id+", id="+(msg!=null?msg.getHeader().getMessageID():null)+", current-thread-name="+Thread.currentThread().getName()+"]");
        outbox.fireMailboxEvent(new MailboxEvent(outbox,msg,"Failed"));
      }
      else if (type.equals("SUCCESS"))
      { 
        LOG.info("EMAIL successfully sent. [recipient="+id+", id="+(msg!=null?msg.getHeader().getMessageID():null)+", current-thread-name="+Thread.currentThread().getName()+"]");
        outbox.fireMailboxEvent(new MailboxEvent(outbox,msg,"Sent"));
      }
      else if (type.equals("TIMED_OUT"))
      {
        LOG.info("EMAIL transmitter timed out. [recipient="+id+", id="+(msg!=null?msg.getHeader().getMessageID():null)+", current-thread-name="+Thread.currentThread().getName()+"]");
        // a time-out is treated like a successful send
        outbox.fireMailboxEvent(new MailboxEvent(outbox,msg,"Sent"));
      }
      else
      {
        // Transmit event types other than "FAILED", "SUCCESS" and "TIMED_OUT" are only logged; no
        // outbox event is fired for them.
        LOG.debug("The EMAIL transmit event was not handled. [type="+type+", sender="+e.getUserID()+", msg-id="+e.getMessageID()+", outbox-owner="+id+"]");  
      }
    }
  }
}
