package com.fenlavan.fs;

import java.io.File;
import java.util.Vector;

/**
 * A file of the board's file system, with the path record that java.io.File keeps and the
 * permission bits of other users.
 */
public class DSFile extends File
{
  /**
   * Creates a DSFile for the specified path.
   * @param path The file name
   */
  public DSFile(String path)
  {
    super(path);
  }

  /**
   * Builds the native path record of name, resolved against dir (or against the "user.dir"
   * property when dir is null) unless name is absolute. The record holds a little-endian int with
   * the index where the path text starts, just after its leading separator, a little-endian int
   * with the length of that text (0 for the root), the leading separator and the text. ".", ".."
   * and repeated or trailing separators are resolved.
   *
   * @param dir The directory path, or null
   * @param name The file name
   * @return the path record
   */
  public static byte[] buildAbsolutePath(String dir, String name)
  {
    String full = name;
    if ((name.length() == 0) || (name.charAt(0) != separatorChar))
    {
      if (dir == null)
        dir = System.getProperty("user.dir");
      full = dir + separatorChar + name;
    }

    // Walk the parts, dropping empty ones and "." and letting ".." remove the part before it.
    Vector parts = new Vector();
    int start = 0;
    while (start <= full.length())
    {
      int end = full.indexOf(separatorChar, start);
      if (end < 0)
        end = full.length();
      String part = full.substring(start, end);
      if (part.equals(".."))
      {
        if (parts.size() > 0)
          parts.removeElementAt(parts.size() - 1);
      }
      else if ((part.length() > 0) && !part.equals("."))
        parts.addElement(part);
      start = end + 1;
    }

    StringBuffer text = new StringBuffer();
    for (int i = 0; i < parts.size(); i++)
    {
      if (i > 0)
        text.append(separatorChar);
      text.append((String) parts.elementAt(i));
    }
    byte[] textBytes = text.toString().getBytes();

    byte[] record = new byte[9 + textBytes.length];
    record[0] = 9;
    record[4] = (byte) textBytes.length;
    record[5] = (byte) (textBytes.length >>> 8);
    record[6] = (byte) (textBytes.length >>> 16);
    record[7] = (byte) (textBytes.length >>> 24);
    record[8] = (byte) separatorChar;
    System.arraycopy(textBytes, 0, record, 9, textBytes.length);
    return record;
  }

  /**
   * Sets the permission bits of other users: 4 read, 2 write, 1 execute.
   * @param perms the permission bits
   */
  public native void setOtherPermissions(int perms);
}
