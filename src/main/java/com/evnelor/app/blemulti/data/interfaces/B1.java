/*
 * Commands that report a command byte and can serialize themselves into a frame.
 */
package com.evnelor.app.blemulti.data.interfaces;

public interface B1 {
    byte getExtCmd();

    byte[] toBytes();
}
