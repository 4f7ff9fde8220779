/*
 * 图片虚化：box blur of ARGB pixels in place, a horizontal then a vertical pass over each channel.
 * A radius of 0 or less leaves the pixels as they are.
 */
#include <jni.h>
#include <stdlib.h>

static void blur_pass(jint *src, jint *dst, int w, int h, int r, int horizontal)
{
	int lines = horizontal ? h : w, len = horizontal ? w : h;
	for (int line = 0; line < lines; line++) {
		for (int i = 0; i < len; i++) {
			long sum[4] = {0, 0, 0, 0};
			int count = 0;
			for (int k = i - r; k <= i + r; k++) {
				if (k < 0 || k >= len) continue;
				jint p = horizontal ? src[line * w + k] : src[k * w + line];
				for (int c = 0; c < 4; c++) sum[c] += (p >> (c * 8)) & 0xff;
				count++;
			}
			jint out = 0;
			for (int c = 0; c < 4; c++) out |= (jint) ((sum[c] / count) & 0xff) << (c * 8);
			dst[horizontal ? line * w + i : i * w + line] = out;
		}
	}
}

static void blur(jint *pixels, int w, int h, int r)
{
	if (r <= 0 || w <= 0 || h <= 0) return;
	jint *tmp = malloc(sizeof(jint) * w * h);
	if (tmp == NULL) return;
	blur_pass(pixels, tmp, w, h, r, 1);
	blur_pass(tmp, pixels, w, h, r, 0);
	free(tmp);
}

JNIEXPORT void JNICALL Java_com_valvivo_kindergaten_jni_ImageBlur_blurIntArray(JNIEnv *env, jclass cls,
		jintArray colors, jint w, jint h, jint r)
{
	jint *pixels = (*env)->GetIntArrayElements(env, colors, NULL);
	blur(pixels, w, h, r);
	(*env)->ReleaseIntArrayElements(env, colors, pixels, 0);
}

/* The Bitmap's pixels go through Bitmap.getPixels and setPixels. */
JNIEXPORT void JNICALL Java_com_valvivo_kindergaten_jni_ImageBlur_blurBitMap(JNIEnv *env, jclass cls,
		jobject bitmap, jint r)
{
	jclass bc = (*env)->GetObjectClass(env, bitmap);
	jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	jintArray colors = (*env)->NewIntArray(env, w * h);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), colors, 0, w, 0, 0, w, h);
	Java_com_valvivo_kindergaten_jni_ImageBlur_blurIntArray(env, cls, colors, w, h, r);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), colors, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, colors);
}
