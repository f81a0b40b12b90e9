/*
 * Declares an empty public class with no fields or methods.
 */
package com.allelix.com.viewer;

public class FragmentPagerAdapter {
}
