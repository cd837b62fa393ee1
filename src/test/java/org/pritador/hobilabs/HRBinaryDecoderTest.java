/*
 * Writes test bytes built by HRTestInput to a temporary file, runs HRBinaryDecoder.decode on it
 * and checks the packets and the header getters. Each call to the decode helper makes a new
 * decoder, so no state carries over between inputs.
 */
package org.pritador.hobilabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pritador.oasis.HRTestInput;

public class HRBinaryDecoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HRBinaryDecoder decode(String hex) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), HRTestInput.bytes(hex));
		HRBinaryDecoder d = new HRBinaryDecoder(f, false);
		d.decode();
		return d;
	}

	@Test
	public void decodesTheFieldsInEngineeringUnits() throws Exception {
		// A time of 3000000000 is above Integer.MAX_VALUE, so readInt returns -1294967296 and only
		// the 0xFFFFFFFFL mask restores it. A depth of 65000 hundredths becomes 650.0 dbar.
		String big = HRTestInput.record(2, "00005678", 'L', 3000000000L, 65000, 60000);
		HRBinaryDecoder d = decode(HRTestInput.A[1] + big);
		HRPacket[] p = d.getData();
		assertEquals(2, p.length);
		assertEquals(HRTestInput.T0, p[0].RawTime);
		assertEquals(-1.5, p[0].Temp, 1e-6);
		assertEquals(12.34, p[0].Voltage, 1e-5);
		assertEquals(10.0, p[0].Depth, 1e-6);
		assertEquals(0.25, p[0].IntTime, 1e-6);
		assertEquals(3, p[0].PixCount);
		assertArrayEquals(new int[] { 1000, 1001, 1002 }, p[0].Pixel);
		// unsigned fields with the top bit set
		assertEquals(3000000000L, p[1].RawTime);
		assertEquals(650.0, p[1].Depth, 1e-4);
		assertArrayEquals(new int[] { 60000, 60001, 60002 }, p[1].Pixel);
		// type, channel and sensor come from the first record
		assertArrayEquals(new String[] { "00001234", "00005678" }, d.getSerialNumbers());
		assertEquals("HR4", d.getInstrumentType());
		assertEquals(1, d.getChannelNumber());
		assertEquals("Ed", d.getDataType());
		assertEquals("Downwelling irradiance", d.getDataDescription());
		assertEquals("uW cm-2 nm-1", d.getUnits());
		// Decoded alone, this record's 'L' is the first sensor, and any sensor other than 'E'
		// selects the radiance strings.
		d = decode(big);
		assertEquals("Lu", d.getDataType());
		assertEquals("Upwelling radiance", d.getDataDescription());
		assertEquals("uW cm-2 nm-1 sr-1", d.getUnits());
	}

	@Test
	public void dropsARecordCutShortByTheEndOfTheFile() throws Exception {
		// Removing the last 10 characters leaves the second record incomplete, so a read inside it
		// throws EOFException, which ends the loop before that packet is added.
		String cut = HRTestInput.A[2].substring(0, HRTestInput.A[2].length() - 10);
		HRPacket[] p = decode(HRTestInput.A[1] + cut).getData();
		assertEquals(1, p.length);
		assertEquals(HRTestInput.T0, p[0].RawTime);
	}
}
