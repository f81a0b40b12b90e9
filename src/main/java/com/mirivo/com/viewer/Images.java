/*
 * Declares a public class in the viewer package with no fields or methods, only Java's implicit
 * no-argument constructor.
 */
package com.mirivo.com.viewer;

public class Images {

}
