/*
 * Stand-in for the native library behind com.dalvitro.iruvc.sdkisp.Libircmd (the IR camera over
 * USB, a device; not rebuilt). Answers line temperatures from the stand-in's scene
 * (camera_scene.h) for any open camera handle; a zero handle means no camera.
 */
#include <jni.h>
#include "camera_scene.h"

/* lineInfo: average, max, min, max x, max y, min x, min y; temperatures in 1/16 K. */
JNIEXPORT jint JNICALL Java_com_dalvitro_iruvc_sdkisp_Libircmd_tpd_1get_1line_1temp_1info(JNIEnv *env, jclass cls,
        jcharArray coords, jcharArray lineInfo, jlong nativePtr) {
    jchar c[4], info[7];
    int x0, y0, x1, y1, dx, dy, sx, sy, err, count = 0, v;
    long sum = 0;
    if (nativePtr == 0 || (*env)->GetArrayLength(env, coords) < 4 || (*env)->GetArrayLength(env, lineInfo) < 7)
        return -1;
    (*env)->GetCharArrayRegion(env, coords, 0, 4, c);
    x0 = c[0]; y0 = c[1]; x1 = c[2]; y1 = c[3];
    dx = x1 > x0 ? x1 - x0 : x0 - x1; sx = x0 < x1 ? 1 : -1;
    dy = y1 > y0 ? y0 - y1 : y1 - y0; sy = y0 < y1 ? 1 : -1;
    err = dx + dy;
    for (;;) {
        if (x0 < SCENE_WIDTH && y0 < SCENE_HEIGHT) {
            v = scene_temp(x0, y0, SCENE_WIDTH, SCENE_HEIGHT);
            if (count == 0 || v > info[1]) { info[1] = v; info[3] = x0; info[4] = y0; }
            if (count == 0 || v < info[2]) { info[2] = v; info[5] = x0; info[6] = y0; }
            sum += v;
            count++;
        }
        if (x0 == x1 && y0 == y1) break;
        if (2 * err >= dy) { err += dy; x0 += sx; }
        if (2 * err <= dx) { err += dx; y0 += sy; }
    }
    if (count == 0) return -1;
    info[0] = (jchar) (sum / count);
    (*env)->SetCharArrayRegion(env, lineInfo, 0, 7, info);
    return 0;
}
