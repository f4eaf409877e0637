/* Shared by the native stand-ins in this folder (serialport-jni, usbhid, ccid-reader-jni):
 * open a device node or connect to a Unix domain socket path, and poll-based read and write. */
#ifndef FDIO_H
#define FDIO_H

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

/* A Unix domain socket path is connected to (AF_UNIX, SOCK_STREAM); any other path is opened. */
static int fdio_open(const char *path)
{
	struct stat st;
	struct sockaddr_un sa = { .sun_family = AF_UNIX };
	int fd;

	if (stat(path, &st) != 0 || !S_ISSOCK(st.st_mode))
		return open(path, O_RDWR | O_NOCTTY | O_CLOEXEC);
	if (strlen(path) >= sizeof(sa.sun_path))
		return -1;
	strcpy(sa.sun_path, path);
	fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd >= 0 && connect(fd, (struct sockaddr *)&sa, sizeof(sa)) != 0) {
		close(fd);
		fd = -1;
	}
	return fd;
}

/* 1 when fd is ready within ms (negative: no limit), 0 on timeout, -1 on error. */
static int fdio_wait(int fd, short events, int ms)
{
	struct pollfd p = { fd, events, 0 };
	int r;

	do
		r = poll(&p, 1, ms);
	while (r < 0 && errno == EINTR);
	return r;
}

/* Bytes read (> 0), 0 when nothing came within ms, -1 on error or end of stream. */
static int fdio_read(int fd, void *buf, int len, int ms)
{
	int r = fdio_wait(fd, POLLIN, ms);

	if (r <= 0)
		return r;
	r = read(fd, buf, len);
	return r > 0 ? r : -1;
}

/* Writes all len bytes, waiting at most ms for room each time; len, or -1 on error or timeout. */
static int fdio_write(int fd, const void *buf, int len, int ms)
{
	const char *p = buf;
	int done = 0;
	ssize_t n;

	while (done < len) {
		if (fdio_wait(fd, POLLOUT, ms) <= 0)
			return -1;
		n = send(fd, p + done, len - done, MSG_NOSIGNAL);
		if (n < 0 && errno == ENOTSOCK)
			n = write(fd, p + done, len - done);
		if (n < 0 && errno != EINTR && errno != EAGAIN)
			return -1;
		if (n > 0)
			done += n;
	}
	return done;
}

#endif
