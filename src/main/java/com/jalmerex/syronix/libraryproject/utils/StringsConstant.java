/*
 * Holds the preference-store name that Util.getPreferences opens.
 */
package com.jalmerex.syronix.libraryproject.utils;

public class StringsConstant {

  //Shared preference
  public static final String SYRONIX_SHARED_PREFERENCE = "SYRONIX_SHARED_PREFERENCE";
}
