/*
 * Declares the Java side of a JNI command set for an infrared camera, backed by the native library
 * "ircmd_new". It covers preview start and stop, shutter control, calibration and property
 * get/set, temperature queries, zoom and raw data reads and writes. Nearly every binding takes a
 * log file path and a log mode as its last two arguments and returns an int status. read_nuc is
 * the only binding returning a long, the same type as the nativePtr that temp_correction and
 * temp_correction_release take. All members are static, so there is no per-instance state.
 */
package com.dalvitro.iruvc.sdkisp;

public class Libiri2ccmd {
    private static final String TAG = "Libiri2ccmd";
    /**
     * Returned by ircmd_version(); it is a Java constant, so it is not read from the loaded native
     * library.
     */
    private static final String IRCMD_VERSION = "0.5.0";

    static {
        // Runs once, on the first use of the class and before any native method can execute. If
        // the library cannot be found, loadLibrary throws UnsatisfiedLinkError, class
        // initialization fails, and every binding here becomes unusable.
        System.loadLibrary("ircmd_new");
    }

    /**
     * Parameter bundle handed whole to preview_start. width and height are Java char, an unsigned
     * 16-bit type, so they hold 0 to 65535. The byte fields are signed, so 200 must be written as
     * (byte) 200, which reads back as -56 but keeps the bit pattern 0xC8.
     */
    public static class PreviewStartParam_t {
        public byte source;
        public byte mode;
        public char width;
        public char height;
        public byte fps;
        public byte path;
    }

    /**
     * These three are public static but not final, so they are not compile-time constants and any
     * caller can reassign them.
     */
    public static int B_UPDATE = 0;
    public static int OOC_UPDATE = 1;
    public static int OOC_B_UPDATE = 2;


    @Deprecated
    public static final native int get_sn(byte[] sn, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int set_sn(byte[] sn, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int get_pn(byte[] pn, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int set_pn(byte[] pn, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int spi_erase_fw(String loggerFilePath, int logmode);

    /**
     * num is a char and so is unsigned 16-bit, while address is a signed 32-bit int.
     */
    @Deprecated
    public static final native int spi_erase_sector(int address, char num, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int spi_read(int address, int size, byte[] spi_read_data, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int spi_write(int address, int size, byte[] spi_write_wdata, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int spi_write_tag(String loggerFilePath, int logmode);

    /**
     * readCMD is a signed byte, so command values above 127 must be cast, for example (byte) 0xC8,
     * which Java stores as -56.
     */
    @Deprecated
    public static final native int spi_read_status(byte readCMD, byte[] spi_status, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int spi_write_status(byte writeCMD, byte status, String loggerFilePath, int logmode);

    /**
     * cmd is an unsigned 16-bit char, and index is a signed byte.
     */
    @Deprecated
    public static final native int i2c_slave_read(char cmd, byte index, byte[] data, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int ir_read_id(byte[] data, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int spi_read_id(byte[] data, String loggerFilePath, int logmode);

    /**
     * The three shutter bindings take no output buffer, so their only result is the returned int
     * status.
     */
    public static final native int shutter_manual(String loggerFilePath, int logmode);

    public static final native int shutter_sta_set(int state, String loggerFilePath, int logmode);

    public static final native int shutter_manual_switch(int state, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tecless_temp_area_get(byte[] area, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_get_rect_temp_info(char[] data, char[] tempInfo, String loggerFilePath, int logmode);

    //    获取设备信息
    public static final native int get_device_info(int devId, byte[] pData, String loggerFilePath, int logmode);

//    画面

    public static final native int preview_start(Libiri2ccmd.PreviewStartParam_t param, String loggerFilePath, int logmode);

    /**
     * The id passed here is an int, unlike the PreviewStartParam_t object that preview_start
     * takes.
     */
    public static final native int preview_stop(int id, String loggerFilePath, int logmode);

    /**
     * Starts a preview from two plain ints rather than a parameter object; y16_preview_stop is its
     * paired call.
     */
    public static final native int y16_preview_start(int mode, int gain, String loggerFilePath, int logmode);

    public static final native int y16_preview_stop(int id, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int start_capture(String loggerFilePath, int logmode);

    @Deprecated
    public static final native int exit_capture(String loggerFilePath, int logmode);

//    数据获取

    @Deprecated
    public static final native int get_capture_data(String loggerFilePath, int logmode);

//    校准

    public static final native int remove_dp(char[] coord, String loggerFilePath, int logmode);

    /**
     * Takes the coordinates as a char[] array, so each coordinate is an unsigned 16-bit value.
     */
    public static final native int add_dp(char[] coord, String loggerFilePath, int logmode);

    public static final native int revcover_enable(String loggerFilePath, int logmode);

    public static final native int revcover_disable(String loggerFilePath, int logmode);

    public static final native int auto_calc_revcover(byte mode, String loggerFilePath, int logmode);

    public static final native int restore_default_cfg(int type, String loggerFilePath, int logmode);

    public static final native int save_cfg(int type, String loggerFilePath, int logmode);

    public static final native int load_prop_default_params(int type, String loggerFilePath, int logmode);

    /**
     * The get variants fill a caller-supplied char[], whereas the matching set variants below pass
     * a single char value per call.
     */
    public static final native int get_prop_auto_shutter_params(int type, char[] pData, String loggerFilePath, int logmode);

    public static final native int set_prop_auto_shutter_params(int type, char property, String loggerFilePath, int logmode);

    public static final native int get_prop_image_params(int type, char[] pData, String loggerFilePath, int logmode);

    public static final native int set_prop_image_params(int type, char property, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int get_prop_overexposure_params(int type, char[] pData, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int set_prop_overexposure_params(int type, char property, String loggerFilePath, int logmode);

    /**
     * Both points are passed as ints, in the same call order as the parameters.
     */
    public static final native int set_tpd_ktbt_recal_2point(int t1, int t2, String loggerFilePath, int logmode);

    public static final native int set_tpd_recal(int type, String loggerFilePath, int logmode);

    public static final native int get_prop_tpd_params(int type, char[] pData, String loggerFilePath, int logmode);

    public static final native int set_prop_tpd_params(int type, char property, String loggerFilePath, int logmode);

    public static final native int cur_vtemp_get(char[] pData, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int lens_vtemp_get(char[] pData, String loggerFilePath, int logmode);
    //读取快门警告温度
    @Deprecated
    public static final native int shutter_vtemp_get(char[] pData, String loggerFilePath, int logmode);

    /**
     * Unlike the other bindings, this returns a long rather than an int status.
     */
    public static final native long read_nuc(String loggerFilePath, int logmode);

    /**
     * Returns its result as a double rather than a status code. It takes a native handle as its
     * last argument instead of the usual logging pair.
     */
    public static final native double temp_correction(double temp, byte[] shutter_nuc, double x_start, double x_end, double y_start, double y_end, double co, long nativePtr);

    /**
     * Takes the same long handle type as temp_correction and returns nothing, so there is no
     * status to check.
     */
    public static final native void temp_correction_release(long nativePtr);

    /**
     * The setter takes the color as an int, while the getter below returns it through a byte[]
     * buffer.
     */
    public static final native int pseudo_color_set(int type, int color, String loggerFilePath, int logmode);

    public static final native int pseudo_color_get(int type, byte[] pData, String loggerFilePath, int logmode);
    //设备复位
    @Deprecated
    public static final native int sys_reset_to_update_fw(String loggerFilePath, int logmode);
    @Deprecated
    public static final native int sys_reset_to_rom(String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_set_rect_temp_thd(char[] data, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_show_rect_temp(int x, byte y, char[] content, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_hide_rect_temp(int x, byte y, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_show_point_temp(int ubTpdPointId, byte ubImgPos, char[] ptPoint, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_hide_point_temp(int ubTpdPointId, byte ubImgPos, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_show_frame_temp(int x, byte[] y, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_hide_frame_temp(int x, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_get_line_temp_info(char[] temp, char[] data2, String loggerFilePath, int logmode);

    public static final native int tpd_get_point_temp_info(char[] point, char[] pointData, String loggerFilePath, int logmode);

    /**
     * The max and min getters each fill a caller-supplied char[]; each array element is an
     * unsigned 16-bit value.
     */
    public static final native int tpd_get_max_temp(char[] temp, String loggerFilePath, int logmode);
    public static final native int tpd_get_min_temp(char[] temp, String loggerFilePath, int logmode);


    @Deprecated
    public static final native int tpd_get_max_min_temp_info(char[] temp, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_ems_get(byte[] data, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_ems_set(byte[] temp, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_distance_get(char[] data, String loggerFilePath, int logmode);

    @Deprecated
    public static final native int tpd_distance_set(char[] data, String loggerFilePath, int logmode);

    //zoom move
    public static final native int zoom_center_up(int x, int y, String loggerFilePath, int logmode);

    public static final native int zoom_center_down(int x, int y, String loggerFilePath, int logmode);

    public static final native int zoom_position_up(int x, int y, char[] loopAndCenter, String loggerFilePath, int logmode);

    public static final native int zoom_position_down(int x, int y, char[] loopAndCenter, String loggerFilePath, int logmode);

    /**
     * chipaddr is an unsigned 16-bit char and regaddr a signed byte, so register values above 127
     * need a (byte) cast.
     */
    public static final native int xdata_read(char chipaddr, byte regaddr, byte[] data, String loggerFilePath, int logmode);

    /**
     * A plain Java wrapper that forwards all four arguments unchanged to xdata_write. Its return
     * value is xdata_write's status, and it does no checking of its own.
     */
    public static int updatefirmwear(byte[] data, int lenth, String loggerFilePath, int logmode) {
        return xdata_write(data, lenth, loggerFilePath, logmode);
    }

    public static final native int xdata_write(byte[] data, int lenth, String loggerFilePath, int logmode);

    /**
     * type is a plain int; the static B_UPDATE, OOC_UPDATE and OOC_B_UPDATE fields hold 0, 1 and
     * 2.
     */
    public static final native int ooc_b_update(int type, String loggerFilePath, int logmode);

    /**
     * Makes no native call, yet calling it still initializes the class and so runs the loadLibrary
     * static block first.
     */
    public static String ircmd_version() {
        return IRCMD_VERSION;
    }

}
