/*
 * Stand-in for a USB printer's device node (there is no /dev/usb/lp* here), for the tests only:
 * socat makes a pseudo-terminal at the given path, bridged to the printer stand-in's TCP port or
 * joined to a second pseudo-terminal.
 */
package com.dorvinix.printerlib.stubs;

import java.io.File;
import java.io.IOException;

public class DeviceNode {

	/** A node at link whose bytes go to and come from the TCP printer on 127.0.0.1:port. */
	public static Process bridge(String link, int port) throws IOException, InterruptedException {
		return socat(new String[] { link }, pty(link), "tcp:127.0.0.1:" + port);
	}

	/** Two nodes joined to each other: what is written to one is read from the other. */
	public static Process pair(String linkA, String linkB) throws IOException, InterruptedException {
		return socat(new String[] { linkA, linkB }, pty(linkA), pty(linkB));
	}

	private static String pty(String link) {
		return "pty,link=" + link + ",raw,echo=0";
	}

	private static Process socat(String[] links, String first, String second)
			throws IOException, InterruptedException {
		Process socat = new ProcessBuilder("socat", first, second).inheritIO().start();
		for (String link : links)
			for (int i = 0; i < 50 && !new File(link).exists(); i++)
				Thread.sleep(100);
		return socat;
	}
}
