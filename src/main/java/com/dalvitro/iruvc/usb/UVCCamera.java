package com.dalvitro.iruvc.usb;

/**
 * The IR camera opened over USB. Libirtemp reads its native handle to ask the device for line
 * temperatures; 0 means no camera is open.
 */
public class UVCCamera {
    public long nativePtr;
}
