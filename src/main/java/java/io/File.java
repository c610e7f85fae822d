package java.io;

import com.fenlavan.fs.DSFile;
import com.fenlavan.system.Clock;
import com.fenlavan.system.TINIOS;

/**
 * An abstract representation of file and directory pathnames.<p>
 * 
 */

public class File
implements Serializable
{
  /**
   *  The system-dependent string constant for separating path
   *  elements in a path name.  You are strongly encouraged
   *  to abstract your pathnames from these constants using 
   *  File objects to keep your code neat and tidy.
   */
  public static final String separator = System.getProperty("file.separator");

  /**
   *  The system-dependent character constant for separating path
   *  elements in a path name.
   */
  public static final char separatorChar = separator.charAt(0);

  /**
   *  The system-dependent string constant for separating paths
   *  in a path list
   */
  public static final String pathSeparator = 
    System.getProperty("path.separator");

  /**
   *  The system-dependent character constant for separating paths
   *  in a path list
   */
  public static final char pathSeparatorChar = pathSeparator.charAt(0);
  
  /**
   * Native path record. A little-endian int at offset 0 gives the index where the path text
   * starts, just after its leading separator. A little-endian int at offset 4 gives that text's
   * length. A length of 0 stands for the root directory. Every native call takes this array as the
   * constructors built it.
   */
  private byte[] nameBytes;
  
  /**
   * path, parent and name are filled lazily from nameBytes and then cached. nameBytes is never
   * reassigned after construction, so the caches stay valid.
   */
  private String path;
  
  private String parent;
  
  private String name;
  
  /** Index in nameBytes of the separator between parent and name.
   * It starts at -1 until computed.
   */  
  private int parentNameDivider = -1;

  /** Whether parentNameDivider has been computed. */
  private boolean dividerSet = false;

  /** The name of the root directory.
   */
  private static final String ROOT_DIR_NAME = "/";

  /**
   * Creates a File instance that represents the file with the specified name.
   * @param dir The directory file
   * @param name The file name
   */
  public File(File dir, String name)
  {
    // name must not be null. A null dir means name is resolved alone, as in File(String).
    if (name == null)
      throw new NullPointerException();

    if (dir == null)
    {
      nameBytes = DSFile.buildAbsolutePath(null, name);
    }
    else
    {
      nameBytes = DSFile.buildAbsolutePath(dir.getPath(), name);
    }
  }


  /**
   * Creates a File instance that represents the file with the specified name.
   * @param path The file name
   */
  public File(String path)
  {
    if (path == null)
      throw new NullPointerException();

    nameBytes = DSFile.buildAbsolutePath(null, path);
  }


  /**
   * Creates a File instance that represents the file with the specified name
   * in the specified directory.
   * @param dir The directory path
   * @param name The file name
   */
  public File(String dir, String name)
  {
    if (name == null)
      throw new NullPointerException();

    // dir may be null here as well; it is passed straight through.
    nameBytes = DSFile.buildAbsolutePath(dir, name);
  }


  static native int availableNative(byte[] fd);


  /**
   * Check for file access permissions.
   */
  public boolean canRead()
  {
    // Permission checks run natively against the current user id.
    return canReadNative(nameBytes, TINIOS.getCurrentUID());
  }


  /** 
   * Low-level native check for canRead. Does file security check.
   */
  private static native boolean canReadNative(byte[] nameBytes, byte uid);

  /**
   * Check for file access permissions. Allow write permission if the file
   * does not exist, but can be created.
   */
  public boolean canWrite()
  {
    try
    {
      // If the native call reports a missing file, the catch asks the parent directory instead.
      // This recurses upward until an existing entry answers.
      return canWriteNative(nameBytes, TINIOS.getCurrentUID());
    }
    catch (FileNotFoundException e)
    {
      // File does not exist; it is writable if its parent directory is.
      return new File(getParent()).canWrite();
    }
  }


  /**
   * Low-level native check for canWrite. Will not test if parent directory
   * is writable.
   * @param nameBytes Byte array containing info on file/directory name.
   * @param uid user id
   * @return true if access permitted, false otherwise. 
   * @exception FileNotFoundException if no such file or directory.
   *            (It's just easiest to do the parent check in Java).
   */
  private static native boolean canWriteNative(byte[] nameBytes, byte uid)
    throws FileNotFoundException;


  static void checkBounds(byte[] b, int off, int len)
  {
    // A zero-length range passes whatever off is, even past the end. Otherwise off must index into
    // b and off+len must not pass its end. For example, with a length of 10, off 8 and len 3
    // fails.
    if ( (len != 0) &&
         ((off < 0) ||
          (off >= b.length) ||
          (len < 0) ||
          (off + len > b.length)) )
    {
      throw new IndexOutOfBoundsException();
    }
  }


  static native void closeNative(byte[] fd);


  /**
   * Remove the file or directory denoted by this pathname.
   */
  public boolean delete()
  {
    return deleteNative(nameBytes, TINIOS.getCurrentUID());
  }


  private static native boolean deleteNative(byte[] nameBytes, byte uid);


  public boolean equals(Object otherObj)
  {
    if (otherObj == null)
    {
      return false;
    }
    else if (!(otherObj instanceof File))
    {
      return false;
    }
    else
    {
      // now also get my path, as we need it anyway
      path = getPath(); 
      
      // Equality is by absolute path string, which hashCode also uses, so equal Files hash alike.
      // The line above also fills the path cache as a side effect.
      return path.equals(((File) otherObj).getPath());
    }
  }


  /**
   * Test whether the file or directory denoted by this pathname exists.
   */
  public boolean exists()
  {
    return existsNative(nameBytes);
  }

  private static native boolean existsNative(byte[] fileName);

  public String getAbsolutePath()
  {
    // Constructors always build absolute paths, so both methods return getPath() unchanged.
    return getPath();
  }


  public String getCanonicalPath()
    throws IOException
  {
    return getPath();
  }

  /**
   * Given a pointer to a dynamic-format directory entry structure, copies
   * the name of that file into a specified byte array buffer.
   */
  private static native void getFileNameNative(int ptr, byte[] nameBuf);


  /**
   * Low-level native function to get length of entry.
   * Precondition: the entry is confirmed to be a file. 
   */
  static native long getLengthNative(byte[] fd);


  /** 
   * Low-level native method to fetch an array of bytes describing a
   * list of pointers to files within a directory. If the thing is
   * not actually a directory, returns null.
   */
  private static native byte[] getListPointersNative(byte[] nameBytes, byte uid);

  public String getName()
  {
    // The name is the text after the last separator. Take "/a/bc", stored with idx at 'a' and
    // length 4. The backward scan finds the separator at idx+1, so name is the 2 bytes from idx+2,
    // "bc".
    if (name == null)
    {
      // load up name length here
      int nameLen = intFromByteArray(nameBytes, 4);
      if (nameLen == 0)
      {
        name = ROOT_DIR_NAME;
        return name;
      } 
      int idx = intFromByteArray(nameBytes, 0);
      // The divider is shared with getParent and computed once, by whichever runs first. If no
      // separator follows the leading one, the divider stays at idx-1, which is the leading
      // separator itself.
      if (!dividerSet)
      {
        // initialize the file separator index
        dividerSet = true;

        parentNameDivider = idx - 1;

        for (int i = idx + nameLen - 1; i >= idx ; i--)
        {
          if (nameBytes[i] == (byte) separatorChar)
          {
            parentNameDivider = i;
            break;
          }
        }  
      }

      // The length runs from just past the divider to the end of the path text.
      name = new String(nameBytes, (parentNameDivider + 1), 
        ((idx + nameLen) - (parentNameDivider + 1)));
    }

    return name;
  }


  static native long getOffsetNative(byte[] fd);


  public String getParent()
  {
    if (parent == null)
    {
      // load up name length & offset here
      int nameLen = intFromByteArray(nameBytes, 4);
      // Root has no parent. The null is not a cache hit, so each call re-reads the length.
      if (nameLen == 0)
      {
        parent = null;
        return null;
      }

      int idx = intFromByteArray(nameBytes, 0);
      if (nameLen == 0)
      {
        return null;
      }

      if (!dividerSet)
      {
        // initialize the file separator index
        dividerSet = true;

        parentNameDivider = idx - 1;

        for (int i = idx + nameLen - 1; i >= idx ; i--)
        {
          if (nameBytes[i] == (byte) separatorChar)
          {
            parentNameDivider = i;
            break;
          }
        }  
      }

      // see if this is in the root directory, if so, default
      if (parentNameDivider == idx - 1)
      {
        parent = ROOT_DIR_NAME;
      }
      else
      {
        // Parent text starts at the leading separator, idx-1, and stops before the divider. For
        // "/a/bc" the divider is idx+1, which gives length 2 and "/a". An entry directly under
        // root gets "/" above.
        parent = new String(nameBytes, idx - 1, parentNameDivider - idx + 1);
      }
    }

    return parent;
  }


  /** Returns path as an absolute path. Always. */
  public String getPath()
  {
    if (path == null)
    {
      // load up name length here
      int nameLen = intFromByteArray(nameBytes, 4);
      if (nameLen == 0)
      {
        path = ROOT_DIR_NAME;  
      } 
      else
      {
        int idx = intFromByteArray(nameBytes, 0);
        // This includes the leading separator byte before idx, hence the start at idx-1 and the
        // length nameLen+1.
        path = new String(nameBytes, idx - 1, nameLen + 1);
      }
    }

    return path;
  }


  public int hashCode()
  {
    // Derived from the same path string as equals.
    return getPath().hashCode() ^ 1234321;
  }


  private int intFromByteArray(byte[] ba, int offset)
  {
    // Little-endian order: bytes {0x10, 0x01, 0, 0} give 0x110, which is 272.
    return (ba[offset + 3] & 0xff) << 24 |
      (ba[offset + 2] & 0xff) << 16 |
      (ba[offset + 1] & 0xff) << 8 |
      (ba[offset + 0] & 0xff);
  }


  /** 
   * Returns true, as native file systems are basically Unix and
   * all pathnames are absolute.
   */
  public boolean isAbsolute()
  {
    return true;
  }


  public boolean isDirectory()
  {
    // The int selects the test: 1 for directory, 0 for regular file.
    return isFileNative(nameBytes, 1);
  }


  public boolean isFile()
  {
    return isFileNative(nameBytes, 0);
  }


  /**
   * Low-level native function to get type of entry.
   * @param	nameBytes target file or directory metadata bytes
   * @param	onOrOff 0 to test for a file, 1 to test for a directory
   * @return flag (boolean) stating whether the target has the property provided
   */
  private static native boolean isFileNative(byte[] nameBytes, int onOrOff);


  /**
   *  Returns the time that the file denoted by this abstract pathname was
   *  last modified.
   *  <p>
   *  Note: Under most implementations of Java, this is the number of
   *  milliseconds since Jan. 1, 1970. However, since the TINI
   *  file system only manages 1 One-Hundredth-of-a-Second 
   *  resolution, the last digit will always be zero.
   *  <p>
   */

  public long lastModified()
  {
    // The native value packs one BCD field per byte, from the top: year within the century, month,
    // day of month, day of week, hour, minute, second, hundredth.
    long modified = lastModifiedNative(nameBytes);

    // read the file date and time values
    int year = Clock.bcdToInt((byte)(modified>>(7*8)));
    // Out-of-range fields are replaced with a default of 1 or 0 rather than reported.
    int month = Clock.bcdToInt((byte)(modified>>(6*8)));
    int date = Clock.bcdToInt((byte)(modified>>(5*8)));
    int day = Clock.bcdToInt((byte)(modified>>(4*8)));

    // verify valid month, day of month and day of week
    if ((month < 1) || (month > 12))
      month = 1;
    if ((date < 1) || (date > 31))
      date = 1;
    if ((day < 1) || (day > 7))
      day = 1;

    // retrieve the hour byte and determine the time format
    boolean pm = false;
    int hour = ((byte)(modified>>(3*8))) & 0xFF;
    boolean is12HourFormat;
    // An hour byte with bit 7 set is in 12-hour form: bit 5 flags PM and the low 5 bits hold the
    // BCD hour. Otherwise the low 6 bits hold a BCD 24-hour value.
    if (hour > 0x7F)
    {
      // 12 hour format, PM is bit 5
      pm = ((hour & 0x20) == 0x20);
      hour = hour & 0x1F;
      hour = Clock.bcdToInt(hour);

      // verify valid hour
      if ((hour < 1) || (hour > 12))
        hour = 1;

      is12HourFormat = true;
    }
    else
    {
      // 24 hour format
      hour = hour & 0x3F;
      hour = Clock.bcdToInt(hour);

      // verify valid hour
      if ((hour < 0) || (hour > 23))
        hour = 0;

      // mark if this is PM hour
      pm = hour >= 12;

      is12HourFormat = false;
    }

    // read the minutes, seconds, and hundredths
    int minute = Clock.bcdToInt((byte)(modified>>(2*8)));
    int second = Clock.bcdToInt((byte)(modified>>8));
    int hundredth = Clock.bcdToInt((byte)(modified));

    // verify valid minute, second, and hundredth
    if ((minute < 0) || (minute > 59))
      minute = 0;
    if ((second < 0) || (second > 59))
      second = 0;
    if ((hundredth < 0) || (hundredth > 99))
      hundredth = 0;

    // one day less, unless this is a leap year past February
    long adjust = -1;
    // Two BCD digits give years 2000 to 2099. Across that range every fourth year is a leap year,
    // 2000 included.
    year = year + 2000;
    // adjust is -1 because date is 1-based, so January 1 adds nothing. A leap year past February
    // keeps the extra day. ((year-1969)>>2) counts leap years from 1970 through year-1. For
    // example, 2000-03-01 gives 365*30 + 7 + 59 + 1 + 0 = 11017 days.
    if (month > 2 && (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)))
      adjust = 0;

    // days before the first of each month in a common year
    int[] dayTable = new int[12];
    dayTable[ 1 ] = 31;
    dayTable[ 2 ] = 59;
    dayTable[ 3 ] = 90;
    dayTable[ 4 ] = 120;
    dayTable[ 5 ] = 151;
    dayTable[ 6 ] = 181;
    dayTable[ 7 ] = 212;
    dayTable[ 8 ] = 243;
    dayTable[ 9 ] = 273;
    dayTable[ 10 ] = 304;
    dayTable[ 11 ] = 334;

    // calculate the total number of elapsed days since 1970,
    // with one extra day for every leap year before this one
    long days = (365L*(year-1970)) + ((year-1969) >> 2) + dayTable[month - 1]
      + date + adjust;

    // keep local copy of current hour
    int local_hour = hour;

    // now factor in number of hours, minutes, seconds and hundredths
    if (is12HourFormat)
    {
      // AM/PM format
      if (pm)
      {
        // 12 PM stays 12, 12 AM becomes 0, and other PM hours gain 12.
        if (hour != 12)
          local_hour = local_hour + 12;
      }
      else
      {
        if (hour == 12)
          local_hour = 0;
      }
    }

    // No time-zone offset is applied. Hundredths times 10 leave the last millisecond digit always
    // 0.
    return (days * 86400000L)   +
      (local_hour * 3600000L) +
      (minute * 60000L) + (second * 1000L) + (hundredth * 10L);
  }

  private static native long lastModifiedNative(byte[] nameBytes);


  public long length()
  {
    return length0Native(nameBytes);
  }


  private static native long length0Native(byte[] fileName);


  public String[] list()
  {
    // The native returns null when the path is not a directory. An empty array is then returned,
    // never null.
    byte[] dirEntryPointers = 
      getListPointersNative(nameBytes, TINIOS.getCurrentUID());

    if (dirEntryPointers == null)
    {
      return new String[0];
    }

    // Each entry is a 3-byte little-endian pointer to a directory entry. The division drops a
    // trailing partial group.
    String[] names = new String[dirEntryPointers.length / 3];
    // One buffer is reused for every entry. The native writes the name's start index at offset 0
    // and its length at offset 4, in the same little-endian form as nameBytes.
    byte[] nameBuf = new byte[256];
    int ptr;
    for (int i = 0; i < names.length; i++)
    {
      ptr = ((dirEntryPointers[i * 3 + 2] & 0xff) << 16) |
        ((dirEntryPointers[i * 3 + 1] & 0xff) << 8) |
        (dirEntryPointers[i * 3 + 0] & 0xff);
      getFileNameNative(ptr, nameBuf);
      int idx = intFromByteArray(nameBuf, 0);
      int len = intFromByteArray(nameBuf, 4);
      names[i] = new String(nameBuf, idx, len);
    }

    return names;
  }


  public String[] list(FilenameFilter filter)
  {
    // Two passes keep the accepted names in list() order, in an exactly sized array. filter must
    // not be null.
    String[] filenames = list();
    boolean[] accepts = new boolean[filenames.length];
    int numAccepted = 0;

    for (int i = 0; i < filenames.length; i++)
    {
      if (filter.accept(this, filenames[i]))
      {
        accepts[i] = true;
        numAccepted++;
      }
    }

    String[] retObject = new String[numAccepted];
    int j = 0;
    for (int i = 0; i < accepts.length; i++)
    {
      if (accepts[i])
      {
        retObject[j++] = filenames[i];
      }
    }

    return retObject;
  }


  /**
   * Create the directory denoted by this pathname.
   */
  public boolean mkdir()
  {
    return mkdirNative(nameBytes, TINIOS.getCurrentUID());
  }

  private static native boolean mkdirNative(byte[] nameBytes, byte uid);


  public boolean mkdirs()
  {
    // An existing entry gives false, even when it is a directory.
    if (exists())
    {
      return false;
    }
    if (mkdir())
    {
      return true;
    }
    // If mkdir failed, the parents are created first and then mkdir is retried. Root has no
    // parent, so the recursion ends there with false.
    String parent = getParent();
    return (parent != null) && 
      (new File(parent).mkdirs()) && 
      (mkdir());
  }


  /**
   * Open a random access file descriptor for this file. If this file does
   * not exist, a new one will be created.
   * @return the byte array file descriptor. <code>null</code> for failure.
   */
  byte[] openRandomFD()
  {
    return openRandomFDNative(nameBytes, TINIOS.getCurrentUID());
  }

  private static native byte[] openRandomFDNative(byte[] nameBytes, byte uid);


  /**
   * Open a read-only file descriptor for this file. If this file does
   * not exist, <code>null</code> is returned.
   * @return the byte array file descriptor. <code>null</code> for failure or 
   *         if the file does not exist
   */
  byte[] openReadingFD()
  {
    return openReadingFDNative(nameBytes, TINIOS.getCurrentUID());
  }

  private static native byte[] openReadingFDNative(byte[] nameBytes, byte uid);


  /**
   * Open a write-only file descriptor for this file. If this file does
   * not exist, a new one will be created.
   * @param append Whether or not to seek to the end of the file when
   *               opening the descriptor
   * @return the byte array file descriptor. <code>null</code> returned
   *         for failure
   */
  byte[] openWritingFD(boolean append)
  {
    return openWritingFDNative(nameBytes, append, TINIOS.getCurrentUID());
  }

  private static native byte[] openWritingFDNative(byte[] nameBytes, 
                                                   boolean append,
                                                   byte uid);


  static native int readBytesNative(byte[] fd, byte[] b, int off, int len);


  private static native boolean renameNative(byte[] pathname,
                                             byte[] newPathname,
                                             byte uid);

  public boolean renameTo(File dest)
  {
    // dest must not be null; its native record is passed directly.
    return renameNative(nameBytes, dest.nameBytes, TINIOS.getCurrentUID());
  }


  static void seek(byte[] fd, int idx)
    throws IOException
  {
    // Negative positions are rejected here, before the native call.
    if (idx < 0)
      throw new IOException();

    seekNative(fd, idx);
  }

  private static native void seekNative(byte[] fd, int index);


  static native int skipBytesNative(byte[] fd, int n);


  public String toString()
  {
    return getPath();
  }


  static native void writeBytesNative(byte[] fd, byte[] b, int off, int len);

}
