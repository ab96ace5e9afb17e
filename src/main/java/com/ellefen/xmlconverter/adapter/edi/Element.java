/*
 * Read-only contract for code, type and description strings, implemented by Complex.
 */
package com.ellefen.xmlconverter.adapter.edi;

interface Element {

  String code();
  String type();
  String desc();
}
