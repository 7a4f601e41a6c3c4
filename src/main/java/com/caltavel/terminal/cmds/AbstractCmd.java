/*
 * Shared base for terminal commands that turns a raw input line into options and arguments.
 * parseCmdString drops the leading keyword and splits the rest into pieces, keeping a
 * double-quoted run as one piece. It then puts every piece starting with '-' into one concatenated
 * options string and every other piece into the args array. Subclasses call parseCmdString before
 * isOption, hasOption, isFirstOption, getArg or assembleArgs, because those read the two fields it
 * sets. Each parse replaces the previous command's state.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.terminal.Cmd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractCmd implements Cmd
{
   private static final String KEYWORD_DELIMITER = " ";
   private static final String DELIMITER = " ";
   /**
    * kk is the 1–24 hour field, so midnight prints as 24:00.
    */
   protected SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd MMM yyyy kk:mm");
   private String options;
   private String[] args;

   /**
    * Example: "acl -a write bob" leaves "-a write bob" once the keyword is skipped, which splits
    * into [-a, write, bob] and gives options "a" and args [write, bob]. Input with no space has
    * nothing left to parse, so options becomes "" and args is empty. A leading space (index 0)
    * leaves the string untouched, so the keyword is then parsed as a piece too.
    */
   public void parseCmdString(String cmdString)
   {
      // skip the command
      int firstDelimiterIndex = cmdString.indexOf(DELIMITER);
      if(firstDelimiterIndex > 0) cmdString = cmdString.substring(firstDelimiterIndex).trim();
      else if(firstDelimiterIndex < 0) cmdString = "";
      // extract pieces
      String[] parts = paseString(cmdString,DELIMITER);
      // extract options
      extractOptions(parts);
      extractArgs(parts);
   }

   /**
    * Works one piece at a time. A piece that opens with a double quote runs to the next double
    * quote, or to the end, and is stored without its quotes. Any other piece runs to the next
    * space. The consumed text is then cut off and the remainder trimmed, so repeated spaces give
    * no extra pieces. Example: 'a "b c" d' gives [a, b c, d].
    */
   protected String[] paseString(String s, String delimiter)
   {
      String cmdString = s;
      List parts = new ArrayList(1);
      while(cmdString.length() > 0) 
      {
         String p = null;
         if(cmdString.startsWith("\""))
         {
            p = findEndQuote(cmdString);
            parts.add(removeQuotes(p));
         }
         else
         {
            int pos = cmdString.indexOf(" ");
            if(pos > -1)
            {
               p = cmdString.substring(0,cmdString.indexOf(DELIMITER));
            }
            else
            {
               p = cmdString;
            }
            parts.add(p);
         }
         System.out.println("p = |"+p+"|");
         if(p == null) break;
         cmdString = cmdString.substring(p.length()).trim();
         if(cmdString == null) break;
      }

      String[] pArray = new String[parts.size()];
      parts.toArray(pArray);
      return pArray;
   }

   /**
    * Returns the prefix up to and including the first double quote after position 0, or the whole
    * string when there is no closing quote. Example: '"ab" c' gives '"ab"'.
    */
   protected String findEndQuote(String s)
   {
      int size = s.length();
      int ePos = size;
      for(int i=1; i<size; i++) 
      {
         char c = s.charAt(i);
         if(c == '\"')
         {
            ePos = i+1;
            break;
         }
      }
      return s.substring(0,ePos);
   }
   
   /**
    * Strips one leading and one trailing quote character, either ' or ". Each end is checked
    * separately, so mismatched pairs are stripped too. Null comes back unchanged.
    */
   protected String removeQuotes(String s)
   {
      if(s == null) return s;
      s = s.trim();
      if(s.startsWith("\"") || s.startsWith("'")) s = s.substring(1);
      if(s.endsWith("\"") || s.endsWith("'")) s = s.substring(0,s.length()-1);
      return s;
   }
   
   /**
    * Each dash piece adds its text after the dash, so "-a -r" and "-ar" both give "ar", and a lone
    * "-" adds nothing.
    */
   protected void extractOptions(String[] parts)
   {
      options = "";
      for(int i=0; i<parts.length; i++)
      {
         String part = parts[i];
         if(part.startsWith("-"))
         {
            options += part.substring(1);
         }
      }
   }
   
   /**
    * Non-dash pieces become args in their original order, passing through removeQuotes once more,
    * which also strips single quotes.
    */
   protected void extractArgs(String[] parts)
   {
      ArrayList list = new ArrayList(1);
      for(int i=0; i<parts.length; i++)
      {
         String part = parts[i];
         if(!part.startsWith("-"))
         {
            list.add(removeQuotes(part));
         }
      }
      args = new String[list.size()];
      list.toArray(args);
   }

   /**
    * Matches the whole options string as a regular expression, so "-la" satisfies isOption("la")
    * but not isOption("l"). hasOption is the test for a letter anywhere in the string.
    */
   public boolean isOption(String option)
   {
      return options.matches(option);
   }
   
   public boolean hasOption(String option)
   {
      // Substring test, e.g. options "lr" has "l", "r" and "lr".
      return options.indexOf(option) > -1;
   }

   public boolean isFirstOption(String option)
   {
      return options.startsWith(option);
   }
   
   /**
    * An index outside args gives null, as does a call made before any parse, since the null
    * array's exception is caught too.
    */
   public String getArg(int index)
   {
      try
      {
         return args[index];
      }
      catch(Exception e)
      {
         return null;
      }
   }

   public String[] getArgs()
   {
      return args;
   }
   
   public String getOptions()
   {
      return options;
   }
   
   public String assembleArgs(int start)
   {
      return assembleArgs(start,args.length);
   }
   
   public String assembleArgs(int start, int end)
   {
      return assembleArgs(args,start,end);
   }

   /**
    * Joins args[start..end) with single spaces. An index past the array ends the join at that
    * point, and an empty result becomes null.
    */
   public String assembleArgs(String[] args, int start, int end)
   {
      String text = "";
      try
      {
         for(int i=start; i<end; i++)
         {
            text += args[i] + " ";
         }
      }
      catch(Exception e) { }
      text = text.trim();
      return (text.length() == 0 ? null : text);
   }
   
   /**
    * The same join as assembleArgs over a caller's array, e.g. parts [cd, Project, A] from start 1
    * gives "Project A".
    */
   public String assembleInputParts(String[] parts, int start)
   {
      return assembleInputParts(parts,start,parts.length);
   }
   
   public String assembleInputParts(String[] parts, int start, int end)
   {
      String text = "";
      try
      {
         for(int i=start; i<end; i++)
         {
            text += parts[i] + " ";
         }
      }
      catch(Exception e) { }
      text = text.trim();
      return (text.length() == 0 ? null : text);
   }
   
   protected String formatTime(long time)
   {
      return DATE_FORMATTER.format(new Date(time));
   }
   
   // MAN PAGE

   private static ManPage manPage = new ManPage();

   /**
    * A subclass that does not override this gets the one shared empty ManPage.
    */
   public ManPage getManPage()
   {
      return manPage;
   }

}
