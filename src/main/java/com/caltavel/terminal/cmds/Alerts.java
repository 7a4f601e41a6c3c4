/*
 * Registers the keyword "alerts", whose execute has an empty body, and supplies a man page built
 * on first request and cached in a static field shared by all instances.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.terminal.Terminal;

import java.util.ArrayList;

public class Alerts extends AbstractCmd
{
   private static final String[] KEYWORDS = { "alerts" };
   
   public String[] getKeywords()
   {
      return KEYWORDS;
   }
   
   public void execute(Terminal term)
   {
   }
   
   // MAN PAGE

   private static ManPage manPage = null;

   /**
    * Every field except the name holds a placeholder or an empty entry.
    */
   public ManPage getManPage()
   {
      if(manPage == null)
      {
         String name = KEYWORDS[0]+" - Alerts.";
         String synopsis = KEYWORDS[0]+"";
         String description = "<to do>";
         ArrayList options = new ArrayList();
         options.add("");
         ArrayList examples = new ArrayList();
         examples.add("");
         manPage = new ManPage(name,synopsis,description,options,examples);
      }
      return manPage;
   }
   
}
