/*
 * Terminal command: keywords to match, a man page, and an action run on a Terminal.
 */
package com.caltavel.terminal;

import com.caltavel.terminal.cmds.ManPage;

public interface Cmd {
   public String[] getKeywords();
   public void execute(Terminal t) ;
   public ManPage getManPage();
}
