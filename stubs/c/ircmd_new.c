/*
 * Stand-in for the IR camera module behind com.dalvitro.iruvc.sdkisp.Libiri2ccmd (native library
 * ircmd_new). The module is a device and is not rebuilt: this keeps its state (properties, pseudo
 * colour, shutter, dead pixels, preview, zoom, recover) so that what is set is read back, answers
 * device info, and gives temperatures from its scene (camera_scene.h). Only the natives I2cCmd calls;
 * each answers 0 on success and -1 for a parameter the module would refuse.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "camera_scene.h"

#define FN(name) JNICALL Java_com_dalvitro_iruvc_sdkisp_Libiri2ccmd_##name
#define TPD_COUNT 10
#define IMAGE_COUNT 10
#define SHUTTER_COUNT 13
#define PSEUDO_TYPES 4
#define PSEUDO_GUARD 12
#define MAX_DEAD_PIXELS 256

static const jchar TPD_DEFAULTS[TPD_COUNT] = {25, 300, 300, 128, 128, 1, 0, 0, 0, 0};
static const jchar IMAGE_DEFAULTS[IMAGE_COUNT] = {50, 50, 50, 128, 128, 1, 50, 0, 1, 0};
static const jchar SHUTTER_DEFAULTS[SHUTTER_COUNT] = {1, 5, 60, 25, 5, 1, 0, 0, 0, 0, 0, 0, 0};

static struct {
    jchar tpd[TPD_COUNT], image[IMAGE_COUNT], shutter[SHUTTER_COUNT];
    jbyte pseudo[PSEUDO_TYPES];
    int defaults_loaded, width, height, preview, y16_mode, y16_preview;
    int shutter_manual_switch, shutter_status, shutter_triggers;
    int dead_x[MAX_DEAD_PIXELS], dead_y[MAX_DEAD_PIXELS], dead_count;
    int recover, recover_mode, zoom_level, zoom_x, zoom_y, recal_first;
} cam;

static void load_defaults(int tpd, int image, int shutter) {
    if (tpd) memcpy(cam.tpd, TPD_DEFAULTS, sizeof cam.tpd);
    if (image) memcpy(cam.image, IMAGE_DEFAULTS, sizeof cam.image);
    if (shutter) memcpy(cam.shutter, SHUTTER_DEFAULTS, sizeof cam.shutter);
}

static void power_on(void) {
    if (cam.defaults_loaded) return;
    load_defaults(1, 1, 1);
    cam.width = SCENE_WIDTH;
    cam.height = SCENE_HEIGHT;
    cam.zoom_level = 1;
    cam.defaults_loaded = 1;
}

static jint set_prop(jchar *props, int count, jint type, jchar value) {
    power_on();
    if (type < 0 || type >= count) return -1;
    props[type] = value;
    return 0;
}

static jint get_prop(JNIEnv *env, const jchar *props, int count, jint type, jcharArray out) {
    power_on();
    if (type < 0 || type >= count || (*env)->GetArrayLength(env, out) < 1) return -1;
    (*env)->SetCharArrayRegion(env, out, 0, 1, &props[type]);
    return 0;
}

static int dead_pixel_index(int x, int y) {
    int i;
    for (i = 0; i < cam.dead_count; i++) if (cam.dead_x[i] == x && cam.dead_y[i] == y) return i;
    return -1;
}

static int coords(JNIEnv *env, jcharArray array, int *x, int *y) {
    jchar c[2];
    if ((*env)->GetArrayLength(env, array) < 2) return -1;
    (*env)->GetCharArrayRegion(env, array, 0, 2, c);
    *x = c[0];
    *y = c[1];
    return 0;
}

JNIEXPORT jint FN(add_1dp)(JNIEnv *env, jclass cls, jcharArray coord, jstring path, jint mode) {
    int x, y;
    power_on();
    if (coords(env, coord, &x, &y) || x >= cam.width || y >= cam.height) return -1;
    if (dead_pixel_index(x, y) >= 0) return 0;
    if (cam.dead_count == MAX_DEAD_PIXELS) return -1;
    cam.dead_x[cam.dead_count] = x;
    cam.dead_y[cam.dead_count++] = y;
    return 0;
}

JNIEXPORT jint FN(remove_1dp)(JNIEnv *env, jclass cls, jcharArray coord, jstring path, jint mode) {
    int x, y, i;
    power_on();
    if (coords(env, coord, &x, &y) || (i = dead_pixel_index(x, y)) < 0) return -1;
    cam.dead_count--;
    cam.dead_x[i] = cam.dead_x[cam.dead_count];
    cam.dead_y[i] = cam.dead_y[cam.dead_count];
    return 0;
}

/* MOD_CFG_ALL, MOD_CFG_DEAD_PIX and MOD_CFG_PROPERTY_PAGE; the stand-in keeps its state anyway. */
JNIEXPORT jint FN(save_1cfg)(JNIEnv *env, jclass cls, jint type, jstring path, jint mode) {
    return type == 0 || type == 5 || type == 12 ? 0 : -1;
}

JNIEXPORT jint FN(revcover_1enable)(JNIEnv *env, jclass cls, jstring path, jint mode) { cam.recover = 1; return 0; }

JNIEXPORT jint FN(revcover_1disable)(JNIEnv *env, jclass cls, jstring path, jint mode) { cam.recover = 0; return 0; }

JNIEXPORT jint FN(auto_1calc_1revcover)(JNIEnv *env, jclass cls, jbyte calc_mode, jstring path, jint mode) {
    if (!cam.recover) return -1;
    cam.recover_mode = calc_mode;
    return 0;
}

static jint zoom(int step, int x, int y) {
    power_on();
    if (x >= cam.width || y >= cam.height) return -1;
    cam.zoom_level += step;
    if (cam.zoom_level < 1) cam.zoom_level = 1;
    if (cam.zoom_level > 8) cam.zoom_level = 8;
    cam.zoom_x = x;
    cam.zoom_y = y;
    return 0;
}

JNIEXPORT jint FN(zoom_1center_1up)(JNIEnv *env, jclass cls, jint x, jint y, jstring path, jint mode) { return zoom(1, x, y); }

JNIEXPORT jint FN(zoom_1center_1down)(JNIEnv *env, jclass cls, jint x, jint y, jstring path, jint mode) { return zoom(-1, x, y); }

JNIEXPORT jint FN(zoom_1position_1up)(JNIEnv *env, jclass cls, jint w, jint h, jcharArray pos, jstring path, jint mode) {
    int x, y;
    return coords(env, pos, &x, &y) ? -1 : zoom(1, x, y);
}

JNIEXPORT jint FN(zoom_1position_1down)(JNIEnv *env, jclass cls, jint w, jint h, jcharArray pos, jstring path, jint mode) {
    int x, y;
    return coords(env, pos, &x, &y) ? -1 : zoom(-1, x, y);
}

JNIEXPORT jint FN(tpd_1get_1point_1temp_1info)(JNIEnv *env, jclass cls, jcharArray point, jcharArray data, jstring path, jint mode) {
    int x, y;
    jchar t;
    power_on();
    if (coords(env, point, &x, &y) || x >= cam.width || y >= cam.height) return -1;
    t = (jchar) scene_temp(x, y, cam.width, cam.height);
    (*env)->SetCharArrayRegion(env, data, 0, 1, &t);
    return 0;
}

static jint frame_extreme(JNIEnv *env, jcharArray out, int want_max) {
    int x, y, v, best = -1;
    jchar t;
    power_on();
    for (y = 0; y < cam.height; y++)
        for (x = 0; x < cam.width; x++) {
            v = scene_temp(x, y, cam.width, cam.height);
            if (best < 0 || (want_max ? v > best : v < best)) best = v;
        }
    t = (jchar) best;
    (*env)->SetCharArrayRegion(env, out, 0, 1, &t);
    return 0;
}

JNIEXPORT jint FN(tpd_1get_1min_1temp)(JNIEnv *env, jclass cls, jcharArray temp, jstring path, jint mode) { return frame_extreme(env, temp, 0); }

JNIEXPORT jint FN(tpd_1get_1max_1temp)(JNIEnv *env, jclass cls, jcharArray temp, jstring path, jint mode) { return frame_extreme(env, temp, 1); }

JNIEXPORT jint FN(set_1prop_1auto_1shutter_1params)(JNIEnv *env, jclass cls, jint type, jchar value, jstring path, jint mode) {
    return set_prop(cam.shutter, SHUTTER_COUNT, type, value);
}

JNIEXPORT jint FN(get_1prop_1auto_1shutter_1params)(JNIEnv *env, jclass cls, jint type, jcharArray out, jstring path, jint mode) {
    return get_prop(env, cam.shutter, SHUTTER_COUNT, type, out);
}

JNIEXPORT jint FN(set_1prop_1tpd_1params)(JNIEnv *env, jclass cls, jint type, jchar value, jstring path, jint mode) {
    return set_prop(cam.tpd, TPD_COUNT, type, value);
}

JNIEXPORT jint FN(get_1prop_1tpd_1params)(JNIEnv *env, jclass cls, jint type, jcharArray out, jstring path, jint mode) {
    return get_prop(env, cam.tpd, TPD_COUNT, type, out);
}

JNIEXPORT jint FN(set_1prop_1image_1params)(JNIEnv *env, jclass cls, jint type, jchar value, jstring path, jint mode) {
    return set_prop(cam.image, IMAGE_COUNT, type, value);
}

JNIEXPORT jint FN(get_1prop_1image_1params)(JNIEnv *env, jclass cls, jint type, jcharArray out, jstring path, jint mode) {
    return get_prop(env, cam.image, IMAGE_COUNT, type, out);
}

JNIEXPORT jint FN(pseudo_1color_1set)(JNIEnv *env, jclass cls, jint type, jint color, jstring path, jint mode) {
    if (type < 0 || type >= PSEUDO_TYPES || color < 0 || color >= PSEUDO_GUARD) return -1;
    cam.pseudo[type] = (jbyte) color;
    return 0;
}

JNIEXPORT jint FN(pseudo_1color_1get)(JNIEnv *env, jclass cls, jint type, jbyteArray out, jstring path, jint mode) {
    if (type < 0 || type >= PSEUDO_TYPES || (*env)->GetArrayLength(env, out) < 1) return -1;
    (*env)->SetByteArrayRegion(env, out, 0, 1, &cam.pseudo[type]);
    return 0;
}

/* The sensor's own temperature: 35 °C in 1/16 K, 1 K cooler while manual control holds the shutter closed (status 1). */
JNIEXPORT jint FN(cur_1vtemp_1get)(JNIEnv *env, jclass cls, jcharArray out, jstring path, jint mode) {
    jchar t = (jchar) (cam.shutter_manual_switch && cam.shutter_status == 1 ? 4914 : 4930);
    (*env)->SetCharArrayRegion(env, out, 0, 1, &t);
    return 0;
}

JNIEXPORT jint FN(shutter_1manual_1switch)(JNIEnv *env, jclass cls, jint state, jstring path, jint mode) {
    if (state != 0 && state != 1) return -1;
    cam.shutter_manual_switch = state;
    return 0;
}

JNIEXPORT jint FN(shutter_1sta_1set)(JNIEnv *env, jclass cls, jint state, jstring path, jint mode) {
    if (state != 0 && state != 1) return -1;
    cam.shutter_status = state;
    return 0;
}

JNIEXPORT jint FN(shutter_1manual)(JNIEnv *env, jclass cls, jstring path, jint mode) {
    cam.shutter_triggers++;
    return 0;
}

JNIEXPORT jint FN(preview_1start)(JNIEnv *env, jclass cls, jobject param, jstring path, jint mode) {
    jclass pc = (*env)->GetObjectClass(env, param);
    int width = (*env)->GetCharField(env, param, (*env)->GetFieldID(env, pc, "width", "C"));
    int height = (*env)->GetCharField(env, param, (*env)->GetFieldID(env, pc, "height", "C"));
    power_on();
    if (width == 0 || height == 0 || width > SCENE_WIDTH || height > SCENE_HEIGHT * 2) return -1;
    cam.width = width;
    cam.height = height;
    cam.preview = 1;
    return 0;
}

JNIEXPORT jint FN(preview_1stop)(JNIEnv *env, jclass cls, jint id, jstring path, jint mode) {
    if (!cam.preview) return -1;
    cam.preview = 0;
    return 0;
}

JNIEXPORT jint FN(y16_1preview_1start)(JNIEnv *env, jclass cls, jint y16_mode, jint gain, jstring path, jint mode) {
    if (!cam.preview || y16_mode < 0 || y16_mode > 10) return -1;
    cam.y16_mode = y16_mode;
    cam.y16_preview = 1;
    return 0;
}

JNIEXPORT jint FN(y16_1preview_1stop)(JNIEnv *env, jclass cls, jint id, jstring path, jint mode) {
    if (!cam.y16_preview) return -1;
    cam.y16_preview = 0;
    return 0;
}

JNIEXPORT jint FN(get_1device_1info)(JNIEnv *env, jclass cls, jint id, jbyteArray out, jstring path, jint mode) {
    static const char *INFO[] = {"IRCAM-SI", "20210618", "STANDIN1", "IR 256x192 12um stand-in", "P001",
                                 "libcamera_1.1.0_20210618 stand-in build", "PN-STANDIN-256", "SN0000000001"};
    int len, size = (*env)->GetArrayLength(env, out);
    if (id < 0 || id > 7) return -1;
    len = (int) strlen(INFO[id]);
    (*env)->SetByteArrayRegion(env, out, 0, len < size ? len : size, (const jbyte *) INFO[id]);
    return 0;
}

/* RECAL_2_POINT_FIRST must come before RECAL_2_POINT_END. */
JNIEXPORT jint FN(set_1tpd_1ktbt_1recal_12point)(JNIEnv *env, jclass cls, jint step, jint temp, jstring path, jint mode) {
    if (step == 0) { cam.recal_first = 1; return 0; }
    if (step != 1 || !cam.recal_first) return -1;
    cam.recal_first = 0;
    return 0;
}

JNIEXPORT jint FN(set_1tpd_1recal)(JNIEnv *env, jclass cls, jint type, jstring path, jint mode) { return 0; }

/* PROP_SEL_SHUTTER, PROP_SEL_IMAGE, PROP_SEL_OVEREXPOSURE, PROP_SEL_TPD */
JNIEXPORT jint FN(load_1prop_1default_1params)(JNIEnv *env, jclass cls, jint type, jstring path, jint mode) {
    if (type < 0 || type > 3) return -1;
    load_defaults(type == 3, type == 1, type == 0);
    return 0;
}

/* DEF_CFG_ALL, DEF_CFG_TECLESS_K, DEF_CFG_TPD, DEF_CFG_PROP_PAGE, DEF_CFG_USER_CFG, DEF_CFG_DEAD_PIXEL_TABLE */
JNIEXPORT jint FN(restore_1default_1cfg)(JNIEnv *env, jclass cls, jint type, jstring path, jint mode) {
    if (type < 0 || type > 5) return -1;
    power_on();
    load_defaults(type == 0 || type == 2 || type == 4, type == 0 || type == 3 || type == 4, type == 0 || type == 3 || type == 4);
    if (type == 0 || type == 5) cam.dead_count = 0;
    return 0;
}

JNIEXPORT jint FN(xdata_1write)(JNIEnv *env, jclass cls, jbyteArray data, jint length, jstring path, jint mode) {
    return data != NULL && length > 0 && length <= (*env)->GetArrayLength(env, data) ? 0 : -1;
}

/* The NUC table handle: the stand-in's table is flat, so a correction leaves the temperature as it is. */
JNIEXPORT jlong FN(read_1nuc)(JNIEnv *env, jclass cls, jstring path, jint mode) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT jdouble FN(temp_1correction)(JNIEnv *env, jclass cls, jdouble temp, jbyteArray nuc, jdouble x_start,
        jdouble x_end, jdouble y_start, jdouble y_end, jdouble co, jlong ptr) {
    return temp;
}

JNIEXPORT void FN(temp_1correction_1release)(JNIEnv *env, jclass cls, jlong ptr) {
    free((void *) (intptr_t) ptr);
}
