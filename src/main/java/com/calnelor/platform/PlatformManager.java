/*
 * Loads a class by its full name with Class.forName and throws ClassNotFoundException when it is
 * absent.
 */
package com.calnelor.platform;

/**
 * Finds the channel's classes by name.
 */
public class PlatformManager {
	public static Class<?> findClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
