/*
 * Stand-in for the foils_hid native library (HID remote over reliable UDP, not served by any
 * registry): the three natives of FreeboxZappingDevice over plain UDP.
 * Datagrams: 'H' hello (client -> box), 'W' welcome (box -> client), 'R' page usage-lo usage-hi
 * (one key report, HID usages are little-endian), 'B' bye (client -> box).
 * Status reported to the listener: 1 connecting, 2 connected, 3 resolve failed, 4 dropped,
 * 0 idle (closed by nativeClose).
 * Built by the Maven build with gcc into target/native/libfoils_hid.so.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static volatile int sock = -1;
static volatile int closing;

static void status(JNIEnv *env, jobject listener, int value)
{
	jclass cls = (*env)->GetObjectClass(env, listener);
	jmethodID mid = (*env)->GetMethodID(env, cls, "onStatusChanged", "(I)V");
	if (mid)
		(*env)->CallVoidMethod(env, listener, mid, value);
}

/* Waits up to ms for a datagram; returns its first byte, 0 on timeout, -1 on error. */
static int wait_datagram(int fd, int ms)
{
	struct pollfd p = { fd, POLLIN, 0 };
	unsigned char buf[64];
	int r = poll(&p, 1, ms);
	if (r <= 0)
		return r;
	if (recv(fd, buf, sizeof buf, 0) <= 0)
		return -1;
	return buf[0];
}

JNIEXPORT void JNICALL
Java_com_velnemex_telestar_util_zapping_free_FreeboxZappingDevice_nativeMainLoop(
	JNIEnv *env, jobject self, jstring host, jint port, jobject listener)
{
	struct addrinfo hints, *res;
	char service[16];
	const char *name = (*env)->GetStringUTFChars(env, host, NULL);
	int fd, r, tries;

	closing = 0;
	status(env, listener, 1);
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_DGRAM;
	snprintf(service, sizeof service, "%d", (int) port);
	r = getaddrinfo(name, service, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, host, name);
	if (r != 0) {
		status(env, listener, 3);
		return;
	}
	fd = socket(res->ai_family, SOCK_DGRAM, 0);
	if (fd < 0 || connect(fd, res->ai_addr, res->ai_addrlen) < 0) {
		freeaddrinfo(res);
		if (fd >= 0)
			close(fd);
		status(env, listener, 4);
		return;
	}
	freeaddrinfo(res);

	/* Hello until welcomed, three tries a second apart. */
	for (tries = 0, r = 0; tries < 3 && r != 'W' && !closing; tries++) {
		send(fd, "H", 1, 0);
		r = wait_datagram(fd, 1000);
	}
	if (r != 'W' || closing) {
		close(fd);
		status(env, listener, closing ? 0 : 4);
		return;
	}
	sock = fd;
	status(env, listener, 2);

	/* Connected until nativeClose or an error from the box's side (e.g. port unreachable). */
	while (!closing && wait_datagram(fd, 200) >= 0)
		;
	sock = -1;
	close(fd);
	status(env, listener, closing ? 0 : 4);
}

JNIEXPORT jboolean JNICALL
Java_com_velnemex_telestar_util_zapping_free_FreeboxZappingDevice_nativeSendRemoteCode(
	JNIEnv *env, jobject self, jint usage, jint page)
{
	unsigned char report[4] = { 'R', (unsigned char) page, usage & 0xff, (usage >> 8) & 0xff };
	int fd = sock;
	return fd >= 0 && send(fd, report, sizeof report, 0) == sizeof report;
}

JNIEXPORT void JNICALL
Java_com_velnemex_telestar_util_zapping_free_FreeboxZappingDevice_nativeClose(JNIEnv *env, jobject self)
{
	int fd = sock;
	if (fd >= 0)
		send(fd, "B", 1, 0);
	closing = 1;
}
