package com.ellefen.xmlconverter.adapter.dif;

import com.ellefen.xmlconverter.utilities.StrBuilder;

/*
Spooled as:
A<text>             cell without format
B<text> / <format>  cell with format, text and format on separate lines
*/

public class DifCell extends DifObject
{ private static final long serialVersionUID = 8054774602776631234L;
  public StrBuilder sb = new StrBuilder();
  public String fmt = null;
  
  /**
   * Format of the spooled row read back by readObject: 'A' text, or 'B' text and then format on
   * its own line. A newline inside the text would break that line structure.
   */
  @Override public String toString()
  { if ( fmt == null )
      return 'A'+sb.toString()+'\n';
    return 'B'+sb.toString()+'\n'+fmt+'\n';
  } // toString
} // DifCell
