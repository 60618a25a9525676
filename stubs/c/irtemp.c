/*
 * Replacement for the irtemp native library behind com.dalvitro.iruvc.sdkisp.Libirtemp (not served
 * anywhere here). irtemp is computation, so this does it for real: point, line and rectangle
 * statistics over a frame of little-endian 16-bit raw values. Only the natives Libirtemp calls.
 */
#include <jni.h>

#define IRTEMP_SUCCESS 0
#define IRTEMP_ERROR_PARAM (-1)

static int int_field(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static void set_int_field(JNIEnv *env, jobject obj, const char *name, int value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static void set_char_field(JNIEnv *env, jobject obj, const char *name, int value) {
    (*env)->SetCharField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "C"), (jchar) value);
}

static void frame_size(JNIEnv *env, jobject res, int *width, int *height) {
    jclass cls = (*env)->GetObjectClass(env, res);
    *width = (*env)->GetCharField(env, res, (*env)->GetFieldID(env, cls, "width", "C"));
    *height = (*env)->GetCharField(env, res, (*env)->GetFieldID(env, cls, "height", "C"));
}

/* Running statistics of the pixels visited, with the first pixel of the minimum and maximum. */
typedef struct {
    long long sum;
    int count, min, max, min_x, min_y, max_x, max_y;
} stats_t;

static void visit(stats_t *s, const jbyte *data, int width, int x, int y) {
    int i = (y * width + x) * 2;
    int v = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
    if (s->count == 0 || v < s->min) { s->min = v; s->min_x = x; s->min_y = y; }
    if (s->count == 0 || v > s->max) { s->max = v; s->max_x = x; s->max_y = y; }
    s->sum += v;
    s->count++;
}

static int fill_info(JNIEnv *env, const stats_t *s, jobject info) {
    jclass cls;
    jobject dot;
    if (s->count == 0) return IRTEMP_ERROR_PARAM;
    cls = (*env)->GetObjectClass(env, info);
    set_char_field(env, info, "avr_temp", (int) (s->sum / s->count));
    set_char_field(env, info, "min_temp", s->min);
    set_char_field(env, info, "max_temp", s->max);
    dot = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "min_cord", "Lcom/dalvitro/iruvc/sdkisp/Libirtemp$Dot_t;"));
    set_int_field(env, dot, "x", s->min_x);
    set_int_field(env, dot, "y", s->min_y);
    dot = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "max_cord", "Lcom/dalvitro/iruvc/sdkisp/Libirtemp$Dot_t;"));
    set_int_field(env, dot, "x", s->max_x);
    set_int_field(env, dot, "y", s->max_y);
    return IRTEMP_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dalvitro_iruvc_sdkisp_Libirtemp_get_1point_1temp(JNIEnv *env, jclass cls,
        jbyteArray in_data, jobject res, jobject point, jcharArray temp) {
    int width, height, x = int_field(env, point, "x"), y = int_field(env, point, "y");
    stats_t s = {0};
    jbyte *data;
    jchar value;
    frame_size(env, res, &width, &height);
    if (x < 0 || y < 0 || x >= width || y >= height
            || (*env)->GetArrayLength(env, in_data) < width * height * 2) return IRTEMP_ERROR_PARAM;
    data = (*env)->GetByteArrayElements(env, in_data, NULL);
    visit(&s, data, width, x, y);
    (*env)->ReleaseByteArrayElements(env, in_data, data, JNI_ABORT);
    value = (jchar) s.min;
    (*env)->SetCharArrayRegion(env, temp, 0, 1, &value);
    return IRTEMP_SUCCESS;
}

/* Every pixel on the line from start to end (Bresenham); pixels outside the frame are skipped. */
JNIEXPORT jint JNICALL Java_com_dalvitro_iruvc_sdkisp_Libirtemp_get_1line_1temp(JNIEnv *env, jclass cls,
        jbyteArray in_data, jobject res, jobject line, jobject temp_info) {
    int width, height, ret;
    int x0 = int_field(env, line, "start_x"), y0 = int_field(env, line, "start_y");
    int x1 = int_field(env, line, "end_x"), y1 = int_field(env, line, "end_y");
    int dx = x1 > x0 ? x1 - x0 : x0 - x1, sx = x0 < x1 ? 1 : -1;
    int dy = y1 > y0 ? y0 - y1 : y1 - y0, sy = y0 < y1 ? 1 : -1;
    int err = dx + dy;
    stats_t s = {0};
    jbyte *data;
    frame_size(env, res, &width, &height);
    if ((*env)->GetArrayLength(env, in_data) < width * height * 2) return IRTEMP_ERROR_PARAM;
    data = (*env)->GetByteArrayElements(env, in_data, NULL);
    for (;;) {
        if (x0 >= 0 && y0 >= 0 && x0 < width && y0 < height) visit(&s, data, width, x0, y0);
        if (x0 == x1 && y0 == y1) break;
        if (2 * err >= dy) { err += dy; x0 += sx; }
        if (2 * err <= dx) { err += dx; y0 += sy; }
    }
    (*env)->ReleaseByteArrayElements(env, in_data, data, JNI_ABORT);
    ret = fill_info(env, &s, temp_info);
    return ret;
}

/* The area from (start_x, start_y) to (start_x + width, start_y + height), both ends included. */
JNIEXPORT jint JNICALL Java_com_dalvitro_iruvc_sdkisp_Libirtemp_get_1rect_1temp(JNIEnv *env, jclass cls,
        jbyteArray in_data, jobject res, jobject area, jobject temp_info) {
    int width, height, x, y;
    int x0 = int_field(env, area, "start_x"), y0 = int_field(env, area, "start_y");
    int x1 = x0 + int_field(env, area, "width"), y1 = y0 + int_field(env, area, "height");
    stats_t s = {0};
    jbyte *data;
    frame_size(env, res, &width, &height);
    if ((*env)->GetArrayLength(env, in_data) < width * height * 2) return IRTEMP_ERROR_PARAM;
    data = (*env)->GetByteArrayElements(env, in_data, NULL);
    for (y = y0 < 0 ? 0 : y0; y <= y1 && y < height; y++)
        for (x = x0 < 0 ? 0 : x0; x <= x1 && x < width; x++) visit(&s, data, width, x, y);
    (*env)->ReleaseByteArrayElements(env, in_data, data, JNI_ABORT);
    return fill_info(env, &s, temp_info);
}
