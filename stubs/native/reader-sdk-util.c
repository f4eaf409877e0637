/* Stand-in for the vendor's libreader-sdk-util.so (com.evtator.plsy.reader.sdk.usb.USBSerialReader):
 * TCP keep-alive on the platform-server socket. */
#include <jni.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

/* Turns on SO_KEEPALIVE with the first probe after seconds idle; 0, or -1 when the socket refuses. */
JNIEXPORT jint JNICALL Java_com_evtator_plsy_reader_sdk_usb_USBSerialReader_setKeepAliveTime(
		JNIEnv *env, jclass cls, jint sockfd, jint seconds)
{
	int on = 1, idle = seconds;

	if (setsockopt(sockfd, SOL_SOCKET, SO_KEEPALIVE, &on, sizeof(on)) != 0
			|| setsockopt(sockfd, IPPROTO_TCP, TCP_KEEPIDLE, &idle, sizeof(idle)) != 0)
		return -1;
	return 0;
}
