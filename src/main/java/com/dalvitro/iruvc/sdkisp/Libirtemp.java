package com.dalvitro.iruvc.sdkisp;

import android.graphics.Point;
import android.graphics.Rect;

import com.dalvitro.iruvc.usb.UVCCamera;
import com.dalvitro.iruvc.utils.Line;

/**
 * Temperature helpers over a frame of 16-bit raw values. An instance built with a size holds one
 * frame in data, and the static natives in the irtemp library compute the statistics. Results are
 * converted to degrees Celsius as raw / scale - 273.15.
 */
public class Libirtemp {

    private static final String TAG = "Libirtemp";
    static {
        // Runs once, when the class is first used. If irtemp cannot be loaded, class
        // initialisation fails and every native method here is unusable.
        System.loadLibrary("irtemp");
    }

    //    IR Temp log switch
    public static final int IRTEMP_LOG_DEBUG = 0;
    public static final int IRTEMP_LOG_ERROR = 1;
    public static final int IRTEMP_LOG_NO_PRINT = 2;

    //    Type of last temperate compute
    public static final int SINGLE_POINT = 0x00;
    public static final int DOUBLE_POINT = 0x01;

    //    Type of temp info
    public static int TYPE_GLOBAL = 0x03;
    /**
     * The TYPE_* values are mutable statics, unlike the final codes around them. getTemperatureOf*
     * copies the current value into result.type at call time.
     */
    public static int TYPE_POINT = 0x00;
    public static int TYPE_LINE = 0x01;
    public static int TYPE_RECT = 0x02;

    //    return value
    public static final int IRTEMP_SUCCESS = 0;
    public static final int IRTEMP_ERROR_PARAM = -1;
    public static final int MEMORY_ALLOC_FAIL = -2;
    public static final int FILE_OPERATION_FAIL = -3;


    //    Temp alarm settings
    public static final int TEMP_NORMAL = 0;
    public static final int OVER_HEAT = 1;
    public static final int OVER_COLD = 2;

    /**
     * Line_t and the other non-static inner classes below hold an implicit reference to a
     * Libirtemp instance. Code outside this class needs an instance to create one, as in
     * libirtemp.new Area_t(). EnvParam_t is static and needs no instance.
     */
    public class Line_t {
        int start_x;
        int start_y;
        int end_x;
        int end_y;
    }

    public class Area_t {
        public int start_x;
        public int start_y;
        public int width;
        public int height;
    }

    public static class EnvParam_t {
        public int EMS = 0;
        public int TAU = 0;
        public int Ta = 0;
        public int Tu = 0;
    }

    public class EnvFactor_t {
        public int K_E;
        public int B_E;
    }

    public class CaliPoint_t {
        public int TH;
        public int TL;
    }

    public class CaliFactor_t {
        public int Kn;
        public int Bn;
    }

    public class ReCaliFactor_t {
        public int K;
        public int B;
    }

    public class VTempSet_t {
        public int VTemp_High;
        public int VTemp_Low;
    }

    public class EnvTemp_t {
        public double T_high;
        public double T_low;
    }

    public class VtempInfo_t {
        public short Ktemp;
        public short Btemp;
        public char Address_CA;
    }

    public class KtInfo_t {
        public char start_addr;
        public char end_addr;
    }

    public class SearchInfo_t {
        public char start_point;
        public char end_point;
    }


    /**
     * Algorithm parameters for temperature correction.
     */
    public class NucFactor_t {
        public int P0;
        public int P1;
        public int P2;
    }


    /**
     * Point coordinates
     */
    public class Dot_t {
        public int x;
        public int y;
    }


    /**
     * The temperature fields are Java char, meaning unsigned 16-bit raw values rather than
     * degrees. They are converted using the instance's scale.
     */
    public class TempInfo_t {
        public char avr_temp;              //Average temperature
        public char min_temp;             //Minimum temperature
        public Dot_t min_cord = new Dot_t();              //Minimum temperature coordinates
        public char max_temp;             //Maximum temperature
        public Dot_t max_cord = new Dot_t();              //Maximum temperature coordinates

    }


    /**
     * Temperature alarm threshold.
     */
    public class TempThreshold_t {
        public int upper_limit;     //Temperature alarm ceiling
        public int lower_limit;     //Temperature alarm floor
    }


    /**
     * 温度区域信息
     */
    public class TempDataRes_t {
        public char width;
        public char height;
    }

    /**
     * Temperature statistics of a point, line, rectangle or the whole frame.
     */
    public class TemperatureSampleResult {
        public float averageTemperature;
        public int index;
        public float maxTemperature;
        public float minTemperature;
        public int type;
        public Point minTemperaturePixel = new Point();
        public Point maxTemperaturePixel = new Point();
    }

    /**
     * Divisor from raw units to kelvin. With the default 64, raw 19200 gives 19200 / 64 = 300 K,
     * which is 26.85 °C. The point path, the rect path and the local line path use it; the device
     * line path does not.
     */
    public int scale = 64;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public TempDataRes_t tempDataRes_t;
    public int length;
    /**
     * Static, so setting it affects line sampling in every Libirtemp instance.
     */
    public static UVCCamera uvcCamera;

    public byte[] data;

    /**
     * Leaves tempDataRes_t and data null. The sampling methods need the sized constructor, or both
     * fields set first.
     */
    public Libirtemp() {

    }

    public Libirtemp(int width, int height) {
        tempDataRes_t = new TempDataRes_t();
        // The char cast keeps only the low 16 bits, so sizes above 65535 wrap around.
        tempDataRes_t.width = (char) (width);
        tempDataRes_t.height = (char) (height);
        int length = width * height;
        // Two bytes per pixel. For 256 x 192 that is 49152 pixels and 98304 bytes.
        data = new byte[length * 2];
        this.length = length;
    }

    /**
     * Copies exactly length * 2 bytes from the start of the source. A shorter array makes
     * System.arraycopy throw IndexOutOfBoundsException, and any extra bytes are ignored. Because
     * the bytes are copied, later changes to the caller's array do not affect sampling.
     */
    public void settempdata(byte[] data) {
        System.arraycopy(data, 0, this.data, 0, this.length * 2);
    }

    public TemperatureSampleResult getTemperatureOfPoint(Point point) {
        TemperatureSampleResult result = new TemperatureSampleResult();
        result.type = TYPE_POINT;
        char[] temp = new char[1];
        Dot_t dot = new Dot_t();
        dot.x = point.x;
        dot.y = point.y;
        get_point_temp(data, tempDataRes_t, dot, temp);
        // A single value, so min, max and average are equal. Both pixel fields reference the
        // caller's Point object itself, not a copy.
        result.minTemperature = (float) ((float) temp[0] / scale - 273.15);
        result.maxTemperature = result.minTemperature;
        result.averageTemperature = result.minTemperature;
        result.minTemperaturePixel = point;
        result.maxTemperaturePixel = point;
        return result;
    }

    /**
     * Uses the device when a camera is set, otherwise the local temperature data.
     */
    public TemperatureSampleResult getTemperatureOfLine(Line line) {
        TemperatureSampleResult result = new TemperatureSampleResult();
        result.type = TYPE_LINE;
        Line_t lineT = new Line_t();
        lineT.start_x = line.start.x;
        lineT.start_y = line.start.y;
        lineT.end_x = line.end.x;
        lineT.end_y = line.end.y;
        TempInfo_t tempInfo = new TempInfo_t();
        char[] coords = new char[4];
        char[] lineInfo = new char[7];
        // Coordinates are cast to char, so a negative value such as -1 becomes 65535 rather than
        // 0.
        coords[0] = (char) line.start.x;
        coords[1] = (char) line.start.y;
        coords[2] = (char) line.end.x;
        coords[3] = (char) line.end.y;
        if (uvcCamera != null) {
            Libircmd.tpd_get_line_temp_info(coords, lineInfo, uvcCamera.nativePtr);
            // device values are in 1/16 K: avg, max, min, max x/y, min x/y
            result.minTemperature = (float) (lineInfo[2] / 16.0 - 273.15);
            result.maxTemperature = (float) (lineInfo[1] / 16.0 - 273.15);
            result.averageTemperature = (float) (lineInfo[0] / 16.0 - 273.15);
            result.maxTemperaturePixel.x = lineInfo[3];
            result.maxTemperaturePixel.y = lineInfo[4];
            result.minTemperaturePixel.x = lineInfo[5];
            result.minTemperaturePixel.y = lineInfo[6];
        } else {
            // The local path fills min_cord and max_cord through the TempInfo_t passed in. The raw
            // values use the instance's scale.
            get_line_temp(data, tempDataRes_t, lineT, tempInfo);
            result.minTemperature = (float) ((tempInfo.min_temp + 0.0) / scale - 273.15);
            result.maxTemperature = (float) ((tempInfo.max_temp + 0.0) / scale - 273.15);
            result.averageTemperature = (float) ((tempInfo.avr_temp + 0.0) / scale - 273.15);
            result.minTemperaturePixel.x = tempInfo.min_cord.x;
            result.minTemperaturePixel.y = tempInfo.min_cord.y;
            result.maxTemperaturePixel.x = tempInfo.max_cord.x;
            result.maxTemperaturePixel.y = tempInfo.max_cord.y;
        }
        return result;
    }

    public TemperatureSampleResult getTemperatureOfRect(Rect rect) {
        TemperatureSampleResult result = new TemperatureSampleResult();
        result.type = TYPE_RECT;
        TempInfo_t tempInfo = new TempInfo_t();
        Area_t area = new Area_t();
        // clamp the rectangle to the frame
        area.start_x = rect.left > 0 ? rect.left : 0;
        area.start_y = rect.top > 0 ? rect.top : 0;
        // The right and bottom edges clamp to the last index, and width or height is end minus
        // start. In a 256-wide frame, left 10 and right 300 give an end of 255 and a width of 245.
        // A right edge already below the frame width passes through unchanged.
        area.width = (rect.right < tempDataRes_t.width ? rect.right : tempDataRes_t.width - 1) - area.start_x;
        area.height = (rect.bottom < tempDataRes_t.height ? rect.bottom : tempDataRes_t.height - 1) - area.start_y;
        // Always reads the local data, even when uvcCamera is set.
        get_rect_temp(data, tempDataRes_t, area, tempInfo);
        result.minTemperature = (float) ((tempInfo.min_temp + 0.0) / scale - 273.15);
        result.maxTemperature = (float) ((tempInfo.max_temp + 0.0) / scale - 273.15);
        result.averageTemperature = (float) ((tempInfo.avr_temp + 0.0) / scale - 273.15);
        result.minTemperaturePixel.x = tempInfo.min_cord.x;
        result.minTemperaturePixel.y = tempInfo.min_cord.y;
        result.maxTemperaturePixel.x = tempInfo.max_cord.x;
        result.maxTemperaturePixel.y = tempInfo.max_cord.y;
        return result;
    }

    public TemperatureSampleResult getTemperatureOfGlobal() {
        // For 256 x 192 this passes Rect(0, 0, 255, 191). The clamping turns that into an area
        // starting at 0, 0 with width 255 and height 191.
        TemperatureSampleResult result = getTemperatureOfRect(new Rect(0, 0, tempDataRes_t.width - 1, tempDataRes_t.height - 1));
        result.type = TYPE_GLOBAL;
        return result;
    }


    /**
     * 计算错误值:CA 偏移量，CA 斜率
     *
     * @param envParam
     * @param nucFactor
     * @param type
     * @param envFactor
     * @return
     */
    public static native int calculate_new_KE_and_BE(EnvParam_t envParam, NucFactor_t nucFactor, int type, EnvFactor_t envFactor);


    /**
     * 计算错误值:CA 偏移量，CA 斜率
     *
     * @param envParam
     * @param nucFactor
     * @param type
     * @param envFactor
     * @return
     */
    public static native int calculate_KE_and_BE(EnvParam_t envParam, NucFactor_t nucFactor, int type, EnvFactor_t envFactor);

    public static native int calculate_Kn_and_Bn(VtempInfo_t vtempInfo, KtInfo_t ktInfo, CaliPoint_t caliPoint, CaliFactor_t caliFactor);


    /**
     * 计算出校准的K,B
     *
     * @param caliFactor
     * @param vTempSet
     * @param envTemp
     * @param caliFactor2
     * @return
     */
    public static native int double_point_recalibrate_KB(CaliFactor_t caliFactor, VTempSet_t vTempSet, EnvTemp_t envTemp, ReCaliFactor_t caliFactor2);


    /**
     * 单点校准，计算出校准的K,B
     *
     * @param caliFactor
     * @param reCaliPoint
     * @param VTemp
     * @param caliFactor2
     * @return
     */
    public static native int single_point_recalibrate_KB(CaliFactor_t caliFactor, int reCaliPoint, double VTemp, ReCaliFactor_t caliFactor2);

    /**
     * 根据校准的K,B计算环境温度
     *
     * @param caliFactor
     * @param caliFactor2
     * @param type
     * @param VTemp
     * @return
     */
    public static native int env_temp_calculate(CaliFactor_t caliFactor, ReCaliFactor_t caliFactor2, char type, double[] VTemp);

    /**
     * Description: reads the NUC value at the given point.
     */
    public static native int get_NUC_value(char[] in_data, TempDataRes_t res, Dot_t point, char[] out_data);

    /**
     * Description: computes the temperature statistics along a line.
     */
    public static native int get_line_temp(byte[] in_data, TempDataRes_t res, Line_t line, TempInfo_t temp_info);


    /**
     * Description: computes the temperature statistics within a rectangular area.
     */
    public static native int get_rect_temp(byte[] in_data, TempDataRes_t res, Area_t area, TempInfo_t temp_info);


    /**
     * Description: computes the temperature of a single point.
     */
    public static native int get_point_temp(byte[] in_data, TempDataRes_t res, Dot_t point, char[] temp);


    /**
     * Description: reverse-calculates NUC data from a temperature without environment correction.
     */
    public static native int reverse_calc_NUC_without_env_correct(EnvFactor_t envFactor, char temp, char[] out_data);

    /**
     * Description: recalculates NUC data from a temperature with environment correction.
     */

    public static native int recalc_NUC_with_env_correct(EnvFactor_t env_factor, char temp, char[] out_data);


    public static native char calculate_tau(char trans, char temp, char trans_f, char tau_f);

    public static native int read_tau(char[] data, float ems, float tau, float ta, char[] nuc_factor);


    public static native int remap_temp(char[] out_data1, char length, char[] out_data2);


    public static native int write_tau(char[] data, float ems, float tau, float ta, char length);


    /**
     * Description: reverse-calculates NUC data for a target temperature with environment correction.
     */
    public static native int reverse_calc_NUC_with_env_correct(NucFactor_t factor, double Target_Temp, char[] out_data);


    /**
     * Description: checks line or rectangle temperature info against the alarm threshold.
     */
    public static native int line_rect_over_threshold_alarm(TempThreshold_t tempThreshold_t, TempInfo_t temp_info);

    /**
     * Description: checks a point temperature against the alarm threshold.
     */
    public static native int point_over_threshold_alarm(TempThreshold_t tempThreshold_t, char point_temp);


    public static native String irtemp_version();

    /**
     * Description: sets the native log level.
     *
     * @param logLevel IRTEMP_LOG_DEBUG, IRTEMP_LOG_ERROR or IRTEMP_LOG_NO_PRINT
     */
    public static native void irtemp_log_register(int logLevel);

    /**
     * Description: Obtains start and end address information based on input information.
     *
     * @param data         Input data.
     * @param search_info  Parameters for searching the start and end addresses.
     * @param search_point Search point.
     * @param addrInfo     Start and end address information.
     * @return
     */
    public static native int find_start_and_end_addr(char[] data, SearchInfo_t search_info, char search_point, KtInfo_t addrInfo);


}
