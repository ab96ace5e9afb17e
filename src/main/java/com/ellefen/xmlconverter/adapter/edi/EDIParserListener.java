package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;

public interface EDIParserListener extends EDIConverterListener
{
   /**
    * Gives the listener the dialect in use; the listener may refuse it by throwing.
    */
   void setDialect(Dialect dialect) throws ConverterException;

   void notifyMessageStart();

   /**
    * Signals a new segment at the given nesting level.
    */
   void notifyNewSegment(int level);

   void notifyWriteXML(Segment segment) throws ConverterException;

   /**
    * Notify that a wildcard element has been found in the segment.
    */
   void notifyWildcardMatch();

   /**
    * Passes the separator characters now in effect, which may change while parsing.
    */
   void separators(char[] newSeparators);

   /**
    * Notify the character set of the data read into the parser.
    *
    * @param encoding
    */
   void charset(String encoding);

   /**
    * Signals an error; the listener may throw to stop parsing.
    */
   void errorOccurred() throws ConverterException;

   /**
    * Start of loop
    *
    * @param subordinate
    * @param loop
    * @param label
    * @param counter
    */
   void startLoop(boolean subordinate, String loop, String label, int counter);

   /**
    * End of loop
    *
    * @param subordinate
    */
   void endLoop(boolean subordinate);

}
