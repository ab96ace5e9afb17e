/*
 * Gives one-based child lookup and child count for a node.
 */
package com.ellefen.xmlconverter.adapter.edi;

public interface RuntypeParent
{
	public Runtype get(int sub);

	public int getChildCount();
}
