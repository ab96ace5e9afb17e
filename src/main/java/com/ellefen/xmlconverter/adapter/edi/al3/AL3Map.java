package com.ellefen.xmlconverter.adapter.edi.al3;

import java.util.LinkedHashMap;

class AL3Map extends LinkedHashMap<String, AL3Map>{

    /**
     * Ordering matters because inferAGB2 walks the entries in insertion order.
     */
    private static final long serialVersionUID = -4378608823685375494L;
    //	The meta data is crucially ordered.
    //  Do not substitute TreeMap!
}
