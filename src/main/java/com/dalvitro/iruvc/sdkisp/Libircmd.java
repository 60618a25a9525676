package com.dalvitro.iruvc.sdkisp;

/**
 * Commands to the IR camera over USB, addressed by the camera's native handle.
 */
public class Libircmd {
    static {
        System.loadLibrary("ircmd");
    }

    /**
     * Line temperature info of the device's current frame, in 1/16 K.
     *
     * @param coords   start x, start y, end x, end y
     * @param lineInfo average, max, min, max x, max y, min x, min y
     * @return 0 on success, -1 on failure
     */
    public static native int tpd_get_line_temp_info(char[] coords, char[] lineInfo, long nativePtr);
}
