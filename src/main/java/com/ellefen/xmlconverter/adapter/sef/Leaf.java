/*
 * Declares a package-private type whose single operation returns a name.
 */
package com.ellefen.xmlconverter.adapter.sef;

interface Leaf
{
   /**
    * Implementers supply the returned value; nothing here constrains it.
    */
   String      getName();
}
