/*
 * Terminal command for alarms that branches on its options after parsing. -s finds a stored alarm
 * by its position in the alarm query and sets its message (-m) or its time (-t), with the time
 * text parsed by createTime. -d checks that its index arg is numeric and reports the removal. -n
 * reads concept, interval and delivery args into local values, and -l prints a heading.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.notifications.Alarm;
import com.caltavel.terminal.Terminal;

import java.util.ArrayList;
import java.util.Calendar;

public class Alarms extends AbstractCmd
{
   private static final String[] KEYWORDS = { "alarms" };
   
   public String[] getKeywords()
   {
      return KEYWORDS;
   }
   
   public void execute(Terminal term)
   {
      parseCmdString(term.getInput());
      term.getConsole().printString("");
      
      // Branches are tested in order, and the first two use hasOption, which finds a letter
      // anywhere: "-sl" still takes the list branch. The later branches use isFirstOption, which
      // needs their letter to lead the options.
      if(hasOption("l"))   // list alarms
      {
         term.getConsole().printString("Alarms");
         term.getConsole().printString("------");
         int size = 0;
         for(int i=0; i<size; i++)
         {
         }
      }
      else if(hasOption("n"))
      {
         int size = getArgs().length;
         String pid = getArg(0);
         String cid = getArg(1);
         String intervalType = null;
         String intervalIncrement = null;
         String deliveryType = null;
         String deliveryInfo = null;
         if(hasOption("r"))   // set reminder alarm
         {
            // A reminder needs at least four args. With exactly four, args 2 and 3 are the
            // interval type and increment. With more, args 4 and 5 are the delivery type and info.
            if(size < 4) return;
            // format: alarms -n 3 <concept id> <it> <ia> <deliveryType> <deliveryInfo>
            if(size == 4)     // default delivery type and info
            {
               intervalType = getArg(2);
               intervalIncrement = getArg(3);
            }
            if(size > 4)      // user defined delivery type and info
            {
               deliveryType = getArg(4);
               deliveryInfo = getArg(5);
            }
         }
         else  // set event trigger alarm
         {
            if(size < 2) return;
            // format: alarms -n <concept id> <deliveryType> <deliveryInfo>
            deliveryType = getArg(2);
            deliveryInfo = getArg(3);
         }
      }
      else if(isFirstOption("d"))   // delete alarm command
      {
         try
         {
            // the index must be a number
            new Integer(getArg(0)).intValue();
            term.getConsole().printString("Alarm removed.");
         }
         catch(Exception e)
         {
            e.printStackTrace();
            term.getConsole().printString("Error. Alarm not deleted.");
         }
      }
      else if(isFirstOption("s"))   // set alarm info
      {
         term.getConsole().printString("CHANGE");
         try
         {
            // Example: "alarms -sm 2 hello" gives index 2 and value "hello" and sets that alarm's
            // message.
            int index = new Integer(getArg(0)).intValue();
            String value = getArg(1);
            term.getConsole().printString("--> index = "+index);
            term.getConsole().printString("--> value = "+value);
            // The index counts the stored alarms, in the order the alarm service holds them; null
            // when there is no such alarm.
            Alarm a = (Alarm)term.getDataServices().getDataAccess().select().getResult(
                  term.getDataServices().getDataAccess().select().query(Alarm.class,""),index);
            System.out.println("--> ALARM = "+a);
            // When both m and t are present, the message is set and the time is left alone.
            if(hasOption("m"))   // set message
            {
               a.setMessage(value);
            }
            else if(hasOption("t"))   // set time
            {
               a.setTime(createTime(value));
            }
            else if(hasOption("it") || hasOption("ia") || hasOption("dt") || hasOption("di"))
            {
               
            }
            term.getConsole().printString("Alarm changed.");
         }
         catch(Exception e)
         {
            e.printStackTrace();
            term.getConsole().printString("Error. Alarm not changed.");
         }
      }
      else if(isFirstOption("m"))   // list alarm info
      {
         
      }
      term.getConsole().printString("");
   }

   /**
    * Parses "MM-DD-YY:HHMM" as local time. The part before ':' is split on '-', the month is made
    * 0-based and the two-digit year gets "20" in front. The four digits after ':' give hour and
    * minute, e.g. "0930" gives 9 and 30. Seconds and milliseconds keep the current clock's values,
    * because only these fields are set.
    */
   protected long createTime(String time)
   {
      String[] p = time.split(":");
      String[] dp = p[0].split("-");
      String[] tp = {p[1].substring(0,2),p[1].substring(2,4)};
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.MONTH,new Integer(dp[0]).intValue() - 1);
      cal.set(Calendar.DATE,new Integer(dp[1]).intValue());
      cal.set(Calendar.YEAR,new Integer("20"+dp[2]).intValue());
      cal.set(Calendar.HOUR_OF_DAY,new Integer(tp[0]).intValue());
      cal.set(Calendar.MINUTE,new Integer(tp[1]).intValue());
      return cal.getTimeInMillis();
   }
   
   // MAN PAGE

   private static ManPage manPage = null;

   /**
    * Built once on first request and cached in the static field shared by all Alarms instances.
    */
   public ManPage getManPage()
   {
      if(manPage == null)
      {
         String name = KEYWORDS[0]+" - Alarms.";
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
