package com.ellefen.xmlconverter.interfaces;

import javax.xml.transform.URIResolver;

/**
 * A URIResolver that resolves converter URLs.
 */
public interface StAXResolver
        extends URIResolver
{
}
