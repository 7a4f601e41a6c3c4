/*
 * Carries a user's presence state as a message body, with optional text content and no
 * attachments. It writes its own fields directly: a version number, the user object, the state and
 * the content, and readExternal reads them back in the same order.
 */
package com.caltavel.message.body;

import com.caltavel.message.Attachment;
import com.caltavel.message.Body;
import com.caltavel.user.User;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class PresenceBody implements Body, Externalizable {
    private static transient Logger logger = Logger.getLogger(PresenceBody.class);

    private static final long serialVersionUID = 1L;
    private static final long localSerialVersionUID = 1L;

    private int state;
    private User user;
    private String content = "";


    public PresenceBody() {

    }
    
    /**
     * No content is set here; it stays empty until setContent is called.
     */
    public PresenceBody(User user, int state) {
        this.user = user;
        this.state = state;
    }

    public int getType() {
        return 10006;
    }

    public int getState() {
        return state;
    }

    public User getUser() {
        return user;
    }

    public boolean hasContent() {
        return content.length() > 0;
    }

    public String getContent() {
        return content;
    }

    /**
     * A null argument is ignored and the previous text is kept.
     */
    public void setContent(String content) {
        if(content != null) this.content = content;
    }

    public boolean hasAttachment() {
        return false;
    }

    public Attachment getAttachment() {
        return null;
    }

    /**
     * Attachments are discarded, in line with hasAttachment returning false and getAttachment
     * returning null.
     */
    public void setAttachment(Attachment attachment) {

    }

    public String toString() {
        return getContent();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(localSerialVersionUID);
        
        out.writeObject(user);

        out.writeInt(state);

        out.writeObject(content);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version number is read and not checked.
        in.readLong();

        user = (User)in.readObject();

        state = in.readInt();

        content = (String)in.readObject();
    }
}
