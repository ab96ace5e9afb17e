/*
 * Plain holder for the settings that OptionsParser decodes from one packed integer option value.
 */
package com.ellefen.xmlconverter.utilities;

public class ConversionOptions {
    public boolean threaded;
    public boolean maxParallel;
    public boolean partial;
    
    public int chunkSize;
    
    public String modeName;
    public int    modeId;
}
