package com.ellefen.xmlconverter.adapter.dif;

import java.io.Serializable;

/*
 * Abstract class to support the Dif classes.
 * This class is used merely to determine if an
 * object is of a Dif type.
 */
abstract class DifObject implements Serializable {
  private static final long serialVersionUID = 8133979088979846427L;
  
  }
