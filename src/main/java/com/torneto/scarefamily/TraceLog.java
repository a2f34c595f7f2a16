/*
 * trace() has an empty body, so every call does nothing.
 */
package com.torneto.scarefamily;

public final class TraceLog {
	private static boolean enabled;
	
	public static void trace() {
	} 
}
