/*
 * Native side of com.dorvinix.SerialPort: serial and USB printer device access on Linux.
 * Built by the Maven build into libSerialPort.so.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/lp.h>

/* The read timeout of ReadSerial, in milliseconds. */
static jlong read_timeout_ms = 1000;

static speed_t to_speed(jint speed)
{
	switch (speed) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	default: return B0;
	}
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_OpenSerial(JNIEnv *env, jclass cls, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int fd;

	if (path == NULL)
		return -1;
	fd = open(path, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return fd;
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_CloseSerial(JNIEnv *env, jobject obj, jint fd)
{
	return close(fd);
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_SetSerialOpt(JNIEnv *env, jobject obj, jint fd,
		jint nbits, jint nstop, jchar nevent, jint speed)
{
	struct termios opt;
	speed_t baud = to_speed(speed);

	if (tcgetattr(fd, &opt) < 0)
		return -1;
	cfmakeraw(&opt);
	opt.c_cflag |= CLOCAL | CREAD;
	opt.c_cflag &= ~CSIZE;
	switch (nbits) {
	case 7: opt.c_cflag |= CS7; break;
	case 8: opt.c_cflag |= CS8; break;
	default: return -2;
	}
	switch (nevent) {
	case 'N': opt.c_cflag &= ~PARENB; break;
	case 'O': opt.c_cflag |= PARENB | PARODD; opt.c_iflag |= INPCK; break;
	case 'E': opt.c_cflag |= PARENB; opt.c_cflag &= ~PARODD; opt.c_iflag |= INPCK; break;
	default: return -3;
	}
	switch (nstop) {
	case 1: opt.c_cflag &= ~CSTOPB; break;
	case 2: opt.c_cflag |= CSTOPB; break;
	default: return -4;
	}
	if (baud == B0)
		return -5;
	cfsetispeed(&opt, baud);
	cfsetospeed(&opt, baud);
	opt.c_cc[VMIN] = 0;
	opt.c_cc[VTIME] = 0;
	tcflush(fd, TCIFLUSH);
	if (tcsetattr(fd, TCSANOW, &opt) < 0)
		return -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_SetSerialBaudrate(JNIEnv *env, jobject obj, jint fd, jint speed)
{
	struct termios opt;
	speed_t baud = to_speed(speed);

	if (baud == B0)
		return -5;
	if (tcgetattr(fd, &opt) < 0)
		return -1;
	cfsetispeed(&opt, baud);
	cfsetospeed(&opt, baud);
	if (tcsetattr(fd, TCSANOW, &opt) < 0)
		return -1;
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_dorvinix_SerialPort_GetSerialReadTimeOut(JNIEnv *env, jobject obj)
{
	return read_timeout_ms;
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_SetSerialReadTimeOut(JNIEnv *env, jobject obj, jlong msec)
{
	if (msec < 0)
		return -1;
	read_timeout_ms = msec;
	return 0;
}

/* Waits up to the read timeout for data, then reads what is there, up to size bytes. */
JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_ReadSerial(JNIEnv *env, jobject obj, jint fd,
		jbyteArray data, jint size)
{
	struct pollfd pfd = { .fd = fd, .events = POLLIN };
	jsize room = (*env)->GetArrayLength(env, data);
	jbyte *buf;
	int ret;

	if (size > room)
		size = room;
	if (size <= 0)
		return 0;
	ret = poll(&pfd, 1, read_timeout_ms > 0x7FFFFFFF ? 0x7FFFFFFF : (int) read_timeout_ms);
	if (ret <= 0)
		return ret;
	buf = malloc(size);
	if (buf == NULL)
		return -1;
	ret = read(fd, buf, size);
	if (ret > 0)
		(*env)->SetByteArrayRegion(env, data, 0, ret, buf);
	free(buf);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_WriteSerial(JNIEnv *env, jobject obj, jint fd,
		jbyteArray data, jint size)
{
	jsize room = (*env)->GetArrayLength(env, data);
	jbyte *buf;
	int done = 0;

	if (size > room)
		size = room;
	if (size <= 0)
		return 0;
	buf = malloc(size);
	if (buf == NULL)
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, size, buf);
	while (done < size) {
		int n = write(fd, buf + done, size - done);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0) {
			done = -1;
			break;
		}
		done += n;
	}
	free(buf);
	return done;
}

/* The printer's port status byte (LP_PSELECD, LP_PERRORP, ...), or -1 when it can't be read. */
JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_GetUsbState(JNIEnv *env, jobject obj, jint fd)
{
	int status = 0;

	if (ioctl(fd, LPGETSTATUS, &status) < 0)
		return -1;
	return status;
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_CheckUsbDevExists(JNIEnv *env, jobject obj, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int ret;

	if (path == NULL)
		return -1;
	ret = access(path, F_OK);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return ret;
}
