package com.ellefen.xmlconverter.adapter.dif;

/**
 * The SDI adapter: the Super Data Interchange Format variant of DIF,
 * which additionally accepts the SDI-specific record types.
 */
public class SDI extends DIF {
  
  //
  // Public methods:
   
  /**
   * Returns the URL native name of this SDI adapter:
   * "SDI"
   */
  public String getUrlName() {
    return "SDI";
    }


  /**
   * Returns the descriptive name of this SDI adapter:
   * "Super Data Interchange Format"
   */
  public String getDescription() {
    return "Super Data Interchange Format";
    }

      
  /**
   * Returns the file extensions which are normally associated
   * with this SDI adapter:
   * "sdi"
   */
  public String getExtensions() {
    return "sdi";
    }

  
  //
  // Protected methods:

  protected boolean getSDI() {
      return true;
  }
  
}
