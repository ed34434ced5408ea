/*
 * A single-method interface that maps one string to another, usable as a lambda target.
 */
package com.solsatra.gllib.render;

public interface StringMapper {
	String mapString(String str);
}
