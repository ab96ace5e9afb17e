package com.ellefen.xmlconverter.utilities;

import java.util.AbstractSet;

/*
    Base of the sets in this package; the subclass supplies iterator() and size().
 */
public abstract class XSet<T> extends AbstractSet<T>
{
}
