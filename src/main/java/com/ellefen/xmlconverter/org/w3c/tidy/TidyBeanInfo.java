/*
 * Supplies bean introspection data for Tidy, answering every icon kind with one image resource
 * loaded through SimpleBeanInfo.
 */
package com.ellefen.xmlconverter.org.w3c.tidy;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

/**
 * Bean customizer for Tidy.
 *
 */
public class TidyBeanInfo extends SimpleBeanInfo
{


    /**
     * @see java.beans.BeanInfo#getIcon(int)
     */
    public Image getIcon(int iconKind)
    {
        return loadImage("tidy.gif");
    }

}
