/*
 * Holds marketPrompt, a static int that is 0 until something sets it.
 */
package com.mirino.utils;

public class L {
	public static int marketPrompt;
}
