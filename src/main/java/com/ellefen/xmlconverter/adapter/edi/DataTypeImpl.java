/*
 * Extends the shared DataType view with access to its underlying ProtoType implementation.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.type.ProtoType;
import com.ellefen.xmlconverter.meta.DataType;

public interface DataTypeImpl extends DataType {

	public ProtoType getImplementation();

}
