/*
 * Checks that RemotePrinter.ConvertImage turns a bitmap into banded image commands that depend on
 * the printer type. PT_DOT24 and PT_THERMAL give the same 24-row bands, while PT_DOT9 gives 8-row
 * bands. The overload that takes a path decodes a PNG into the same bytes, and for a missing file
 * it returns null and records a code that TErrCode.JmGetLastErrorCode reads back.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertImageTest {

	/** A 4 by 30 white image with a dot at (0,0) and one at (1,9). */
	static Bitmap twoDots() {
		Bitmap bmp = Bitmap.createBitmap(4, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		bmp.setPixel(0, 0, Color.BLACK);
		bmp.setPixel(1, 9, Color.BLACK);
		return bmp;
	}

	/**
	 * Worked bytes for twoDots: the column count is 2 although the image is 4 wide, since only
	 * columns 0 and 1 hold dots. Each column has three bytes, topmost dot in bit 7, so (0,0) gives
	 * 0x80,0,0 and (1,9) falls in the second byte at bit 6, giving 0,0x40,0. Rows 24 to 29 form a
	 * second band with no dots, which is only its feed.
	 */
	static final byte[] DOT24 = bytes(0x1B, 0x2A, 0x27, 2, 0, 0x80, 0, 0, 0, 0x40, 0, 0x0D, 0x1B, 0x4A, 0x18,
			0x1B, 0x4A, 0x18);

	@Test
	public void bitmapBecomesBandsOfTheType() {
		assertArrayEquals(DOT24, RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, twoDots()));
		assertArrayEquals(DOT24, RemotePrinter.ConvertImage(VAR.PrinterType.PT_THERMAL, twoDots()));
		// 30 rows make four 8-row bands. Rows 0..7 hold only the (0,0) dot, so one column with
		// 0x80. Rows 8..15 hold (1,9), the second row of that band, so two columns with 0x00 and
		// 0x40. The last two bands are blank and are feeds only.
		assertArrayEquals(bytes(0x1B, 0x2A, 0x01, 1, 0, 0x80, 0x0D, 0x1B, 0x4A, 0x08,
				0x1B, 0x2A, 0x01, 2, 0, 0x00, 0x40, 0x0D, 0x1B, 0x4A, 0x08,
				0x1B, 0x4A, 0x08, 0x1B, 0x4A, 0x08),
				RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT9, twoDots()));
	}

	@Test
	public void fileIsDecodedOrReportedMissing() throws Exception {
		File png = File.createTempFile("dots", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			twoDots().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertArrayEquals(DOT24, RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, png.getPath()));

		assertNull(RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT9, png.getPath() + ".missing"));
		// The last error code is read through a static call, so it is kept apart from any
		// RemotePrinter instance.
		assertEquals(TErrCode.ER_PIC_NOT_EXISTS, TErrCode.JmGetLastErrorCode());
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}
}
