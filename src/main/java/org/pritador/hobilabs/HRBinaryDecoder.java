package org.pritador.hobilabs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Decodes a HydroRad binary file, as written by HRDataCleaner, into packets. A record is,
 * big-endian: "HR" and the model digit (3 bytes), the channel number (1), the serial number (8
 * ASCII characters), the sensor ('E' irradiance or 'L' radiance), the time in seconds since
 * 1970-01-01 GMT (4, unsigned), the temperature in hundredths of a degree C (2, signed), the
 * voltage in hundredths of a volt (2), the pressure in hundredths of a dbar (2), the integration
 * time in milliseconds (2), the pixel count (2), that many pixel counts (2 each) and 0x0D 0x0A.
 * A record cut short by the end of the file is dropped.
 */
public class HRBinaryDecoder {

	private File file;
	private boolean verbose;
	private HRPacket[] data = new HRPacket[0];
	private ArrayList<String> serialNumbers = new ArrayList<String>();
	private String instrumentType;
	private int channelNumber;
	private char sensor;

	/**
	 * @param file_ the binary file
	 * @param verbose_ true to print each packet as it is decoded
	 */
	public HRBinaryDecoder(File file_, boolean verbose_) {
		file = file_;
		verbose = verbose_;
	}

	/**
	 * Reads the records of the file into packets. The instrument type, channel and sensor are
	 * those of the first record.
	 */
	public void decode() throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		ArrayList<HRPacket> packets = new ArrayList<HRPacket>();
		byte[] head = new byte[12];
		try {
			while (true) {
				in.readFully(head);
				char s = (char) in.readUnsignedByte();
				HRPacket p = new HRPacket();
				p.RawTime = in.readInt() & 0xFFFFFFFFL;
				p.Temp = in.readShort() / 100f;
				p.Voltage = in.readUnsignedShort() / 100f;
				p.Depth = in.readUnsignedShort() / 100f;
				p.IntTime = in.readUnsignedShort() / 1000f;
				p.PixCount = in.readUnsignedShort();
				p.Pixel = new int[p.PixCount];
				for (int i = 0; i < p.PixCount; i++) {
					p.Pixel[i] = in.readUnsignedShort();
				}
				in.readUnsignedShort();		// 0x0D 0x0A
				String serial = new String(head, 4, 8, "US-ASCII");
				if (packets.isEmpty()) {
					instrumentType = new String(head, 0, 3, "US-ASCII");
					channelNumber = head[3] & 0xFF;
					sensor = s;
				}
				if (!serialNumbers.contains(serial)) {
					serialNumbers.add(serial);
				}
				packets.add(p);
				if (verbose) {
					System.out.println(serial + " ch" + (head[3] & 0xFF) + " " + s + " time " + p.RawTime
							+ " temp " + p.Temp + " voltage " + p.Voltage + " depth " + p.Depth
							+ " intTime " + p.IntTime + " pixels " + p.PixCount);
				}
			}
		}
		catch (EOFException e) {}
		in.close();
		data = packets.toArray(new HRPacket[packets.size()]);
	}

	/** @return the packets */
	public HRPacket[] getData() {
		return data;
	}

	/** @param data_ the packets to keep instead */
	public void setData(HRPacket[] data_) {
		data = data_;
	}

	/** @return the distinct serial numbers, in file order */
	public String[] getSerialNumbers() {
		return serialNumbers.toArray(new String[serialNumbers.size()]);
	}

	/** @return the instrument type, e.g. "HR4" */
	public String getInstrumentType() {
		return instrumentType;
	}

	/** @return the channel number */
	public int getChannelNumber() {
		return channelNumber;
	}

	/** @return "Ed" for an irradiance sensor, "Lu" for a radiance sensor */
	public String getDataType() {
		return sensor == 'E' ? "Ed" : "Lu";
	}

	/** @return "Downwelling irradiance" or "Upwelling radiance" */
	public String getDataDescription() {
		return sensor == 'E' ? "Downwelling irradiance" : "Upwelling radiance";
	}

	/** @return the units of the data */
	public String getUnits() {
		return sensor == 'E' ? "uW cm-2 nm-1" : "uW cm-2 nm-1 sr-1";
	}
}
