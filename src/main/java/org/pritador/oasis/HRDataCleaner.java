package org.pritador.oasis;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.pritador.io.AsciiHexReader;
import org.pritador.util.MathUtil;

/**
 * Used in the HYDRORAD processing chain. It takes in a directory or file
 * containing ONLY HYDRORAD data files and for each file does the following:
 * <p>
 * <Ul>
 * <Li>Reads each line looking for the ascii start byte sequence (4852) and end byte sequences (0D0A).</Li>
 * <Li>Keeps the bytes between the start and end sequences and writes them to a seperate file.</Li>
 * <Li>Names the file with a base name that is derived from the HYDRORAD's serial number.</Li>
 * <Li>Creates a file for each HYDRORAD that it encounters</Li>
 * <Li>Appends a specified String to the base name of each file it creates.</Li>
 * <Li>The base name and file extension are seperated by an underscore</li>
 * <Li>All files created are written into the specified output directory.</Li>
 * </ul>
 */
public class HRDataCleaner
{

	File[] files;
	File dest;
	String prefix;


	/**
	*	Creates a new instance using the File objects
	*/
	public HRDataCleaner(File infile, File dest, String prefix) throws IOException
	{
		// A directory contributes every entry listFiles returns; a plain file is processed alone.
		// Any other path is not found.
		if (infile.isDirectory())
			files = infile.listFiles();
		else if (infile.isFile()) {
			files = new File[1];
			files[0] = infile;
		}
		else
			throw new FileNotFoundException(infile.getPath() + " not found");
		this.dest = dest;
		this.prefix = prefix;
	}

	/**
	*	@see #HRDataCleaner(java.io.File, java.io.File, String)
	*	@param infile the directory or file path containing the ONLY HR files
	*	@param dest the directory to write the files to
	*	@param prefix a string value to append to the base filename (serial #)
	*	@throws IOException
	*/
	public HRDataCleaner(String infile, String dest, String prefix) throws IOException
	{
		this(new File(infile), new File(dest), prefix);
	}

	/**
	*	@see #HRDataCleaner(java.io.File, java.io.File)
	*	@see #HRDataCleaner(String, String, String)
	*	The same as calling #HRDataCleaner(String, String, String)
	*		with an empty prefix string.
	*/
	public HRDataCleaner(String infile, String dest) throws IOException
	{
		this(new File(infile), new File(dest), "");
	}

	/**
	*	The same as calling #HRDataCleaner(File, File, String) with
	*		an empty prefix string.
	*	@see #HRDataCleaner(java.io.File, java.io.File, String)
	*	@see #HRDataCleaner(String, String)
	*/
	public HRDataCleaner(File infile, File dest) throws IOException
	{
		this(infile, dest, "");
	}


	/**
	 * Parses the data files and splits them into seperate files.
	 */
	public void seperate() throws IOException
	{
		// The destination must be an existing, writable directory. This is checked before any
		// input is read or output created.
		if (!dest.isDirectory())
			throw new IOException(dest.getCanonicalPath() + " is not a directory");
		if (!dest.canWrite())
			throw new IOException("Unable to write to " + dest.getCanonicalFile());

		HashMap hm = new HashMap();		//Use serial number as key
		try {
			for (int i = 0; i < files.length; i++) {
				// Unreadable inputs are reported and skipped instead of stopping the run.
				if (!files[i].canRead()) {
					System.err.println("Unable to read " + files[i].getCanonicalPath());
					continue;
				}
				BufferedReader in = new BufferedReader(new FileReader(files[i]));
				try {
					String str = "";
					String hex = "";
					while ((str = in.readLine()) != null) {
						StringTokenizer st = new StringTokenizer(str);
						try {
							// The hex record is the second whitespace token. Lines with fewer than two
							// tokens are skipped.
							hex =st.nextToken();
							hex = st.nextToken();
						}
						catch (NoSuchElementException e) {
							continue;
						}
						// The start marker match is case-sensitive. The end marker match is
						// case-insensitive and uses its last occurrence.
						int start = hex.indexOf("4852");
						if (start < 0)
							continue;
						int end = hex.toLowerCase().lastIndexOf("0d0a");
						if (end < 0)
							continue;
						// Moves past the four end-marker characters so "0D0A" stays in the record. For
						// example, "..4852AB0D0A.." keeps "4852AB0D0A".
						end += 4;
						hex = hex.substring(start, end);
						char[] hexChars = hex.toCharArray();
						// Two hex characters make one byte, so an odd length cannot be decoded and the
						// line is skipped.
						if (!MathUtil.isEven(hexChars.length))
							continue;
						AsciiHexReader ahr=new AsciiHexReader(new CharArrayReader(hexChars));
						char[] id = new char[3];
						char[] sn = new char[8];
						try {
							// The first three values are an id, the next one is skipped, and the following
							// eight form the serial key. A record too short for these raises EOFException
							// and is skipped with no output.
							id[0] = ahr.readChar();
							id[1] = ahr.readChar();
							id[2] = ahr.readChar();
							ahr.readChar();
							for (int n=0; n<8; n++) {
								sn[n] = ahr.readChar();
							}
						}
						catch (EOFException e) {
							continue;
						}
						String key = new String(sn);
						// One output file per serial, named "<serial>_<prefix>.bin"; for example
						// "12345678" and "hr1" give "12345678_hr1.bin". FileOutputStream truncates any
						// existing file on the first sighting in a run. Later records with that serial go
						// to the same open stream, across all input files.
						if (!hm.containsKey(key)) {
							File destination = new File(dest, key + "_" + prefix + ".bin");
							hm.put(key, new BufferedOutputStream(new FileOutputStream(destination)));
						}

						BufferedOutputStream out = (BufferedOutputStream) hm.get(key);
						ahr.reset();
						// Half the character count gives the byte count; for example, 20 hex characters
						// give 10 bytes.
						for (int k = 0; k < hexChars.length/2; k++){
							try {
								out.write(ahr.readUnsignedByte());
							}
							catch (EOFException e) {}
						}
					}
				}
				finally {
					in.close();
				}
			}
		}
		finally {
			// Streams stay open until every input is read, or a step above has thrown. Closing here
			// flushes the buffered output.
			Object[] keys = hm.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				BufferedOutputStream out = (BufferedOutputStream) hm.get(keys[i]);
				out.close();
			}
		}
	}

	public static void main(String[] args)
	{
		// Exactly three arguments are required. The usage text exits with status 0; a failed run
		// exits with status 1.
		if (args.length != 3) {
			System.err.println("\nUse as: org.pritador.oasis.HRDataCleaner <filename or dataDirectory> <outputDirectory> <outputNamePrefix>\n");
			System.err.println("<filename> specifies the name of the file to process. Alternatively you may specify a <dataDirectory>, the name of a directory that only contains HR data files. All files in the <dataDirectory> will be processed\n\n<outputDirectory> specifies the destination directory to write to.\n\n<outputNamePrefix> specifies the prefix to prepend onto the output filenames. Its generally best to name it the same as the directory that contains the data files. (ex. hr1)");
			System.err.println("\nHRDataCleaner is used to turn the hex dumped hydrorad data thats returned by Oasis into binary files");
			System.exit(0);
		}
		try {
			HRDataCleaner hds = new HRDataCleaner(args[0], args[1], args[2]);
			hds.seperate();
		}
		catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			System.err.println("Unable to find " + args[0]);
			System.exit(1);
		}
		catch (IOException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}


}
