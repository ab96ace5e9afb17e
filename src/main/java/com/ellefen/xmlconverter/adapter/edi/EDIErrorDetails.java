package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * EDIErrorDetails describes the details of an EDI conversion error.
 *
 */
public interface EDIErrorDetails extends EDISegmentLocator
{
   /**
    * Return the error code of the error.
    *
    * @return String
    */
   String getErrorCode();

   /**
    * Segment number of the error.
    */
   int getLine();

   ConverterContext getErrorContext();

   /**
    * Return the text of the error description.
    *
    * @return String
    */
   String getMessage();

   int getError();

   /**
    * Supplemental data pulled from the exception when it is
    * serialized (byte array) to the calling layer.
    */
   StrBuilder getSupplementalInfo();

   /**
    * Data line of the error, or the segment number when the data line is unavailable.
    */
   int getErrorLine();

   int getOffset();

   /**
    * May equal the start offset when only an invalid character was located.
    */
   int getEndOffset();

   /**
    * Return the raw segment length, which may be available even
    * if a segment object does not exist.
    */
   int getSegmentLength();
}
