/*
 * Part of the IR camera module stand-in (ircmd_new.c, ircmd.c): the scene the stand-in camera sees.
 * The real module is a device and is not rebuilt; this gives its natives a frame to answer from.
 * Values are in 1/16 K: a 20 °C background that warms by 1/16 K per column, with an 80 °C hot
 * spot of 8 x 8 pixels at the frame's centre.
 */
#define SCENE_WIDTH 256
#define SCENE_HEIGHT 192

static int scene_temp(int x, int y, int width, int height) {
    if (x >= width / 2 - 4 && x < width / 2 + 4 && y >= height / 2 - 4 && y < height / 2 + 4)
        return 5650; /* (80 + 273.15) * 16 */
    return 4690 + x;  /* (20 + 273.15) * 16 */
}
