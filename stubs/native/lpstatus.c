/*
 * Stand-in for a USB printer's status line (a device that can't be had here), for the tests only.
 * Loaded with LD_PRELOAD into the test JVM: ioctl(fd, LPGETSTATUS, &status) on a tty, such as the
 * pseudo-terminal that stands in for /dev/usb/lp0, answers 0x18 (selected, no error); every other
 * call goes to the real ioctl.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <unistd.h>
#include <linux/lp.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list ap;
	void *arg;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);
	if (request == LPGETSTATUS && isatty(fd)) {
		*(int *) arg = LP_PSELECD | LP_PERRORP;
		return 0;
	}
	if (real_ioctl == NULL)
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	return real_ioctl(fd, request, arg);
}
