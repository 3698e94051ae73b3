package com.jalmerex.syronix.libraryproject.common;

/**
 * State shared by the screens while the app runs.
 */
public class CommonEnvironment {

	// One of the vicinity states of MapActivity; 0 (in vicinity) until a screen checks the user's last fix.
	public static int userVicinity = 0;
}
