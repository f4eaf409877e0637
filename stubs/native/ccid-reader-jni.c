/* Stand-in for the vendor's CCID driver libccid-reader-jni.so
 * (com.evtator.plsy.reader.sdk.ccid.CCIDReader): each call sends one type A (55 AA ...) or type B
 * (AA AA AA 96 69 ...) frame to the reader at the path given to FindAndOpenReader / OpenSamReader
 * (a Unix domain socket path or a tty) and reads the whole reply frame.
 * Calls answer the reply status: type B SW3 (0x90, 0x9F, 0x80, ...), type A 0x90 for a data or
 * 0x56 reply and 0x71 when the reader refuses; or a negative error: -1 reader not open or bad
 * arguments, -2 write failed, -3 no valid reply within TIMEOUT_MS (or a reply of the wrong kind).
 * Type A calls go to the reader (the SAM reader when only that is open), type B calls to the SAM
 * reader (the reader when only that is open). USBTransmit / SamTransmit translate a reader escape
 * APDU FF 97 10 xx into its type A frame (see escape). */
#include <jni.h>
#include <stdlib.h>
#include <termios.h>
#include <time.h>
#include "fdio.h"

#define FN(name) Java_com_evtator_plsy_reader_sdk_ccid_CCIDReader_##name
#define TIMEOUT_MS 3000

static int reader_fd = -1, sam_fd = -1;
static unsigned char rep[7 + 65536]; /* the last reply frame */
static int got;                      /* bytes copied to the caller's array by the last call */

static long now_ms(void)
{
	struct timespec t;

	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* Size of the frame that b (n bytes) starts, 0 while more bytes are needed, -1 when it starts none. */
static int frame_size(const unsigned char *b, int n)
{
	static const unsigned char hb[] = { 0xAA, 0xAA, 0xAA, 0x96, 0x69 };

	if (b[0] == 0x55) {
		if (n < 2)
			return 0;
		return b[1] != 0xAA ? -1 : n < 3 ? 0 : b[2] + 3;
	}
	for (int i = 0; i < 5; i++) {
		if (i == n)
			return 0;
		if (b[i] != hb[i])
			return -1;
	}
	return n < 7 ? 0 : 7 + (b[5] << 8 | b[6]);
}

/* Sends req and reads the reply frame into rep; its size, or a negative error. */
static int xfer(int fd, const unsigned char *req, int n)
{
	long end = now_ms() + TIMEOUT_MS;
	int have = 0, size = 0, r;
	unsigned char chk = 0;

	if (fd < 0)
		return -1;
	while (fdio_read(fd, rep, sizeof(rep), 0) > 0) /* a late reply to an earlier call */
		;
	if (fdio_write(fd, req, n, TIMEOUT_MS) != n)
		return -2;
	while (size == 0 || have < size) {
		r = fdio_read(fd, rep + have, sizeof(rep) - have, end > now_ms() ? end - now_ms() : 0);
		if (r <= 0)
			return -3;
		have += r;
		while (have > 0 && (size = frame_size(rep, have)) < 0)
			memmove(rep, rep + 1, --have);
	}
	for (int i = rep[0] == 0x55 ? 0 : 5; i < size - 1; i++)
		chk ^= rep[i];
	return chk == rep[size - 1] ? size : -3;
}

/* Copies n bytes of src to out, at most cap and out's length; sets got. */
static void copy_out(JNIEnv *env, jbyteArray out, int cap, const unsigned char *src, int n)
{
	got = 0;
	if (!out || n <= 0)
		return;
	if (n > cap)
		n = cap;
	if (n > (*env)->GetArrayLength(env, out))
		n = (*env)->GetArrayLength(env, out);
	(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)src);
	got = n;
}

/* Sends type A command cmd with n bytes of data to fd; 0x90 with the reply frame in rep, 0x71, or
 * a negative error. */
static int send_a(int fd, int cmd, const unsigned char *data, int n)
{
	unsigned char f[6 + 252];
	int r;

	if (n > 252)
		return -1;
	f[0] = 0x55;
	f[1] = 0xAA;
	f[2] = 3 + n;
	f[3] = cmd;
	f[4] = 0xFF;
	memcpy(f + 5, data, n);
	f[5 + n] = 0;
	for (int i = 0; i < 5 + n; i++)
		f[5 + n] ^= f[i];
	r = xfer(fd, f, 6 + n);
	if (r < 0)
		return r;
	if (rep[0] != 0x55 || (rep[3] != cmd && rep[3] != 0x56 && rep[3] != 0x71))
		return -3;
	return rep[3] == 0x71 ? 0x71 : 0x90;
}

/* Type A command cmd with n bytes of data; the reply DATA goes to out. */
static int call_a(JNIEnv *env, int cmd, const unsigned char *data, int n, jbyteArray out, int cap)
{
	int r = send_a(reader_fd >= 0 ? reader_fd : sam_fd, cmd, data, n);

	if (r == 0x90)
		copy_out(env, out, cap, rep + 5, rep[2] - 3);
	return r;
}

static int call_a_ff(JNIEnv *env, int cmd, jbyteArray out)
{
	unsigned char ff = 0xFF;

	return call_a(env, cmd, &ff, 1, out, 255);
}

/* Type B command cmd para (no data); the reply DATA after SW3 goes to out. */
static int call_b(JNIEnv *env, int cmd, int para, jbyteArray out)
{
	unsigned char f[10] = { 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, cmd, para, 0 };
	int r;

	f[9] = f[5] ^ f[6] ^ f[7] ^ f[8];
	r = xfer(sam_fd >= 0 ? sam_fd : reader_fd, f, 10);
	if (r < 0)
		return r;
	if (rep[0] != 0xAA || r < 11)
		return -3;
	copy_out(env, out, 65536, rep + 10, r - 11);
	return rep[9];
}

/* Reader escape APDU FF 97 10 code Lc data [Le] sent to fd as a type A command: 10 MCU version
 * (30), 12 close field (38), 13 UltraLight read (5A, Lc 01: page), 14 UltraLight write (5B, Lc 05:
 * page data(4)). 0x90 with the reply frame in rep, 0x71 when refused, -1 for another code or a
 * short APDU, or the errors of xfer. */
static int escape(int fd, const unsigned char *req, int n)
{
	static const unsigned char cmd[] = { 0x30, 0, 0x38, 0x5A, 0x5B }, lc[] = { 0, 0, 0, 1, 5 };
	unsigned char ff = 0xFF;
	int i = req[3] - 0x10;

	if (i < 0 || i > 4 || !cmd[i] || req[4] != lc[i] || n < 5 + lc[i])
		return -1;
	return lc[i] ? send_a(fd, cmd[i], req + 5, lc[i]) : send_a(fd, cmd[i], &ff, 1);
}

/* A raw frame sent as is, the whole reply frame going to res; or an escape APDU (see escape),
 * the reply DATA and SW 90 00 going to res. */
static int transmit(JNIEnv *env, int fd, jbyteArray data, jint n, jbyteArray res, jint cap)
{
	unsigned char *req;
	int r, esc;

	if (!data || n <= 0 || n > (*env)->GetArrayLength(env, data) || !(req = malloc(n)))
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)req);
	esc = n >= 5 && req[0] == 0xFF && req[1] == 0x97 && req[2] == 0x10;
	r = esc ? escape(fd, req, n) : xfer(fd, req, n);
	free(req);
	if (r < 0)
		return r;
	if (esc) {
		if (r == 0x90) {
			rep[rep[2] + 2] = 0x90; /* SW 90 00 after the reply DATA, over CHK */
			rep[rep[2] + 3] = 0x00;
			copy_out(env, res, cap, rep + 5, rep[2] - 1);
		}
		return r;
	}
	copy_out(env, res, cap, rep, r);
	if (rep[0] == 0x55)
		return rep[3] == 0x71 ? 0x71 : 0x90;
	return r < 11 ? -3 : rep[9];
}

/* Mifare sector and block in sector of an absolute block number (1K: 4 blocks a sector; 4K
 * sectors 32 and up: 16). */
static int mifare_addr(unsigned char *d, jbyte block)
{
	int b = (unsigned char)block;

	d[0] = b < 128 ? b / 4 : 32 + (b - 128) / 16;
	d[1] = b < 128 ? b % 4 : (b - 128) % 16;
	return 2;
}

/* Copies n bytes of a to d; -1 when a is shorter. */
static int take(JNIEnv *env, jbyteArray a, int n, unsigned char *d)
{
	if (!a || (*env)->GetArrayLength(env, a) < n)
		return -1;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)d);
	return 0;
}

static int open_dev(JNIEnv *env, jstring path, int *fd)
{
	struct termios t;
	const char *p;

	if (*fd >= 0)
		close(*fd);
	*fd = -1;
	if (!path || !(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return -1;
	*fd = fdio_open(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (*fd >= 0 && isatty(*fd) && tcgetattr(*fd, &t) == 0) {
		cfmakeraw(&t);
		tcsetattr(*fd, TCSANOW, &t);
	}
	return *fd >= 0 ? 0 : -1;
}

static int close_dev(int *fd)
{
	int r = *fd >= 0 ? close(*fd) : -1;

	*fd = -1;
	return r;
}

/* Calls that send one command and copy the reply data to out. */
#define CALL_B(name, cmd, para) JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jclass c, jbyteArray out) \
	{ return call_b(env, cmd, para, out); }
#define CALL_A(name, cmd) JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jclass c, jbyteArray out) \
	{ return call_a_ff(env, cmd, out); }

/* 0, or -1 when the path cannot be opened. */
JNIEXPORT jint JNICALL FN(FindAndOpenReader)(JNIEnv *env, jclass c, jstring path)
{
	return open_dev(env, path, &reader_fd);
}

JNIEXPORT jint JNICALL FN(OpenSamReader)(JNIEnv *env, jclass c, jstring path)
{
	return open_dev(env, path, &sam_fd);
}

/* Closes the reader and the SAM reader; 0, or -1 when neither was open. */
JNIEXPORT jint JNICALL FN(CloseReader)(JNIEnv *env, jclass c)
{
	int r = close_dev(&reader_fd);

	return close_dev(&sam_fd) == 0 ? 0 : r;
}

/* Closes the reader only; 0, or -1 when it was not open. */
JNIEXPORT jint JNICALL FN(PureCloseReader)(JNIEnv *env, jclass c)
{
	return close_dev(&reader_fd);
}

JNIEXPORT jint JNICALL FN(CloseSAMReader)(JNIEnv *env, jclass c)
{
	return close_dev(&sam_fd);
}

JNIEXPORT jint JNICALL FN(ResetSAMReader)(JNIEnv *env, jclass c)
{
	return call_b(env, 0x10, 0xFF, NULL);
}

/* Type A 0x91 with the low byte of slot (00 off, 01 on). */
JNIEXPORT jint JNICALL FN(TypeBSetSAMPower)(JNIEnv *env, jclass c, jint slot)
{
	unsigned char d = slot;

	return call_a(env, 0x91, &d, 1, NULL, 0);
}

JNIEXPORT jint JNICALL FN(TypeBGetSAMStatus)(JNIEnv *env, jclass c)
{
	return call_b(env, 0x11, 0xFF, NULL);
}

CALL_B(TypeBGetSAMID, 0x12, 0xFF)
CALL_B(TypeBFindCard, 0x20, 0x01)
CALL_B(TypeBSelectCard, 0x20, 0x02)
CALL_B(TypeBReadCardNo, 0x30, 0x05)
CALL_B(TypeBReadBaseMsg, 0x30, 0x01)
CALL_B(TypeBReadBaseFPMsg, 0x30, 0x10)
CALL_B(TypeBReadNewAppMsg, 0x30, 0x03)
CALL_A(TypeAGetMcuVersion, 0x30)
/* out[0] gets the card's SAK, which follows the card kind (41 type A, 42 B, FF low frequency)
 * in the reply. */
JNIEXPORT jint JNICALL FN(TypeASearch)(JNIEnv *env, jclass c, jbyteArray out)
{
	int r = call_a_ff(env, 0x01, NULL);

	if (r == 0x90)
		copy_out(env, out, 255, rep + 6, rep[2] - 4);
	return r;
}

CALL_A(TypeAReadCID, 0x02)
CALL_A(TypeACpuActive, 0x40)

JNIEXPORT jint JNICALL FN(TypeACpuDeactive)(JNIEnv *env, jclass c)
{
	return call_a_ff(env, 0x41, NULL);
}

/* Unlike the others: the response length copied to res (at most resLen), -4 when the reader
 * refuses, or the negative errors above. */
JNIEXPORT jint JNICALL FN(TypeACpuAPDU)(JNIEnv *env, jclass c, jbyteArray cmd, jint cmdLen,
		jbyteArray res, jint resLen)
{
	unsigned char d[252];
	int r;

	if (cmdLen < 0 || cmdLen > 252 || take(env, cmd, cmdLen, d))
		return -1;
	r = call_a(env, 0x42, d, cmdLen, res, resLen);
	return r == 0x90 ? got : r == 0x71 ? -4 : r;
}

JNIEXPORT jint JNICALL FN(USBTransmit)(JNIEnv *env, jclass c, jbyteArray data, jint sendLen,
		jbyteArray res, jint resLen)
{
	return transmit(env, reader_fd >= 0 ? reader_fd : sam_fd, data, sendLen, res, resLen);
}

JNIEXPORT jint JNICALL FN(SamTransmit)(JNIEnv *env, jclass c, jbyteArray data, jint sendLen,
		jbyteArray res, jint resLen)
{
	return transmit(env, sam_fd >= 0 ? sam_fd : reader_fd, data, sendLen, res, resLen);
}

/* Mifare calls: block is the absolute block number, keyA the key type sent as is (0x60 key A,
 * 0x61 key B); encyMode has no field in the reader's frames and is not sent. */
JNIEXPORT jint JNICALL FN(TypeAAuth)(JNIEnv *env, jclass c, jbyte block, jbyte keyA, jbyte encyMode,
		jbyteArray key)
{
	unsigned char d[9];

	mifare_addr(d, block);
	d[2] = keyA;
	if (take(env, key, 6, d + 3))
		return -1;
	return call_a(env, 0x50, d, 9, NULL, 0);
}

JNIEXPORT jint JNICALL FN(TypeAReadBlock)(JNIEnv *env, jclass c, jbyte block, jbyte encyMode,
		jbyteArray data)
{
	unsigned char d[2];

	return call_a(env, 0x51, d, mifare_addr(d, block), data, 16);
}

JNIEXPORT jint JNICALL FN(TypeAWriteBlock)(JNIEnv *env, jclass c, jbyte block, jbyte encyMode,
		jbyteArray data)
{
	unsigned char d[18];

	if (take(env, data, 16, d + mifare_addr(d, block)))
		return -1;
	return call_a(env, 0x52, d, 18, NULL, 0);
}

/* Authenticates, then reads or writes the block. */
JNIEXPORT jint JNICALL FN(TypeAReadBlockEncy)(JNIEnv *env, jclass c, jbyte block, jbyte keyA,
		jbyte encyMode, jbyteArray key, jbyteArray data)
{
	int r = FN(TypeAAuth)(env, c, block, keyA, encyMode, key);

	return r != 0x90 ? r : FN(TypeAReadBlock)(env, c, block, encyMode, data);
}

JNIEXPORT jint JNICALL FN(TypeAWriteBlockEncy)(JNIEnv *env, jclass c, jbyte block, jbyte keyA,
		jbyte encyMode, jbyteArray key, jbyteArray data)
{
	int r = FN(TypeAAuth)(env, c, block, keyA, encyMode, key);

	return r != 0x90 ? r : FN(TypeAWriteBlock)(env, c, block, encyMode, data);
}

/* data: the 4-byte little-endian value. */
JNIEXPORT jint JNICALL FN(TypeAReadValue)(JNIEnv *env, jclass c, jbyte block, jbyte encyMode,
		jbyteArray data)
{
	unsigned char d[2];

	return call_a(env, 0x53, d, mifare_addr(d, block), data, 4);
}

JNIEXPORT jint JNICALL FN(TypeAWriteValue)(JNIEnv *env, jclass c, jbyte block, jbyte encyMode,
		jbyteArray data)
{
	unsigned char d[6];

	if (take(env, data, 4, d + mifare_addr(d, block)))
		return -1;
	return call_a(env, 0x54, d, 6, NULL, 0);
}

/* valueMode sent as is: 0xC1 increment, 0xC0 decrement by the 4-byte amount in data. */
JNIEXPORT jint JNICALL FN(TypeAChangeValue)(JNIEnv *env, jclass c, jbyte block, jbyte encyMode,
		jbyte valueMode, jbyteArray data)
{
	unsigned char d[7];

	mifare_addr(d, block);
	d[2] = valueMode;
	if (take(env, data, 4, d + 3))
		return -1;
	return call_a(env, 0x55, d, 7, NULL, 0);
}

/* valueMode sent as is: 0xB0 transfer the value register to the block, 0xC2 restore. */
JNIEXPORT jint JNICALL FN(TypeATransferResume)(JNIEnv *env, jclass c, jbyte block, jbyte encyMode,
		jbyte valueMode)
{
	unsigned char d[3];

	mifare_addr(d, block);
	d[2] = valueMode;
	return call_a(env, 0x57, d, 3, NULL, 0);
}

/* data: key A (6), access bits (4), key B (6). */
JNIEXPORT jint JNICALL FN(TypeAWriteControl)(JNIEnv *env, jclass c, jbyte block, jbyte encyMode,
		jbyteArray data)
{
	unsigned char d[18];

	if (take(env, data, 16, d + mifare_addr(d, block)))
		return -1;
	return call_a(env, 0x59, d, 18, NULL, 0);
}

JNIEXPORT jint JNICALL FN(TypeAOffFieldStrength)(JNIEnv *env, jclass c)
{
	return call_a_ff(env, 0x38, NULL);
}

JNIEXPORT jint JNICALL FN(TypeASetMcuSleep)(JNIEnv *env, jclass c)
{
	return call_a_ff(env, 0x39, NULL);
}
