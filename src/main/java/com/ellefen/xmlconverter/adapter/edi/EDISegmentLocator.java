package com.ellefen.xmlconverter.adapter.edi;

/**
 * An interface to locate your position in a segment/loop structure.
 *
 */
public interface EDISegmentLocator
{
   /**
    * Return the current segment number
    * @return the segment number
    */
   public int getSegmentNumber();

   /**
    * Return the current data line number
    * @return the data line number
    */
   public int getDataLine();

   public String getSegment();

   /**
    * May return null when no segment object was kept.
    */
   public Segment getSegmentObj();

   public void setSegment(Segment sg);

}
