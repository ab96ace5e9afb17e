package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.adapter.edi.Runtype;

/**
 * An element (aka a composite data element) composed of one or more data elements.
 * (aka molecule).
 */
public class ComplexElement extends Molecule implements Element
{
    private String m_address;
    private Requirement m_requirement;

    /**
     * Name, description, mandatory flag and repeat come from the run type; the requirement is
     * mapped by its dialect helper.
     */
    ComplexElement( Runtype rt, String address )
    {
        super( rt.code(), rt.desc(), rt.isMandatory(), rt.repeat() );
        m_address = address;
        m_requirement = rt.getDialectHelper().getRequirement(rt.isMandatory());
    }

    public String getAddress()
    {
        return m_address;
    }

    public Modifier getModifier()
    {
        // Composite elements always report Unchanged.
        return Modifier.Unchanged;
    }

    public Requirement getRequirement()
    {
        return m_requirement;
    }
}
