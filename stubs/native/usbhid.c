/* Stand-in for the vendor's libusbhid.so (com.evtator.plsy.device.sdk.UsbHid): raw reports on a
 * /dev/hidraw node, or a byte stream on a Unix domain socket path where no hidraw node exists.
 * The handle is the file descriptor. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include "fdio.h"

#define FN(name) Java_com_evtator_plsy_device_sdk_UsbHid_##name

/* Bytes of the length field in the device's commands (kept for the Java side), and the debug
 * level: 0 silent, 1 errors, 2 errors and every byte read or written (on stderr). */
static int len_unit = 1, debug_level = 0;

static void dump(const char *what, const unsigned char *b, int n)
{
	if (debug_level < 2)
		return;
	fprintf(stderr, "usbhid %s %d:", what, n);
	for (int i = 0; i < n; i++)
		fprintf(stderr, " %02X", b[i]);
	fprintf(stderr, "\n");
}

static int error(const char *what, int ret)
{
	if (debug_level >= 1)
		fprintf(stderr, "usbhid %s failed: %s\n", what, ret == 0 ? "timeout" : strerror(errno));
	return ret;
}

/* The fd (> 0), or -1 when the path cannot be opened. */
JNIEXPORT jint JNICALL FN(usbOpen)(JNIEnv *env, jobject self, jstring path)
{
	const char *p;
	int fd;

	if (!path || !(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return -1;
	fd = fdio_open(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return fd < 0 ? error("open", -1) : fd;
}

/* 0, or -1 when fd was not open. */
JNIEXPORT jint JNICALL FN(usbClose)(JNIEnv *env, jobject self, jint fd)
{
	return close(fd) == 0 ? 0 : error("close", -1);
}

/* Bytes read (> 0), 0 when nothing came within the timeout, -1 on error or a closed peer. */
JNIEXPORT jint JNICALL FN(usbRead)(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint len,
		jint sec, jint usec)
{
	unsigned char *buf;
	int n;

	if (!data || len <= 0)
		return -1;
	if (len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data);
	if (!(buf = malloc(len)))
		return -1;
	n = fdio_read(fd, buf, len, sec * 1000 + usec / 1000);
	if (n > 0) {
		dump("read", buf, n);
		(*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
	} else {
		error("read", n);
	}
	free(buf);
	return n;
}

/* 0 when all len bytes went out within the timeout, else -1. */
JNIEXPORT jint JNICALL FN(usbWrite)(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint len,
		jint sec, jint usec)
{
	unsigned char *buf;
	int n;

	if (!data || len < 0 || len > (*env)->GetArrayLength(env, data) || !(buf = malloc(len + 1)))
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
	dump("write", buf, len);
	n = fdio_write(fd, buf, len, sec * 1000 + usec / 1000);
	free(buf);
	return n == len ? 0 : error("write", -1);
}

/* 0, or -1 for a unit below 1 (the old unit stays). */
JNIEXPORT jint JNICALL FN(usbSetLenUnit)(JNIEnv *env, jobject self, jint unit)
{
	if (unit < 1)
		return -1;
	len_unit = unit;
	return 0;
}

JNIEXPORT jint JNICALL FN(usbGetLenUnit)(JNIEnv *env, jobject self)
{
	return len_unit;
}

JNIEXPORT void JNICALL FN(usbSetDebugLevel)(JNIEnv *env, jobject self, jint level)
{
	debug_level = level;
}

JNIEXPORT jint JNICALL FN(usbGetDebugLevel)(JNIEnv *env, jobject self)
{
	return debug_level;
}
