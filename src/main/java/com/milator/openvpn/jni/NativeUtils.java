/*
 * Declares static native methods whose bodies are not written in Java; the class cannot be
 * instantiated.
 */
package com.milator.openvpn.jni;

public final class NativeUtils {

	private NativeUtils() { }

	public static native String getJniApi();
	public static native String[] getIfconfig() throws IllegalArgumentException;




	public static native void jniclose(int fdint);
}
