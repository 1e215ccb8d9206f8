/*
 * Tests the native serial calls of SerialPort on two pseudo-terminals joined by socat through
 * DeviceNode.pair, so bytes written to one end are read from the other. OpenSerial is static and
 * returns a descriptor that the instance methods then take. Most setters and CloseSerial return 0
 * on success and a negative value on refusal, while the read and write calls return byte counts.
 * Each test destroys the socat process in finally so the pair does not outlive it.
 */
package com.dorvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.stubs.DeviceNode;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric-hosted like the transports, so the library loads in one class loader only. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

	@Test
	public void bytesCrossAPtyPair() throws Exception {
		String dir = Files.createTempDirectory("pty").toString();
		String a = dir + "/a", b = dir + "/b";
		Process socat = DeviceNode.pair(a, b);
		try {
			SerialPort jni = new SerialPort();
			// A negative descriptor means the open failed, as the missing-path case at the end
			// shows.
			int fa = SerialPort.OpenSerial(a);
			int fb = SerialPort.OpenSerial(b);
			assertTrue(fa >= 0 && fb >= 0);
			// The arguments read as 8 data bits, 1 stop bit, no parity and 9600 baud;
			// valuesItCannotSetAreRefused shows which of each are accepted.
			assertEquals(0, jni.SetSerialOpt(fa, 8, 1, 'N', 9600));
			assertEquals(0, jni.SetSerialBaudrate(fa, 115200));

			byte[] data = "serial bytes".getBytes();
			assertEquals(data.length, jni.WriteSerial(fa, data, data.length));
			byte[] got = new byte[64];
			// The pty is raw with echo off, so fb returns exactly the bytes written to fa and n is
			// their count.
			int n = jni.ReadSerial(fb, got, got.length);
			assertArrayEquals(data, Arrays.copyOf(got, n));

			// The timeout call takes no descriptor, yet the next read on fb obeys it.
			assertEquals(0, jni.SetSerialReadTimeOut(200));
			assertEquals(200, jni.GetSerialReadTimeOut());
			long start = System.nanoTime();
			// Nothing is pending on fb, so the read returns 0 once the 200 ms timeout runs out.
			assertEquals(0, jni.ReadSerial(fb, got, got.length));
			// Asks for at least 150 ms, a margin below the 200 ms timeout.
			assertTrue(System.nanoTime() - start >= 150_000_000L);

			// An existing path gives 0 and a missing one gives a negative value.
			assertEquals(0, jni.CheckUsbDevExists(a));
			assertTrue(jni.CheckUsbDevExists(dir + "/missing") < 0);
			assertEquals(0, jni.CloseSerial(fa));
			assertEquals(0, jni.CloseSerial(fb));
			// A descriptor that is already closed is refused the second time.
			assertTrue(jni.CloseSerial(fa) < 0);
			assertTrue(SerialPort.OpenSerial(dir + "/missing") < 0);
		} finally {
			socat.destroy();
		}
	}

	@Test
	public void valuesItCannotSetAreRefused() throws Exception {
		String dir = Files.createTempDirectory("pty").toString();
		Process socat = DeviceNode.pair(dir + "/a", dir + "/b");
		try {
			SerialPort jni = new SerialPort();
			int fd = SerialPort.OpenSerial(dir + "/a");
			// 7 data bits, 2 stop bits and even parity at 4800 are accepted, as are odd parity and
			// 230400.
			assertEquals(0, jni.SetSerialOpt(fd, 7, 2, 'E', 4800));
			assertEquals(0, jni.SetSerialOpt(fd, 8, 1, 'O', 230400));
			// 6 data bits, 3 stop bits, parity 'X' and a 12345 baud rate are each refused, one
			// change at a time from an accepted setting.
			assertTrue(jni.SetSerialOpt(fd, 6, 1, 'N', 9600) < 0);
			assertTrue(jni.SetSerialOpt(fd, 8, 3, 'N', 9600) < 0);
			assertTrue(jni.SetSerialOpt(fd, 8, 1, 'X', 9600) < 0);
			assertTrue(jni.SetSerialOpt(fd, 8, 1, 'N', 12345) < 0);
			assertTrue(jni.SetSerialBaudrate(fd, 12345) < 0);
			assertTrue(jni.SetSerialReadTimeOut(-1) < 0);
			jni.CloseSerial(fd);
			// Once fd is closed, calls that take it return a negative value.
			assertTrue(jni.SetSerialBaudrate(fd, 9600) < 0);
			assertTrue(jni.GetUsbState(fd) < 0);
		} finally {
			socat.destroy();
		}
	}
}
