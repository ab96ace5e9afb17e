/*
 * Declares accessors for a Leaf nested under a Parent: count, ordinal, position, table and
 * requirement flags.
 */
package com.ellefen.xmlconverter.adapter.sef;

interface Child extends Leaf {
    Parent getParent();

    int getCount();

    /**
     * Like getNotUsed and getRequired, this can throw SEFParserException.
     */
    char getRequire() throws SEFParserException;

    int getOrdinal();

    int getPosition();

    int getTable();

    boolean getNotUsed() throws SEFParserException;

    boolean getRequired() throws SEFParserException;
}
