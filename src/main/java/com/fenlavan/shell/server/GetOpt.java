package com.fenlavan.shell.server;

/**
 * <p>
 * A class to parse the command line arguments into options
 * and their arguments.
 * <p>
 */
public class GetOpt
{
   private String[] args;
   private int index;
   private int internal_index;
   private char[] optionArray;
   private boolean hasExtra = false;
   private boolean quickFail = false;

   /**
    * When getopt returns this value, there are no more options.
    */
   public static final int optEOF = -1;
   /**
    * When getopt returns this value, an error occurred.
    */
   public static final int optERR = -2;

   /**
    * Construct a new GetOpt object from a String array
    * and the allowed options.
    *
    * If the first character of opts is !, getopt() returns
    * optERR as soon as an argument that is not an option
    * is found.
    *
    * An option followed by : in opts takes an argument.
    *
    * ie: ls -l -R dir -r name
    * would be new GetOpt(args, "lR:r:")
    *
    * @param args	The array of command line arguments
    * @param opts   The allowed options.
    */
   public GetOpt(String[] args, String opts)
   {
      this.args = args;
      optionArray = opts.toCharArray();
      if ( optionArray[0] == '!')
         quickFail = true;
   }

   /**
    * Loop over the possible options, and return one.
    *
    * @return an integer cast from a char, or -1 if there are none,
    *         or -2 if there is an error.
    */
   public synchronized int getopt()
   {
      int option = optEOF;
      hasExtra = false;

      if (index >= args.length)
         return option;

      char[] temp = args[index].toCharArray();
      if (internal_index == 0)
      {
         while ((index < args.length) &&
                ((temp.length <= 1) || (temp[0] != '-')))
         {
            ++index;
            if (quickFail)
            {
               return optERR;
            }
            else
            {
               if (index == args.length)
               {
                  return optEOF;
               }
            }

            temp = args[index].toCharArray();
         }
         if (index == args.length) return optEOF;

         option = temp[1];
         if (temp.length > 2)
             internal_index = 1;
         else
             ++index;
      }
      else
      {
         if (internal_index+1 >= temp.length)
         {
            return optERR;
         }

         option = temp[internal_index+1];
         if (internal_index == (temp.length-2))
         {
            internal_index = 0;
            ++index;
         }
         else
            ++internal_index;
      }
      int about = -1;
      if (option != ':')
      {
         for (int i = 0; i < optionArray.length; ++i)
         {
            if (optionArray[i] == (char) option)
            {
               if (i+1 < optionArray.length && optionArray[i+1] == ':')
                  about = 1;
               else
                  about = 0;
               i = optionArray.length;
            }
         }
      }

      if (about == -1)
         return optERR;

      if (about == 1)
      {
         ++index;
         hasExtra = true;
         if (internal_index != 0 || index-1 >= args.length)
            return optERR;
      }
      return option;
   }

   /**
    * Get this options argument.
    *
    * @return If this option had an argument, it is returned,
    *          else it returns null.
    */
   public String optArgGet()
   {
      if (hasExtra && (index-1) < args.length)
         return args[index-1];
      return null;
   }
}
