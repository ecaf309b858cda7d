package org.objectweb.jasmine.jade.util;

public class Logger {

	/** Prints the line when flag is true. */
	public static void println(boolean flag, String line) {
		if (flag)
			System.out.println(line);
	}
}
