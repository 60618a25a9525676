/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.adapter;

/** Turns an axis or highlight value into its label. */
public interface IValueAdapter {
    String value2String(double value);
}
