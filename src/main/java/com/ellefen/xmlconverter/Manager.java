package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.y;

/*
 * Public license status routines.
 */

public class Manager implements LicenseCallback {

  /**
   * Registers a license key.
   * 
   * @param status the license key.
   * @return the result of the registration.
   */
  public static boolean setStatus(String status) {
    try {
      // The exceptions caught below are rethrown unchanged, so callers see the same failures.
      return y.y(status);
    } catch (IllegalArgumentException e) {
      throw (e);
    } catch (NullPointerException e) {
      throw (e);
    }
  }

  /**
   * Registers a license key with a callback.
   * 
   * @param status the license key.
   * @param acceptableStatics additional keys passed to the license check.
   * @param cpu the callback used for license decisions.
   * @return the result of the registration.
   */
  public static boolean setStatus(String status, String[] acceptableStatics, LicenseCallback cpu) {
    try {
      // Only IndexOutOfBoundsException and IllegalArgumentException are caught, and both are
      // rethrown unchanged.
      return y.V(status, acceptableStatics, cpu);
    } catch (IndexOutOfBoundsException e) {
      throw (e);
    } catch (IllegalArgumentException e) {
      throw (e);
    }
  }

  /**
   * Checks the license status for a converter, possibly throwing an
   * exception.
   * 
   * @param theConverter is a converter code from LicenseCallback.
   */
  public static void checkStatus(int theConverter) throws ConverterException {
    try {
      // Returns normally when the converter passes the check; a ConverterException from the call
      // reaches the caller as is.
      y.Z(theConverter);
    } catch (IllegalArgumentException e) {
      throw (e);
    } catch (NullPointerException e) {
      throw (e);
    }
  }

  /**
   * Checks the license status for a converter like checkStatus, but
   * reports the result instead of throwing.
   * 
   * @param theConverter is a converter code from LicenseCallback.
   * @return whether the converter is licensed.
   */
  public static boolean checkStatusQuiet(int theConverter) {
    try {
      // Gives a boolean where checkStatus would throw.
      return y.z(theConverter);
    } catch (IllegalArgumentException e) {
      throw (e);
    } catch (NullPointerException e) {
      throw (e);
    }
  }

  /**
   * @return the location of the license data file.
   */
  public static String getDatFileLocation() {
    try {
      // Only IllegalArgumentException is caught, and it is rethrown unchanged.
      return y.v();
    } catch (IllegalArgumentException e) {
      throw (e);
    }

  }

  /**
   * Callback placeholder.
   * 
   * @param theConverter is a converter code from LicenseCallback.
   * @return false
   */
  public boolean isAuthorized(int theConverter) {
    try {
      // Always false, so this class on its own authorizes no converter.
      return (false);
    } catch (IllegalArgumentException e) {
      throw (e);
    } catch (NullPointerException e) {
      throw (e);
    }
  }

  /**
   * Callback placeholder.
   * 
   * @return false
   */
  public boolean cpuViolation(int XMLConverter, int do_not_remove_this, int
      this_parameter_is_used_only_for_JAR_licensing) {
    try {
      // Always false, so this class never reports a violation.
      return (false);
    } catch (IllegalArgumentException e) {
      throw (e);
    } catch (NullPointerException e) {
      throw (e);
    }
  }
}
