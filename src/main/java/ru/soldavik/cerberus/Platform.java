/*
 * Side-specific startup hook; Cerberus loads one implementation and calls initialize once.
 */
package ru.soldavik.cerberus;

public interface Platform {
	void initialize();
}
