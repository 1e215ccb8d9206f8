/*
 * Tests the SplitStringUtil helpers: splitting a string, reading streams whole or in part, the
 * text-setup bytes each attribute produces, and the fixed test page. outputText always writes a
 * 9-byte setup of three 3-byte commands before the text. The bytes that carry the font, alignment
 * and size come from the attribute flags, and setup builds the expected prefix from those three
 * bytes.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SplitStringUtilTest {

	@Test
	public void splitKeepsEmptyPieces() {
		assertArrayEquals(new String[] { "127.0.0.1", "9100" }, SplitStringUtil.split("127.0.0.1:9100", ":"));
		// Empty pieces are kept, including a trailing one after the last separator.
		assertArrayEquals(new String[] { "a", "", "b", "" }, SplitStringUtil.split("a::b:", ":"));
		// A separator that never occurs gives the whole string as one piece.
		assertArrayEquals(new String[] { "ab" }, SplitStringUtil.split("ab", "::"));
	}

	@Test
	public void streamsAreReadWholeOrInPart() throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		assertArrayEquals(data, SplitStringUtil.readStream(new ByteArrayInputStream(data)));
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 2500),
				SplitStringUtil.readStreamII(new ByteArrayInputStream(data), 1000, 1500));
		// Starting at 2990 and asking for 100 bytes returns only the 10 bytes that remain.
		assertArrayEquals(Arrays.copyOfRange(data, 2990, 3000),
				SplitStringUtil.readStreamII(new ByteArrayInputStream(data), 2990, 100));
	}

	@Test
	public void eachAttributeSetsItsSetupByte() {
		assertArrayEquals(setup(0x01, 0, 0x00), text(SplitStringUtil.CHAR_ATTR_FONTB));
		// Bold and underline together with font B give 0x89 in the font byte, FONTB alone giving
		// 0x01.
		assertArrayEquals(setup(0x89, 0, 0x00), text(SplitStringUtil.CHAR_ATTR_BOLD
				| SplitStringUtil.CHAR_ATTR_UNDERLINE | SplitStringUtil.CHAR_ATTR_FONTB));
		assertArrayEquals(setup(0, 0x01, 0x00), text(SplitStringUtil.CHAR_ATTR_ALIGN_MIDDLE));
		assertArrayEquals(setup(0, 0x02, 0x00), text(SplitStringUtil.CHAR_ATTR_ALIGN_RIGHT));
		// When both alignments are set, middle (0x01) wins over right.
		assertArrayEquals(setup(0, 0x01, 0x00), text(SplitStringUtil.CHAR_ATTR_ALIGN_MIDDLE
				| SplitStringUtil.CHAR_ATTR_ALIGN_RIGHT));
		assertArrayEquals(setup(0, 0, 0x01), text(SplitStringUtil.CHAR_ATTR_DHEIGHT));
		// Double height sets 0x01 in the size byte and double width adds 0x10.
		assertArrayEquals(setup(0, 0, 0x11), text(SplitStringUtil.CHAR_ATTR_DHEIGHT
				| SplitStringUtil.CHAR_ATTR_DWIDTH));
	}

	@Test
	public void testPageHoldsTheSamples() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SplitStringUtil.GetPrintTestData(new DataOutputStream(bytes));
		String page = new String(bytes.toByteArray());
		assertTrue(page.startsWith(new String(setup(0, 0, 0)) + "Left justification\n"));
		assertTrue(page.contains(new String(setup(0, 0, 0x11)) + "2xHeight&2xWidth\n"));
		assertTrue(page.endsWith("STUVWXYZabcdefghijklmnopqrstuv\nTUVWXYZabcdefghijklmnopqrstuvw\n"));
		// 799 bytes in all: eight 9-byte setups (72), 107 more bytes, and 20 sliding 30-letter
		// lines of 31 bytes each with their newline (620).
		assertEquals(8 * 9 + 107 + 20 * 31, bytes.size());
	}

	static byte[] text(long attrs) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Even empty text produces the full setup, so the result is exactly the 9 setup bytes.
		SplitStringUtil.outputText(attrs, "", new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	static byte[] setup(int font, int align, int size) {
		return new byte[] { 0x1B, 0x21, (byte) font, 0x1B, 0x61, (byte) align, 0x1D, 0x21, (byte) size };
	}
}
