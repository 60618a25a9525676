/*
 * Wraps native I2C commands for a thermal imaging module and adds two frame-driven control loops
 * written in Java. Most public methods pack their arguments into small char or byte buffers or a
 * parameter struct. They then call one Libiri2ccmd function with the stored device path and slave
 * address, and return either the native status or the value the native side wrote into a
 * one-element array. autoGainSwitch and overTemperatureProtection scan little-endian 16-bit frames
 * on each call; once their thresholds persist, they change the gain selection or take over the
 * shutter through the same wrappers. The gain loop keeps its counters in the caller's GainSwitch
 * object, while the shutter loop keeps its counters in static fields shared by all calls.
 */
package com.dalvitro.sdk.i2c;

import android.util.Log;

import com.dalvitro.iruvc.sdkisp.Libiri2ccmd;

public class I2cCmd {
    /**
     * The single shared instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static I2cCmd sI2cCmd = null;

    public static final String IRI2C_VERSION = "libi2c 0.5.0";

    /**
     * The path and the address are fixed at construction and sent with every native call; there
     * are no setters for them.
     */
    private String i2cPath;
    private int slaveAddress;

    public static final int DEV_INFO_CHIP_ID = 0;
    public static final int DEV_INFO_FW_COMPILE_DATE = 1;
    public static final int DEV_INFO_DEV_QUALIFICATION = 2;
    public static final int DEV_INFO_IR_INFO = 3;
    public static final int DEV_INFO_PROJECT_INFO = 4;
    public static final int DEV_INFO_FW_BUILD_VERSION_INFO = 5;
    public static final int DEV_INFO_GET_PN = 6;
    public static final int DEV_INFO_GET_SN = 7;

    /**
     * TPD Prop Params I2C Data Type
     */
    public static final int TPD_PROP_DISTANCE = 0;
    public static final int TPD_PROP_TU =1;
    public static final int TPD_PROP_TA =2;
    public static final int TPD_PROP_EMS =3;
    public static final int TPD_PROP_TAU =4;
    public static final int TPD_PROP_GAIN_SEL =5;
    public static final int TPD_PROP_DIST_COR_FACT =6;
    public static final int TPD_PROP_ENV_CORRECT_SEL =7;
    public static final int TPD_PROP_DIST_CORRECT_SEL =8;
    public static final int TPD_PROP_TEMP_MAP_SEL =9;

    /**
     * Image Prop Params I2C Data Type
     */
    public static final int IMAGE_PROP_LEVEL_TNR = 0;
    public static final int IMAGE_PROP_LEVEL_SNR = 1;
    public static final int IMAGE_PROP_LEVEL_DDE = 2;
    public static final int IMAGE_PROP_LEVEL_BRIGHTNESS = 3;
    public static final int IMAGE_PROP_LEVEL_CONTRAST = 4;
    public static final int IMAGE_PROP_MODE_AGC = 5;    //AGC
    public static final int IMAGE_PROP_LEVEL_MAX_GAIN = 6;  //最大增益
    public static final int IMAGE_PROP_LEVEL_BOS = 7;       //背光补偿
    public static final int IMAGE_PROP_ONOFF_AGC = 8;
    public static final int IMAGE_PROP_SEL_MIRROR_FLIP = 9; //翻转

    /**
     * Y16 Mode Params I2C
     */
    public static final int Y16_MODE_TEMPERATURE = 0;   //温度数据
    public static final int Y16_MODE_IR = 1;    //红外原始图像
    public static final int Y16_MODE_KBC = 2; //KBC 结果图像
    public static final int Y16_MODE_HBC_DPC = 3;   //HBC DPC 结果图像
    public static final int Y16_MODE_VBC = 4;       //VBC 结果图像
    public static final int Y16_MODE_TNR = 5;   //TNR 结果图像
    public static final int Y16_MODE_SNR = 6;   //SNR结果图像
    public static final int Y16_MODE_AGC = 7;   //自动增益结果图像
    public static final int Y16_MODE_DDE = 8;   //数字细节增强结果图像
    public static final int Y16_MODE_GAMMA = 9; //gamma校正结果图像
    public static final int Y16_MODE_MIRROR = 10;   //翻转、镜像结果图像

    /**
     * I2C Exported Type
     */
    public static final int MOD_CFG_ALL = 0;    //所有
    public static final int MOD_CFG_DEAD_PIX = 5;   //坏点
    public static final int MOD_CFG_PROPERTY_PAGE = 12;  //配置参数
    public static final int PSEUDO_COLOR_BYPASS = 0;    //Bypass
    public static final int PROP_SEL_SHUTTER = 0;
    public static final int PROP_SEL_IMAGE = 1;
    public static final int PROP_SEL_OVEREXPOSURE = 2;
    public static final int PROP_SEL_TPD = 3;

    public static final int DEF_CFG_ALL = 0;
    public static final int DEF_CFG_TPD = 2;
    public static final int DEF_CFG_PROP_PAGE = 3;
    public static final int DEF_CFG_USER_CFG = 4;
    public static final int DEF_CFG_DEAD_PIXEL_TABLE = 5;   //坏点
    public static final int DEF_CFG_TECLESS_K = 1;
    public static final int RECAL_2_POINT_FIRST = 0;
    public static final int RECAL_2_POINT_END = 1;
    public static final int PSEUDO_COLOR_MODE_1 = 1;
    public static final int PSEUDO_COLOR_MODE_2 = 2;
    public static final int PSEUDO_COLOR_MODE_3 = 3;
    public static final int PSEUDO_COLOR_MODE_4 = 4;
    public static final int PSEUDO_COLOR_MODE_5 = 5;
    public static final int PSEUDO_COLOR_MODE_6 = 6;
    public static final int PSEUDO_COLOR_MODE_7 = 7;
    public static final int PSEUDO_COLOR_MODE_8 = 8;
    public static final int PSEUDO_COLOR_MODE_9 = 9;
    public static final int PSEUDO_COLOR_MODE_10 = 10;
    public static final int PSEUDO_COLOR_MODE_11 = 11;
    public static final int PSEUDO_COLOR_MODE_GUARD = 12;   //守卫

    public static final int SHUTTER_PROP_SWITCH = 0;
    public static final int SHUTTER_PROP_MIN_INTERVAL = 1;
    public static final int SHUTTER_PROP_MAX_INTERVAL = 2;
    public static final int SHUTTER_PROP_TEMP_THRESHOLD_OOC = 3;
    public static final int SHUTTER_PROP_TEMP_THRESHOLD_B = 4;
    public static final int SHUTTER_PROP_PROTECT_SWITCH = 5;
    public static final int SHUTTER_PROP_ANY_INTERVAL = 6;  //任意时长
    public static final int SHUTTER_PROTECT_THR_HIGH_GAIN = 7;
    public static final int SHUTTER_PROTECT_THR_LOW_GAIN = 8;
    public static final int SHUTTER_PREVIEW_START_1ST_DELAY = 9;
    public static final int SHUTTER_PREVIEW_START_2ND_DELAY = 10;
    public static final int SHUTTER_CHANGE_GAIN_1ST_DELAY = 11;
    public static final int SHUTTER_CHANGE_GAIN_2ND_DELAY = 12;
    public static final int SHUTTER_CTL_DIS = 0;
    public static final int SHUTTER_CTL_EN = 1;
    public static final int SHUTTER_CLOSE = 1;
    public static final int SHUTTER_OPEN = 0;

    /**
     * State for overTemperatureProtection, shared across all calls and instances. last_detect_flag
     * is 1 while that method holds the shutter closed, and overexposure_frame_cnt counts calls
     * since its last reset.
     */
    private static int last_detect_flag = 0;
    private static int overexposure_frame_cnt = 0;

    protected I2cCmd(String i2cPath, int slaveAddress) {
        this.i2cPath = i2cPath;
        this.slaveAddress = slaveAddress;
    }

    /**
     * Only the first call's path and address take effect; a later call with different arguments
     * still returns the first instance. The method is synchronized so that two threads cannot each
     * create an instance.
     */
    public synchronized static I2cCmd getInstance(String i2cPath, int slaveAddress) {
        if (sI2cCmd == null) {
            sI2cCmd = new I2cCmd(i2cPath, slaveAddress);
        }
        return sI2cCmd;
    }

    //添加坏点，通过i2c发送命令坐标x,y
    public int addDeadPixel(int x, int y) {
        // The coordinates are narrowed to 16-bit unsigned chars, so values outside 0..65535 wrap;
        // for example, -1 becomes 65535.
        char[] char_data = new char[2];
        char_data[0] = (char) x;
        char_data[1] = (char) y;
        return Libiri2ccmd.add_dp(char_data, i2cPath, slaveAddress);
    }

    public int removeDeadPixel(int x, int y) {
        char[] char_data = new char[2];
        char_data[0] = (char) x;
        char_data[1] = (char) y;
        return Libiri2ccmd.remove_dp(char_data, i2cPath, slaveAddress);
    }

    public int saveConfig(int config_type) {
        return Libiri2ccmd.save_cfg(config_type, i2cPath, slaveAddress);
    }

    /**
     * 启用数据恢复
     */
    public int enableRecover() {
        return Libiri2ccmd.revcover_enable(i2cPath, slaveAddress);
    }

    /**
     * 禁用数据恢复
     */
    public int disableRecover() {
        return Libiri2ccmd.revcover_disable(i2cPath, slaveAddress);
    }

    /**
     * 数据恢复方式
     * @param mode 恢复模式
     */
    public int autoCalulateRecover(int mode) {
        // The mode is narrowed to a byte, so only its low 8 bits reach the device.
        return Libiri2ccmd.auto_calc_revcover((byte) mode, i2cPath, slaveAddress);
    }

    /**
     * 数字变焦中心，设置函数
     *
     * @param pos_x             * X坐标
     * @param pos_y             * Y坐标
     * @param src_frameWidth    * 源图像宽
     * @param src_frameHeight   * 源图像高
     */
    public int zoomPositionUp(int pos_x, int pos_y, int src_frameWidth, int src_frameHeight) {
        // The point is packed as a char pair, so each coordinate wraps at 16 bits, while the
        // source frame size is passed as plain ints.
        char[] char_data = new char[2];
        char_data[0] = (char) pos_x;
        char_data[1] = (char) pos_y;
        return Libiri2ccmd.zoom_position_up(src_frameWidth, src_frameHeight, char_data, i2cPath, slaveAddress);
    }

    public int zoomPositionDown(int pos_x, int pos_y, int src_frameWidth, int src_frameHeight) {
        char[] char_data = new char[2];
        char_data[0] = (char) pos_x;
        char_data[1] = (char) pos_y;
        return Libiri2ccmd.zoom_position_down(src_frameWidth, src_frameHeight, char_data, i2cPath, slaveAddress);
    }

    /**
     * * 数字变焦中心模式
     * <p>
     * center_x        *  坐标中心点X位置
     * center_y        *  坐标中心点Y位置
     */
    public int zoomCenterDown(int center_x, int center_y) {
        return Libiri2ccmd.zoom_center_down(center_x, center_y, i2cPath, slaveAddress);
    }

    public int zoomCenterUp(int center_x, int center_y) {
        return Libiri2ccmd.zoom_center_up(center_x, center_y, i2cPath, slaveAddress);
    }

    /**
     * * 获取指定坐标点的温度，函数，通过本函数获取指定坐标点温度。
     * <p>
     * pos_x           * 坐标点x轴坐标点 *
     * pos_y           * 坐标点y轴坐标点 *
     * 返回温度数据右移4位后的值
     */
    public float getPointTemperatureInfo(int pos_x, int pos_y) {
        // The native status is ignored, and the result comes only from the buffer, which starts at
        // 0 and keeps that value if nothing is written into it.
        char[] curr_temp_data = new char[1];
        char[] pos = new char[2];
        pos[0] = (char) pos_x;
        pos[1] = (char) pos_y;
        Libiri2ccmd.tpd_get_point_temp_info(pos, curr_temp_data, i2cPath, slaveAddress);
        // The shift is done on an integer, so the low 4 bits are dropped before the value widens
        // to float: a raw 0x0123 (291) yields 18.0, not 18.1875.
        return curr_temp_data[0] >> 4;
    }

    /**
     * *获取当前帧最小温度
     * <p>
     * 返回温度数据右移4位后的值
     */
    public float getCurrentFrameMinTemperature() {
        char[] curr_temp_data = new char[1];
        Libiri2ccmd.tpd_get_min_temp(curr_temp_data, i2cPath, slaveAddress);
        // This uses the same truncating integer shift as getPointTemperatureInfo.
        return curr_temp_data[0] >> 4;
    }

    /**
     * *获取当前帧最大温度*
     * <p>
     * 返回温度数据右移4位后的值
     */
    public float getCurrentFrameMaxTemperature() {
        char[] curr_temp_data = new char[1];
        Libiri2ccmd.tpd_get_max_temp(curr_temp_data, i2cPath, slaveAddress);
        return curr_temp_data[0] >> 4;
    }

    /**
     * * 设置快门参数
     *
     * @param property_id * 属性ID
     * @param data        * 数据
     */
    public int setAutoShutterParameter(int property_id, int data) {
        // The data is narrowed to a 16-bit char, so negative values and values above 65535 wrap
        // before they are sent.
        return Libiri2ccmd.set_prop_auto_shutter_params(property_id, (char) data, i2cPath, slaveAddress);
    }

    /**
     * * 获取快门参数，
     *
     * @param property_id * 属性ID
     * @return 参数值
     */
    public int getAutoShutterParameter(int property_id) {
        char[] data = new char[1];
        Libiri2ccmd.get_prop_auto_shutter_params(property_id, data, i2cPath, slaveAddress);
        // A char widens to an int in the range 0..65535, so the result is never negative; the
        // native status is discarded.
        return data[0];
    }

    /**
     * * 伪彩设置，
     * <p>
     * *
     *
     * @param mode       * 伪彩模式
     * @param mode_param * 模式参数，伪彩编号，打开或者关闭伪彩格式
     * @return 返回值：                                 *
     * |  0  , 设置成功                                *
     * | -1  , 设置失败                                *
     */
    public int setPseudoColor(int mode, int mode_param) {
        return Libiri2ccmd.pseudo_color_set(mode, mode_param, i2cPath, slaveAddress);
    }

    /**
     * * 伪彩Pseudo Color模式配置，
     * <p>
     * get ps_code
     *
     * @param mode_param * 模式参数
     * @return * 伪彩配置字节
     */
    public int getPseudoColor(int mode_param) {
        byte[] ps_code = new byte[1];
        Libiri2ccmd.pseudo_color_get(mode_param, ps_code, i2cPath, slaveAddress);
        // The byte is sign-extended, so a device code of 0xC8 comes back as -56; mask the result
        // with 0xFF to get the unsigned value.
        return ps_code[0];
    }

    /**
     * * 获取当前传感器温度
     *
     * @return 温度值
     */
    public int getCurrentSensorTemperature() {
        char[] curr_temp_data = new char[1];
        Libiri2ccmd.cur_vtemp_get(curr_temp_data, i2cPath, slaveAddress);
        // This returns the raw unsigned 16-bit reading, without the 4-bit shift used by the frame
        // temperature getters.
        return curr_temp_data[0];
    }

    /**
     * * 快门手动控制 开或者关
     *
     * @param on_off * 开或者关
     * @return 返回值：                 *
     * |  0  , 打开成功                 *
     * | -1  , 打开失败                 *
     */
    public int setShutterManualSwitch(int on_off) {
        return Libiri2ccmd.shutter_manual_switch(on_off, i2cPath, slaveAddress);
    }

    /**
     * * 外部指定状态，控制快门
     *
     * @param sta * 必要参数，状态
     * @return 返回值：                 *
     * |  0  , 成功                    *
     * | -1  , 失败                    *
     */
    public int setShutterStatus(int sta) {
        return Libiri2ccmd.shutter_sta_set(sta, i2cPath, slaveAddress);
    }

    /**
     * 快门手动触发            *
     *
     * @return 返回值：                 *
     * |  0  , 成功                    *
     * | -1  , 失败                    *
     */
    public int shutterManual() {
        return Libiri2ccmd.shutter_manual(i2cPath, slaveAddress);
    }

    /**
     * Preview type
     * <p>
     * * 图像预览模式,
     * <p>
     * *
     *
     * @param path    * 摄像头模式
     *                * 卡片机模式
     *                *
     * @param source  * 数据源ID
     *                *
     * @param width   * 数据图像宽
     *                *
     * @param height  * 数据图像高
     *                *
     * @param fps     * 帧率
     *                *
     * @param pix_fmt * pix_fmt
     * @return 返回值：                     *
     * |  0  , 切换成功                    *
     * | -1  , 切换失败                    *
     */
    public int startPreview(int path, int source, int width, int height, int fps, int pix_fmt) {
        // The narrowing casts keep only 8 bits of path, source, fps and pixel format, and 16 bits
        // of width and height; 1920 fits, but 70000 would wrap to 4464.
        Libiri2ccmd.PreviewStartParam_t param = new Libiri2ccmd.PreviewStartParam_t();
        param.path = (byte) path;
        param.source = (byte) source;
        param.width = (char) width;
        param.height = (char) height;
        param.fps = (byte) fps;
        param.mode = (byte) pix_fmt;
        return Libiri2ccmd.preview_start(param, i2cPath, slaveAddress);
    }

    /**
     * 停止预览，关闭指定模式预览
     * @param mode  * 预览模式
     */
    public int stopPreview(int mode) {
        return Libiri2ccmd.preview_stop(mode, i2cPath, slaveAddress);
    }

    /**
     * Y16 数据类型切换，*
     * src_mode & dst_mode:             *
     */
    public int switchY16ModePreview(int src_mode, int dst_mode) {
        return Libiri2ccmd.y16_preview_start(src_mode, dst_mode, i2cPath, slaveAddress);
    }

    /**
     * * 停止 Y16 预览
     */
    public int stopY16ModePreview(int mode) {
        return Libiri2ccmd.y16_preview_stop(mode, i2cPath, slaveAddress);
    }

    /**
     * * 获取Device信息
     * <p>
     * info_type       * 信息头类型
     * dev_info_p      * 信息
     * dev_info_size   * 大小
     */
    public String getIRSensorInfo(int info_type) {
        int dev_info_size = 0;
        // Each info type maps to a fixed buffer size that the native call fills. An unknown type
        // leaves the size at 0, which gives a zero-length buffer and a zero-length result.
        switch (info_type) {
            case DEV_INFO_CHIP_ID:
                dev_info_size = 8;
                break;
            case DEV_INFO_FW_COMPILE_DATE:
                dev_info_size = 8;
                break;
            case DEV_INFO_DEV_QUALIFICATION:
                dev_info_size = 8;
                break;
            case DEV_INFO_IR_INFO:
                dev_info_size = 26;
                break;
            case DEV_INFO_PROJECT_INFO:
                dev_info_size = 4;
                break;
            case DEV_INFO_FW_BUILD_VERSION_INFO:
                dev_info_size = 50;
                break;
            case DEV_INFO_GET_PN:
                dev_info_size = 48;
                break;
            case DEV_INFO_GET_SN:
                dev_info_size = 16;
                break;
            default:
                break;
        }
        byte[] dev_info_p = new byte[dev_info_size];
        Libiri2ccmd.get_device_info(info_type, dev_info_p, i2cPath, slaveAddress);
        // The bytes are decoded with the platform default charset and the whole buffer is kept, so
        // any unfilled trailing zero bytes remain in the string as NUL characters.
        return new String(dev_info_p);
    }

    /**
     * Tkbt2Point Recal 函数，设置测温2点矫正  *
     *
     * @param recal_byte       RECAL_2_POINT_FIRST 或 RECAL_2_POINT_END，按顺序运行即可。
     * @param recal_tsrc_tdst 矫正温度数据
     */
    public int setKtbtRecal2Point(int recal_byte, int recal_tsrc_tdst) {
        return Libiri2ccmd.set_tpd_ktbt_recal_2point(recal_byte, recal_tsrc_tdst, i2cPath, slaveAddress);
    }

    public int setSinglePoint(int recal_byte) {
        return Libiri2ccmd.set_tpd_recal(recal_byte, i2cPath, slaveAddress);
    }

    /**
     * * 设置TPD Prop参数，设置参数，参数排列见
     * <p>
     * * typedef enum {
     * * eTpdPropDistance = 0,      距离
     * * eTpdPropTU,                反射光温度
     * * eTpdPropTA,                环境温度
     * * eTpdPropEMS,               发射率
     * * eTpdPropTAU,               透过率
     * * eTpdPropGainSel,           增益
     * * eTpdPropDistCorFact,       距离纠正因子
     * * eTpdPropEnvCorrectSel,     环境纠正
     * * eTpdPropDistCorrectSel,    距离纠正
     * * eTpdPropTempMapSel,        Min~Max模式选择
     * * } TpdPropType_e;
     * <p>
     * * property_id   * 属性ID
     * * data           * 信息
     */
    public int setTempeDetectorParam(int property_id, char data) {
        // The data is already a char, so the value must fit in 16 unsigned bits. autoGainSwitch
        // calls this with TPD_PROP_GAIN_SEL and a value of 0 or 1.
        return Libiri2ccmd.set_prop_tpd_params(property_id, data, i2cPath, slaveAddress);
    }

    /**
     * * 获取TPD Prop参数，参数排列见  *
     *
     * @param property_id * 属性ID
     * @return * 信息，见set_prop_tpd_params函数定义
     */
    public int getTempeDetectorParam(int property_id) {
        char[] data = new char[1];
        Libiri2ccmd.get_prop_tpd_params(property_id, data, i2cPath, slaveAddress);
        // The value is returned as unsigned 16 bits. autoGainSwitch and overTemperatureProtection
        // both read the current gain selection through this method.
        return data[0];
    }

    /**
     * * 设置性能图像属性
     * <p>
     * * property_id   * 属性ID
     * * data           * 信息
     */
    public int setImageParams(int property_id, char data) {
        return Libiri2ccmd.set_prop_image_params(property_id, data, i2cPath, slaveAddress);
    }

    /**
     * * 获取性能图像属性
     * <p>
     * * property_id   * 属性ID
     * * data           * 信息
     */
    public int getImageParams(int property_id) {
        char[] data = new char[1];
        Libiri2ccmd.get_prop_image_params(property_id, data, i2cPath, slaveAddress);
        return data[0];
    }

    /**
     * * 加载缺省参数，指定参数
     *
     * @param property_id * 属性ID
     * @return 返回值：                 *
     * |  0  ,成功，保存完参数。          *
     * | -1， 失败                       *
     */
    public int loadDefaultParams(int property_id) {
        return Libiri2ccmd.load_prop_default_params(property_id, i2cPath, slaveAddress);
    }

    /**
     * * 参数恢复到缺省参数
     *
     * @param property_id * 属性ID
     * @return 返回值：                 *
     * |  0  ,成功，保存完参数。          *
     * | -1， 失败                       *
     */
    public int restoreDefaultConfig(int property_id) {
        return Libiri2ccmd.restore_default_cfg(property_id, i2cPath, slaveAddress);
    }

    /**
     * * 升级固件FW，接口
     *
     * @param firmware  *  固件数据
     * @param file_size *  文件大小
     *                  *
     * @return 返回值：                 *
     * |  0  ,成功。                    *
     * | -1， 失败                       *
     */
    public int updateFirmware(byte[] firmware, int file_size) {
        // The size is passed separately from the array, so the caller must keep it consistent with
        // firmware.length.
        return Libiri2ccmd.updatefirmwear(firmware, file_size, i2cPath, slaveAddress);
    }

    /**
     * Call this once per frame, reusing the same GainSwitch object. It returns 0 when it skips a
     * frame or completes a detection step, and -1 when gain_switch_detect rejects the frame.
     */
    public int autoGainSwitch(GainSwitch param) {
        GainSwitchParam_t gainParam = new GainSwitchParam_t();
        // The thresholds are fixed here. More than 10% of pixels at or above above_temp_data votes
        // for gain 0, and more than 95% of pixels at or below below_temp_data votes for gain 1.
        gainParam.above_pixel_prop = 0.1f;
        gainParam.above_temp_data = 0x64C9;
        gainParam.below_pixel_prop = 0.95f;
        gainParam.below_temp_data = 0x5FC9;
        int ret = 0;
        // This is the cooldown after a switch: detection is skipped until curSwitchedCnt exceeds
        // waitingFrameCnt. With waitingFrameCnt 3, the next four calls return 0 and the fifth call
        // runs detection again.
        if (param.switchFlag > 0) {
            param.curSwitchedCnt++;
            if (param.curSwitchedCnt > param.waitingFrameCnt) {
                param.switchFlag = 0;
                param.curSwitchedCnt = 0;
            }
            return ret;
        }
        ret = gain_switch_detect(param.frameData, param.frameWidth, param.frameHeight, gainParam);
        if (ret < 0) {
            return -1;
        }
        // The votes must be consecutive: a vote for one side clears the opposite counter, and a
        // result of 0 clears both counters.
        if (ret == 1) {
            param.curDetectedLowCnt++;
            param.curDetectedHighCnt = 0;
        } else if (ret == 2) {
            param.curDetectedHighCnt++;
            param.curDetectedLowCnt = 0;
        } else {
            param.curDetectedLowCnt = 0;
            param.curDetectedHighCnt = 0;
        }
        //连续检测N帧增益
        if (param.curDetectedLowCnt > param.switchFrameCnt || param.curDetectedHighCnt > param.switchFrameCnt) {
            // A counter must exceed switchFrameCnt, so with switchFrameCnt 5 the switch happens on
            // the sixth consecutive identical vote. Both counters then reset and the cooldown
            // starts.
            param.curDetectedLowCnt = 0;
            param.curDetectedHighCnt = 0;
            param.switchFlag = 1;
            param.curSwitchedCnt = 0;
            // The current gain is read back so that the setting is written only when it differs
            // from the target.
            int gain_mode = getTempeDetectorParam(TPD_PROP_GAIN_SEL);
            Log.e("auto_gain_switch","temp_frame[100]" + param.frameData[100] + " " + (float) (param.frameData[100] / 64 - 273) + " " + gain_mode + " " + ret);
            if (ret == 1) {
                if (gain_mode != 0) {
                    setTempeDetectorParam(TPD_PROP_GAIN_SEL, (char) 0);
                }
            } else if (ret == 2) {
                if (gain_mode != 1) {
                    setTempeDetectorParam(TPD_PROP_GAIN_SEL, (char) 1);
                }
            }
        }
        return 0;
    }

    /**
     * The frame must hold width*height little-endian 16-bit pixels, that is 2*width*height bytes,
     * or the indexing throws ArrayIndexOutOfBoundsException.
     */
    private static int gain_switch_detect(byte[] frame_data, int width, int height, GainSwitchParam_t param) {
        int above_cnt = 0;
        int below_cnt = 0;
        int temp_data;
        int result;
        if (frame_data == null) {
            return -1;
        }
        if (param.above_pixel_prop > 1.0f || param.below_pixel_prop > 1.0f) {
            return -1;
        }
        result = 0;
        for (int i = 0; i < width * height; i++) {
            // 小端16位像素值
            temp_data = (frame_data[i * 2] & 0xFF) + ((frame_data[i * 2 + 1] & 0xFF) << 8);
            // Each pixel counts as above or below, never both; pixels strictly between the two
            // thresholds count toward neither.
            if (temp_data >= param.above_temp_data) {
                above_cnt++;
            } else {
                if (temp_data <= param.below_temp_data) {
                    below_cnt++;
                }
            }
        }
        // The below test runs first and wins if both tests hold. Both comparisons are strict: in a
        // 1000-pixel frame with proportion 0.95, 950 cold pixels give 0 and 951 give 2.
        if (below_cnt > param.below_pixel_prop * (width * height)) {
            result = 2;
        } else if (above_cnt > param.above_pixel_prop * (width * height)) {
            result = 1;
        }

        return result;
    }

    /**
     * Call this once per frame. Only every tenth call does any work, and nothing is checked while
     * switchFlag is false, although the call counter still advances.
     */
    public void overTemperatureProtection(TemperatureProtection param) {
        float upper_bound;
        float lower_bound;
        int upper_limit_data;
        int lower_limit_data;
        int result;
        upper_bound = param.frameDetectHighTempterature;
        lower_bound = param.frameDetectLowTempterature;
        // The Celsius bounds become raw frame units as Kelvin times 64, truncated: 100 gives (100
        // + 273.15) * 64 = 23881.6, which is stored as 23881.
        upper_limit_data = (int) ((upper_bound + 273.15) * 16 * 4);
        lower_limit_data = (int) ((lower_bound + 273.15) * 16 * 4);       //开尔文温度扩大64倍
        overexposure_frame_cnt++;
        if (overexposure_frame_cnt % 10 == 0) {
            if (param.switchFlag) {
                int gain_mode = getTempeDetectorParam(TPD_PROP_GAIN_SEL);
                // With gain 1 the upper bound becomes the threshold, and with gain 0 the lower
                // bound stays. With any other gain value the threshold becomes 0, so every pixel
                // counts and the result is 1 whenever frameDetectCount is below 1.
                if (gain_mode == 1) { //high gain
                    lower_limit_data = upper_limit_data;
                } else if (gain_mode != 0) {
                    lower_limit_data = 0;
                }
                // frameDetectCount is the pixel proportion, so it must be at most 1.0, or
                // detection returns -1 and the shutter is never touched.
                result = overexposure_detect(param.frameData, param.frameWidth, param.frameHeight,
                        lower_limit_data, param.frameDetectCount);
                // On rejected input, the shutter, the shared flag and the counter are left
                // unchanged.
                if (result < 0) { return; }
                // Overexposure switches the shutter to manual control and closes it. The counter
                // is not reset here, so repeated detections keep the shutter closed.
                if (result == 1) {
                    setShutterManualSwitch(SHUTTER_CTL_EN); //关闭自动快门
                    setShutterStatus(SHUTTER_CLOSE);
                    last_detect_flag = 1;
                } else if (overexposure_frame_cnt > param.frameCloseCount) {
                    // The shutter is reopened and auto control restored only if this method closed
                    // it; otherwise, only the counter is reset.
                    if (last_detect_flag == 1) {
                        setShutterStatus(SHUTTER_OPEN);
                        setShutterManualSwitch(SHUTTER_CTL_DIS);  //打开自动快门
                        last_detect_flag = 0;
                    }
                    overexposure_frame_cnt = 0;
                }
            }
        }
    }

    /**
     * Counts the pixels at or above limit_data and returns 1 when that count strictly exceeds
     * pixel_prop of the frame, for example more than 50 of 1000 pixels for 0.05. It returns -1 for
     * null data or a proportion above 1.
     */
    private static int overexposure_detect(byte[] frame_data, int width, int height, int limit_data, float pixel_prop) {
        int data_temp;
        int result;
        int pixel_cnt = 0;
        if (frame_data == null) {
            return -1;
        }
        if (pixel_prop > 1.0f) {
            return -1;
        }
        result = 0;
        for (int i = 0; i < width * height; i++) {
            // 小端16位像素值
            data_temp = (frame_data[i * 2] & 0xFF) + ((frame_data[i * 2 + 1] & 0xFF) << 8);
            if (data_temp >= limit_data) {
                pixel_cnt++;
            }
        }
        if (pixel_cnt > pixel_prop * (width * height)) {
            result = 1;
        }
        return result;
    }

    /**
     * Holds per-stream state for autoGainSwitch. The caller sets the public fields as inputs for
     * each frame, while the protected counters start at 0 and persist between calls, so one object
     * must be reused for the whole stream.
     */
    public static class GainSwitch {
        public int switchFrameCnt;
        public byte[] frameData;
        public int frameWidth;
        public int frameHeight;
        public int waitingFrameCnt;
        protected int switchFlag;
        protected int curSwitchedCnt;
        protected int curDetectedLowCnt;
        protected int curDetectedHighCnt;
    }

    /**
     * Holds detection thresholds in raw frame units and pixel fractions; autoGainSwitch fills a
     * fresh instance on each call.
     */
    public static class GainSwitchParam_t {
        public float below_pixel_prop;  //低温像素占比阈值，不大于1
        public float above_pixel_prop;      //高温像素占比阈值，不大于1
        public int below_temp_data;    //小于该值计为低温像素
        public int above_temp_data;  //大于该值认为是过曝	(切换到低增益)
    }

    /**
     * 读取NUC标定数据表
     *
     * @return 返回值：                        *
     * |  长整形句柄，供temperCorrection使用   *
     */
    public long readNucTableFromFlash() {
        // The returned handle is passed to temperCorrection and then to releaseTemperCorrection,
        // which hands it to the native release call.
        return Libiri2ccmd.read_nuc(i2cPath, slaveAddress);
    }

    public double temperCorrection(double MIN, byte[] frame_data, double ktm,
                                   double ktj, double tsrc, double saturation, double i_len, long nuc_table) {
        // The frame bytes, the scalar inputs and the table handle go straight to native code;
        // nothing is checked on the Java side.
        return Libiri2ccmd.temp_correction(MIN, frame_data, ktm, ktj, tsrc, saturation, i_len, nuc_table);
    }

    public void releaseTemperCorrection(long nuc_table) {
        Libiri2ccmd.temp_correction_release(nuc_table);
    }

    /**
     * Holds the inputs for overTemperatureProtection. The two temperatures are whole degrees
     * Celsius, converted to raw units there; frameDetectCount is a pixel fraction; frameCloseCount
     * is compared with the shared call counter; and switchFlag enables checking.
     */
    public static class TemperatureProtection {
        public byte[] frameData;
        public int frameWidth;
        public int frameHeight;
        public float frameDetectCount;
        public int frameDetectLowTempterature;
        public int frameDetectHighTempterature;
        public int frameCloseCount;
        public boolean switchFlag;
    }

}
