package com.ellefen.xmlconverter.interfaces;

/**
 * A part of a conversion that reports its end and its failures to the conversion controller.
 */
public interface IConversionControllerNotifier
{
    /**
     * Gives the part the controller it reports its end and failures to.
     */
    void setConversionController( IConversionController controller );
}
