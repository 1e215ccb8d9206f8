/*
 * Tests BmpToByteUtil as a 900 by 720 page that starts white. The test draws text, a line and a
 * picture on it, then saves the page as PNG to a file and to a stream. The saved print data must
 * equal ConvertImage applied to the saved PNG, for both the 24-dot and the 9-dot output. Two
 * byte-matrix encodings are checked: GetPrintData78M packs each 16-row group into two byte rows,
 * one for even rows and one for odd rows, and GetPrintData78MII keeps only the even rows. A group
 * at the bottom with fewer than 16 rows still gets its byte rows, and a blank page produces only
 * feeds.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmpToByteUtilTest {

	@Test
	public void composedPageSavesAsPngAndPrintData() throws Exception {
		File dir = Files.createTempDirectory("page").toFile();
		Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLACK);
		File pic = new File(dir, "square.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		BmpToByteUtil page = new BmpToByteUtil();
		page.DrawText("Hello", 10, 30);
		page.DrawTextI(Typeface.DEFAULT, "中文", 10, 60);
		page.DrawLine(0, 100, 899, 100);
		// The 20 by 20 black square drawn at (50,200) covers x 50..69 and y 200..219, so pixel
		// (60,210) is black.
		page.DrawPic(pic.getPath(), 50, 200);

		File png = new File(dir, "page.png");
		page.SaveToFile(png.getPath());
		Bitmap saved = BitmapFactory.decodeFile(png.getPath());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		page.SaveToStream(stream);
		Bitmap streamed = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
		for (Bitmap bmp : new Bitmap[] { saved, streamed }) {
			assertEquals(900, bmp.getWidth());
			assertEquals(720, bmp.getHeight());
			assertEquals(Color.BLACK, bmp.getPixel(60, 210));
			// darkIn treats its bottom and right bounds as exclusive, so this checks only rows 99
			// and 100 at x 450 for the line at y 100.
			assertTrue(darkIn(bmp, 450, 99, 451, 101));
			assertTrue(!darkIn(bmp, 450, 101, 451, 199));
			assertEquals(Color.WHITE, bmp.getPixel(800, 600));
			assertTrue(darkIn(bmp, 10, 10, 80, 32));
			assertTrue(darkIn(bmp, 10, 40, 60, 62));
		}

		File data24 = new File(dir, "page.24");
		page.SavePrintDataToFile(data24.getPath());
		byte[] written = Files.readAllBytes(data24.toPath());
		// getDataLength matches the file from the latest save: here the 24-dot data, and after
		// SavePrintDataToFile9 the 9-dot data.
		assertEquals(written.length, page.getDataLength());
		assertArrayEquals(RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, saved), written);

		File data9 = new File(dir, "page.9");
		page.SavePrintDataToFile9(data9.getPath());
		written = Files.readAllBytes(data9.toPath());
		assertEquals(written.length, page.getDataLength());
		assertArrayEquals(RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT9, saved), written);

		// The line darkens rows 99 and 100 of the 16-row group 96..111: even rows fill byte row
		// 12, odd rows byte row 13, topmost dot in bit 7.
		byte[][] dots = page.GetPrintData78M();
		// 720 rows give 90 byte rows, two for each of the 45 groups of 16.
		assertEquals(90, dots.length);
		assertEquals(420, dots[0].length);
		// Row 100 is the third even row of its group, so it sets bit 5 (0x20) in byte row 12. Row
		// 99 is the second odd row, so it sets bit 6 (0x40) in byte row 13.
		assertEquals(0x20, dots[12][150]);
		assertEquals(0x40, dots[13][150]);
		assertEquals(0, dots[12][300]);
		// Even rows only, one byte row for each 16 rows.
		byte[][] dotsII = page.GetPrintData78MII();
		// 45 byte rows, one for each 16-row group: row 100 sets 0x20 in byte row 6, and odd row 99
		// is not stored.
		assertEquals(45, dotsII.length);
		assertEquals(420, dotsII[0].length);
		assertEquals(0x20, dotsII[6][300]);
		assertEquals(0, dotsII[7][300]);
	}

	@Test
	public void rowsBelowTheLastWholeGroupAreKept() {
		Bitmap bmp = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		bmp.setPixel(5, 17, Color.BLACK);
		bmp.setPixel(6, 18, Color.BLACK);
		BmpToByteUtil page = new BmpToByteUtil(bmp);
		// Rows 16 to 19: even rows fill byte row 2, odd rows byte row 3.
		byte[][] dots = page.GetPrintData78M();
		// 20 rows make one full group (byte rows 0 and 1) and a partial group, rows 16 to 19 (byte
		// rows 2 and 3).
		assertEquals(4, dots.length);
		// Row 17 is the first odd row of the partial group, so it sets bit 7. Row 18 is the second
		// even row, so it sets bit 6.
		assertEquals((byte) 0x80, dots[3][5]);
		assertEquals(0x40, dots[2][6]);
		byte[][] dotsII = page.GetPrintData78MII();
		assertEquals(2, dotsII.length);
		assertEquals(0x40, dotsII[1][6]);
	}

	@Test
	public void blankPageIsBlankBands() throws Exception {
		File data = File.createTempFile("blank", ".24");
		BmpToByteUtil page = new BmpToByteUtil();
		page.SavePrintDataToFile(data.getPath());
		byte[] written = Files.readAllBytes(data.toPath());
		// 720 rows make 30 bands of 24 rows, each blank band written as only its 3-byte feed: 30 ×
		// 3 = 90 bytes.
		assertEquals(30 * 3, written.length);
		assertArrayEquals(new byte[] { 0x1B, 0x4A, 0x18 }, java.util.Arrays.copyOf(written, 3));
	}

	/**
	 * A pixel counts as dark when its masked RGB value, compared as one number, is at most
	 * 0xE0E0E0, so pure white 0xFFFFFF never counts.
	 */
	static boolean darkIn(Bitmap bmp, int left, int top, int right, int bottom) {
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if ((bmp.getPixel(x, y) & 0xFFFFFF) <= 0xE0E0E0)
					return true;
		return false;
	}
}
