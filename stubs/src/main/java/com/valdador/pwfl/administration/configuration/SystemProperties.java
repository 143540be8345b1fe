// Stand-in for the platform's API: system parameters, read here from the JVM's System properties.
package com.valdador.pwfl.administration.configuration;

public class SystemProperties {

	public static String getString(String key) {
		return System.getProperty(key);
	}

}
