/*
 * Decodes a decimal string into a ConversionOptions by slicing bit fields out of the parsed int:
 * format type, conversion mode, partial flag and chunk code. The format type, the partial flag and
 * the processor count decide threading, parallelism and partial runs. The chunk code maps to a
 * chunk size, and the mode code selects a name and id pair.
 */
package com.ellefen.xmlconverter.utilities;

public class OptionsParser {
    /**
     * Format type value that leaves threading off, unless a set partial flag on a machine with
     * more than four processors turns it on.
     */
    public static final int FORMAT_CODE = 5;

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a decimal int; negative
     * values parse, and each field is still masked into its range.
     */
    public static ConversionOptions parseOptions(String input) {
        int optionsValue;
        try {
            ConversionOptions conversionOptions = new ConversionOptions();
            conversionOptions.threaded = false;
        
            optionsValue = Integer.parseInt(input);

            // The processor count steers both the partial-flag branch and the partial comparison
            // below.
            int procNumber = Runtime.getRuntime().availableProcessors();

            //bits 15-19: format type
            int fmtType = ((optionsValue >> 15) & 0x1F);

            //bits 0-5: conversion mode
            int arrEncode = optionsValue & 0x3F;

            //Any format type other than FORMAT_CODE enables multithreading
            if (fmtType != FORMAT_CODE)
                conversionOptions.threaded = true;

            //bit 11: partial flag
            int numPartial = ((optionsValue >> 11) & 1);

            //bits 23-25: chunk code
            int chunks = ((optionsValue >> 23) & 7);

            //Map chunk code to chunk size
            if(chunks == 0){
                // Code 0 maps to 2048, which also keeps the partial comparison below from firing;
                // codes 1 and 2 are not remapped and keep their raw values.
                chunks = 2048;
            }else if(chunks == 3){
                chunks = 4;
            }else if(chunks == 4){
                chunks = 8;
            }else if(chunks == 5){
                chunks = 16;
            }else if(chunks == 6){
                chunks = 32;
            }else if(chunks == 7){
                chunks = 64;
            }

            if(numPartial == 1){
                if(procNumber > 4){
                    conversionOptions.maxParallel = true;

                    //Enable Multithreading
                    conversionOptions.threaded = true;
                }else{
                    // With four or fewer processors the mapped chunk size is overridden to 4, and
                    // threading is decided by the format type alone.
                    chunks = 4;
                }
            }else if(chunks < procNumber && chunks != 2048){
                // Reached only when the partial bit is clear, so a set partial bit never sets this
                // field; a chunk size smaller than the processor count marks the run as partial.
                conversionOptions.partial=true;
            }

            //chunkSize takes the mapped chunk size, or 4 for a partial run with four or fewer processors
            conversionOptions.chunkSize = chunks;

            // Mode codes 0 and 12 through 63 match no case, leaving modeName null and modeId 0,
            // the same id that Flat uses.
            switch (arrEncode) {
                case 1:
                    conversionOptions.modeName = "All Conversions";
                    conversionOptions.modeId   = 100;
                    break;
                case 2:
                    conversionOptions.modeName = "Flat";
                    conversionOptions.modeId   = 0;
                    break;
                case 3:
                    conversionOptions.modeName = "";
                    conversionOptions.modeId   = 1;
                    break;
                case 4:
                    conversionOptions.modeName = "EDIFACT";
                    conversionOptions.modeId   = 2;
                    break;
                case 5:
                    conversionOptions.modeName = "EANCOM";
                    conversionOptions.modeId   = 3;
                    break;
                case 6:
                    conversionOptions.modeName = "IATA";
                    conversionOptions.modeId   = 4;
                    break;
                case 7:
                    conversionOptions.modeName = "";
                    conversionOptions.modeId   = 6;
                    break;
                case 8:
                    conversionOptions.modeName = "CARGO";
                    conversionOptions.modeId   = 7;
                    break;
                case 9:
                    conversionOptions.modeName = "";
                    conversionOptions.modeId   = 8;
                    break;
                case 10:
                    conversionOptions.modeName = "SWIFT";
                    conversionOptions.modeId   = 9;
                    break;
                case 11:
                    conversionOptions.modeName = "GENERIC";
                    conversionOptions.modeId   = 10;
                    break;                
            }

            // Example: input 33718274 has format type 5, chunk code 4 and mode 2, so threaded
            // stays false, chunkSize is 8, the mode is Flat with id 0, and partial is true only
            // with more than eight processors.
            return conversionOptions;
        } catch(NullPointerException iobe){
            // The NullPointerException is rethrown unchanged, so callers see the same exception as
            // they would without the try block.
            throw iobe;
        }
    } 
}
