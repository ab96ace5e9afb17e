/*
 * Supplies EDIFACT-wide answers to the dialect helper's questions: do100Limit and
 * atCountIncreasesPos are both on, and the mandatory flag maps directly to Mandatory or Optional.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.meta.Requirement;

public abstract class EdifactHelperBase extends DialectHelper {

    protected EdifactHelperBase() {
    }

    @Override
    public boolean do100Limit() {
        return true;
    }

    @Override
    public boolean atCountIncreasesPos() {
        return true;
    }

    @Override
    public Requirement getRequirement(boolean mandatory) {
        return mandatory ? Requirement.Mandatory : Requirement.Optional;
    }
		
}
