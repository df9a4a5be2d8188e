/*
 * Stand-in for the box's native serverControl library. On the box resetMode resets the 4G
 * modem; there is no modem here, so it does nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ad_linsn_linsnandroidserver_CellularNet_resetMode(JNIEnv *env, jobject obj)
{
}
