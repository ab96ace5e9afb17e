package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.meta.SegmentDetails;

/**
 * Receives callbacks from an EDI conversion. Two hooks, returning a String and an int, deal with
 * unknown code-list values and invalid characters. Paired start and end calls cover interchanges,
 * groups and messages, and processSegment covers segments, each given SegmentDetails.
 */
public interface EDIConverterListener extends ConverterListener
{
   String unknownCodelistValue(String segment, int composite, int element, int subelement, int repetition, String value, String codelist);

   int invalidCharacter(char ch,String segmentPath);

   void startInterchange(SegmentDetails message) throws Exception;

   void endInterchange(SegmentDetails interchange) throws Exception;

   void startMessage(SegmentDetails message) throws Exception;

   void endMessage(SegmentDetails message) throws Exception;

   void startGroup(SegmentDetails group) throws Exception;

   void endGroup(SegmentDetails group) throws Exception;

   void processSegment(SegmentDetails sd) throws Exception;
}
