/*
 * Model update event carrying the user that changed and an integer update type, which getType
 * returns in place of the base default of zero.
 */
package com.caltavel.event;

import com.caltavel.Model;
import com.caltavel.user.User;

public class UserUpdateEvent extends ModelUpdateEvent
{
        private User user;
        private int type;

        public UserUpdateEvent (Model model, User user, int t) {
                super(model);
                this.user = user;
                type = t;
        }

        public User getUser() {
                return user;
        }

        public int getType() {
                return type;
        }

}
