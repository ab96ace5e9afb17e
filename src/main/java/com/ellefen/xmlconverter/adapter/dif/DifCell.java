package com.ellefen.xmlconverter.adapter.dif;

import com.ellefen.xmlconverter.utilities.StrBuilder;

/*
Spooled as:
A<length> / <text>           cell without format
B<length> / <text><format>   cell with format, the format on its own line
*/

public class DifCell extends DifObject
{ private static final long serialVersionUID = 8054774602776631234L;
  public StrBuilder sb = new StrBuilder();
  public String fmt = null;
  
  /**
   * Format of the spooled row read back by readObject: 'A' or 'B', the text length on its own
   * line and the text, so a newline inside the text is kept; for 'B' the format line follows.
   */
  @Override public String toString()
  { if ( fmt == null )
      return 'A'+Integer.toString(sb.length())+'\n'+sb.toString();
    return 'B'+Integer.toString(sb.length())+'\n'+sb.toString()+fmt+'\n';
  } // toString
} // DifCell
