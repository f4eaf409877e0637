/* Stand-in for the vendor's libserialport-jni.so (com.evtator.idr.comm.serial.CommonSerialPort):
 * a tty in raw mode at the given baud rate, or a Unix domain socket path (the SAM service, baud 0).
 * The port handle is the file descriptor; the timeouts (ms) are shared by all ports, as the Java
 * side sets them without a handle. */
#include <jni.h>
#include <stdlib.h>
#include <termios.h>
#include "fdio.h"

#define FN(name) Java_com_evtator_idr_comm_serial_CommonSerialPort_##name
#define MAX_FD 1024

static int read_ms = 5000, write_ms = 5000;
/* The FileDescriptor handed out per fd: close() marks it closed so the Java streams do not close
 * the number again (it may belong to another file by then). */
static jobject fd_objs[MAX_FD];
static jfieldID fd_field;

static speed_t to_speed(int baud)
{
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return B0;
	}
}

/* The fd (> 0), -1 when the path cannot be opened, -2 for a baud rate a tty cannot take. */
JNIEXPORT jint JNICALL FN(open)(JNIEnv *env, jobject self, jstring path, jint baud)
{
	struct termios t;
	const char *p;
	int fd;

	if (!path || !(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return -1;
	fd = fdio_open(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (fd < 0 || !isatty(fd))
		return fd;
	if ((baud != 0 && to_speed(baud) == B0) || tcgetattr(fd, &t) != 0) {
		close(fd);
		return -2;
	}
	cfmakeraw(&t);
	t.c_cflag |= CLOCAL | CREAD;
	t.c_cc[VMIN] = 0;
	t.c_cc[VTIME] = 0;
	if (baud != 0)
		cfsetspeed(&t, to_speed(baud));
	if (tcsetattr(fd, TCSANOW, &t) != 0) {
		close(fd);
		return -2;
	}
	tcflush(fd, TCIOFLUSH);
	return fd;
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jobject self, jint fd)
{
	if (fd >= 0 && fd < MAX_FD && fd_objs[fd]) {
		(*env)->SetIntField(env, fd_objs[fd], fd_field, -1);
		(*env)->DeleteGlobalRef(env, fd_objs[fd]);
		fd_objs[fd] = NULL;
	}
	close(fd);
}

/* Drops pending input without waiting. */
JNIEXPORT void JNICALL FN(clear)(JNIEnv *env, jobject self, jint fd)
{
	char buf[256];

	if (isatty(fd))
		tcflush(fd, TCIFLUSH);
	else
		while (recv(fd, buf, sizeof(buf), MSG_DONTWAIT) > 0)
			;
}

/* Bytes read (> 0), 0 when nothing came within the read timeout, -1 on error or a closed peer. */
JNIEXPORT jint JNICALL FN(read)(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint len)
{
	char *buf;
	int n;

	if (!data || len <= 0)
		return -1;
	if (len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data);
	if (!(buf = malloc(len)))
		return -1;
	n = fdio_read(fd, buf, len, read_ms);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
	free(buf);
	return n;
}

/* len when all bytes went out within the write timeout, else -1. */
JNIEXPORT jint JNICALL FN(write)(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint len)
{
	char *buf;
	int n;

	if (!data || len < 0 || len > (*env)->GetArrayLength(env, data) || !(buf = malloc(len + 1)))
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
	n = fdio_write(fd, buf, len, write_ms);
	free(buf);
	return n;
}

JNIEXPORT void JNICALL FN(SetReadTimeout)(JNIEnv *env, jobject self, jint ms)
{
	read_ms = ms;
}

JNIEXPORT void JNICALL FN(SetWriteTimeout)(JNIEnv *env, jobject self, jint ms)
{
	write_ms = ms;
}

/* A java.io.FileDescriptor holding fd ("descriptor" on Android, "fd" on OpenJDK). */
JNIEXPORT jobject JNICALL FN(getFileDescriptor)(JNIEnv *env, jobject self, jint fd)
{
	jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject o;

	if (!c)
		return NULL;
	if (!fd_field) {
		fd_field = (*env)->GetFieldID(env, c, "descriptor", "I");
		if (!fd_field) {
			(*env)->ExceptionClear(env);
			fd_field = (*env)->GetFieldID(env, c, "fd", "I");
		}
		if (!fd_field)
			return NULL;
	}
	o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	if (!o)
		return NULL;
	(*env)->SetIntField(env, o, fd_field, fd);
	if (fd >= 0 && fd < MAX_FD) {
		if (fd_objs[fd])
			(*env)->DeleteGlobalRef(env, fd_objs[fd]);
		fd_objs[fd] = (*env)->NewGlobalRef(env, o);
	}
	return o;
}
