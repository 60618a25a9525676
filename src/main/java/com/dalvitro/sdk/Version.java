/*
 * Holds version labels for the bundled native libraries and the overall library build as plain
 * string constants, with no logic of their own.
 */
package com.dalvitro.sdk;

public final class Version {
    public static final String LIB_IR_I2C_VERSION ="libi2c 1.0.0";
    public static final String LIB_IR_PARSE_VERSION  ="libirparse 0.3.0";
    public static final String LIB_IR_PROCESS_VERSION = "libirprocess 0.5.0";
    public static final String LIB_IR_TEM_VERSION = "libirtemp 0.4.0";
    public static final String LIB_USB_CMD_VERSION = "0.5.0";
    public static final String LIB_VERSION = "libcamera_1.1.0_20210618";
}
