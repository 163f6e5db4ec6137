/*
 * Stand-in for the UART line-status register on a pseudo-terminal (socat's pty), preloaded with
 * LD_PRELOAD into the JVM that runs the adapter. A pty has no such register, so RXTX's event loop
 * would stop at its first TIOCSERGETLSR. Every ioctl goes to the real one; only where TIOCSERGETLSR
 * fails with ENOTTY is it answered from TIOCOUTQ: TIOCSER_TEMT when nothing waits to be sent.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list ap;
	va_start(ap, request);
	void *arg = va_arg(ap, void *);
	va_end(ap);

	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	int result = real_ioctl(fd, request, arg);
	if (result == -1 && errno == ENOTTY && request == TIOCSERGETLSR) {
		int queued;
		if (real_ioctl(fd, TIOCOUTQ, &queued) == -1)
			return -1;
		*(unsigned int *) arg = (queued == 0) ? TIOCSER_TEMT : 0;
		return 0;
	}
	return result;
}
