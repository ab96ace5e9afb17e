package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.SegmentDefinition;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.PdsSearchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A PDS archive: a header, an index of named members, a table of length-prefixed
 * member names and the (optionally gzip compressed) member data.
 */
public class PdsFile
{
	private static final byte	PDS_VERSION		= 17;
	public static final int 	PDS_MAGIC		= 2074996749;
	public static final int 	PDS_MAXNAME		= 127;
	public static final int 	PDS_DEFAULT_SIZE= 5000;


	private final int			IS_COMPRESSED 	= 0x80;
	private final int			NOT_COMPRESSED 	= 0x7f;

	private final byte			IS_DUPLICATE 	= 0x40;
	private final byte			IS_BINARY 		= 0x20;
	private final byte			COUNT_MASK 		= 0x1f;

	private static final int 	VBYTES 			= 5;

	private File 				m_pdsFile;			// just the File
	private RandomAccess 		m_pdsStream;		// handle for input
	private InputStream 		m_pdsInputStream;	// wraps m_pdsStream for use with GZIPInputStream
	private int 				m_version;
	private int 				m_entriesUsed;		// total number of members in use
	private int 				m_storedNameLength; // physical bytes to store the names in the file
	private int 				m_storedIndexLength;// physical bytes to store the index in the file

	private int 				m_dataStart;		// location of the data blocks
	private int[] 				m_dataOffset;		// relative offset of start of data for member
	// if flags & isDuplicate then this is the relative number of the member that has the data
	private int[] 				m_nameOffset;		// relative offset of the member name within m_names
	private byte[] 				m_dataFlags;		// flags and member attributes
	private byte[] 				m_names;			// compressed array of len-prefixed names with no nulls

	private PdsEntry[] 			m_entries;			// the index
	private byte[] 				m_storedIndex;		// compressed index data for writing


	private static final Logger		logger = Logger.getLogger("com.ellefen.xmlconverter");
	private static boolean			doInfoLogging = logger.getLevel() != null;

/* ---------------------------------------------- public methods ---------------------------------------------- */

	private PdsFile() {
		m_version = PDS_VERSION;
		m_entries = new PdsEntry[PDS_DEFAULT_SIZE];
	}

	/**
	 * Create a new PdsFile instance to build a new PDS archive.
	 * @param fInfo  the destination File
	 * @return a new empty object for adding members
	 */
	public static PdsFile create(File fInfo) {
		PdsFile pdsFile = new PdsFile();
		pdsFile.m_pdsFile = fInfo;
		return pdsFile;
	}


	/**
	 * Open an existing PDS file and read its header, index and names.
	 * @param f the PDS file
	 * @throws IOException if error processing the file
	 */
	PdsFile(File f) throws IOException {
		String errorName = f.getPath();
		try {
			m_pdsStream = new FileRandomAccess(f);
		} catch (FileNotFoundException e) {
			throw new ConverterException(Translate.format("adapter.file!13", errorName));
		}
		m_pdsFile = f;
		m_pdsInputStream = new RamacToInputStream(m_pdsStream);
		readHeader();
		readIndexAndNames();
	}


	static class FileRandomAccess implements RandomAccess {
		RandomAccessFile	m_file;

		FileRandomAccess(File file) throws FileNotFoundException {
			m_file = new RandomAccessFile(file, "r");
		}

		public void close() throws IOException {
			m_file.close();
		}

		public long getFilePointer() throws IOException {
			return m_file.getFilePointer();
		}

		public long length() throws IOException {
			return m_file.length();
		}

		public int read() throws IOException {
			return m_file.read();
		}

		public int read(byte[] buf) throws IOException {
			return m_file.read(buf);
		}

		public int read(byte[] buf, int offset, int len) throws IOException {
			return m_file.read(buf, offset, len);
		}

		public void readFully(byte[] buf) throws IOException {
			m_file.readFully(buf);
		}

		public void readFully(byte[] buf, int offset, int len) throws IOException {
			m_file.readFully(buf, offset, len);
		}

		public int readUnsignedByte() throws IOException {
			return m_file.readUnsignedByte();
		}

		public void seek(long pos) throws IOException {
			m_file.seek(pos);
		}
	}


	/**
	 * Read access to an in-memory copy of a resource.
	 */
	static class BufferedRandomAccess implements RandomAccess {
		byte[]	m_buffer;
		int		m_filePointer = 0;		// index of the next byte to read in m_buffer


		BufferedRandomAccess(InputStream inStream) throws IOException {
			m_buffer = FileHelpers.bufferStream(inStream);
		}

		public void close() {
			m_buffer = null;
		}

		public long getFilePointer() {
			return m_filePointer;
		}

		public long length() {
			return m_buffer.length;
		}

		public int read() {
			if (m_filePointer >= m_buffer.length)
				return -1;
			else
				return (m_buffer[m_filePointer++] & 0x0ff);
		}

		public int read(byte[] buf) {
			return read(buf, 0, buf.length);
		}

		public int read(byte[] buf, int offset, int len) {
			// This returns -1 only when no bytes remain. Otherwise it returns at most len bytes.
			int toMove = m_buffer.length - m_filePointer;
			if (toMove <= 0)
				return -1;
			else if (toMove > len)
				toMove = len;

			System.arraycopy(m_buffer, m_filePointer, buf, offset, toMove);
			m_filePointer = m_filePointer + toMove;
			return toMove;
		}

		public void readFully(byte[] buf) throws EOFException {
			readFully(buf, 0, buf.length);
		}

		public void readFully(byte[] buf, int offset, int len) throws EOFException {
			if (m_buffer.length - m_filePointer < len)
				throw new EOFException();
			System.arraycopy(m_buffer, m_filePointer, buf, offset, len);
			m_filePointer = m_filePointer + len;
		}

		public int readUnsignedByte() {
			if (m_filePointer >= m_buffer.length)
				return -1;
			else
				return (m_buffer[m_filePointer++] & 0x0ff);
		}

		public void seek(long pos) {
			// The position is cut to an int. This is fine because the whole resource is held in a
			// byte array.
			m_filePointer = (int) pos;
		}
	}


	/**
	 * Open the PDS tables with the given name.
	 * The parameter name contains only a term and no .suffix or directory separator chars.
	 *
	 * First looks for name + ".pds" in the bin directory
	 * Then looks for name + ".pds" in EDI.jar in the bin directory
	 * Then looks for name + ".pds" on the classpath
	 * And finally buffers name + ".pds" in memory
	 *
	 * @param name the root name of the resource without the .pds suffix
	 * @throws IOException if error processing the file
	 * @throws PdsSearchException if the file is not found - the exception contains all failed search info
	 */
	public PdsFile(String name) throws IOException {
		LinkedList<String> searchList = new LinkedList<String>();
		searchList.add("Searching for " + name + " tables.");
		String bindir = null;
		try {
			bindir = FileHelpers.getBinDir();	// may throw exception
		} catch (Exception t) {}
		searchList.addAll(FileHelpers.getBinDirSearchList());
		try {
			// The search order is: file in bindir, then EDI.jar in bindir, then the classpath. The
			// first one that succeeds sets m_pdsStream and m_pdsFile. searchList builds up across
			// attempts and becomes the error detail if all fail.
			if (!(bindir != null && canOpen(bindir, name, ".pds", searchList))
					&& !(bindir != null && tryEDI(bindir, name, searchList))
					&& !tryClasspath(name, searchList))
				throw new PdsSearchException(Translate.format("adapter.file!13", name + " tables"), searchList);
			// m_pdsStream initialized by canOpen(), tryEDI() or tryClasspath()
			searchList.add(name + " tables were found in \"" + m_pdsFile.getPath() + "\"");
			m_pdsInputStream = new RamacToInputStream(m_pdsStream);

			readHeader();
			readIndexAndNames();
			writeConfigLog(searchList);
		} catch (Exception t) {
			writeSevereLog(searchList, t);
			if (t instanceof PdsSearchException)
				throw (PdsSearchException) t;
			else
				throw new PdsSearchException(Translate.format("adapter.file!13", name + " tables"), searchList, t);
		}
	}


	/**
	 * Checks whether the PDS tables with the given name can be found and opened,
	 * using the same search as the PdsFile(String) constructor.
	 * The stream opened by the search is closed again.
	 * @param name  the root name of the pds
	 * @return true if found and opened, false if not found
	 * @throws IOException if error processing the file
	 */
	public static boolean findPdsFile(String name) throws IOException {
		String bindir = null;
		LinkedList<String> searchList = new LinkedList<String>();
		searchList.add("Searching for " + name + " tables.");
		try {
			bindir = FileHelpers.getBinDir();	// may throw exception
		} catch (Exception t) {}
		searchList.addAll(FileHelpers.getBinDirSearchList());
		PdsFile dummy = new PdsFile();

		try {
			// This runs the same search order as the PdsFile(String) constructor but only checks
			// that the tables open. The stream is closed right away.
			if (!(bindir != null && dummy.canOpen(bindir, name, ".pds", searchList))
					&& !(bindir != null && dummy.tryEDI(bindir, name, searchList))
					&& !dummy.tryClasspath(name, searchList))
				return false;
			// The last search sets dummy.m_pdsStream
			dummy.m_pdsStream.close();
		} catch (Exception t) {
			dummy.writeSevereLog(searchList, t);
			if (t instanceof PdsSearchException)
				throw (PdsSearchException) t;
			else
				throw new PdsSearchException(Translate.format("adapter.file!13", name + " tables"), searchList, t);
		}
		return true;
	}

	private void writeConfigLog(List<String> messages) {
		if (doInfoLogging) {
			String logMsg =	PdsSearchException.buildCompleteMessage("pds search log:", messages);
			logger.info(logMsg);
			// doInfoLogging is static, so the search log is written for the first successful open
			// only, across all instances.
			doInfoLogging = false;	// only log once
		}
	}

	private void writeSevereLog(List<String> messages, Throwable t) {
		String logMsg;
		if (t instanceof PdsSearchException) {
			logMsg = t.getMessage();
		} else {
			logMsg = PdsSearchException.buildCompleteMessage(t.getMessage() + "\npds search log:", messages);
		}
		logger.severe(logMsg);
	}


	protected boolean canOpen(String bindir, String name, String extension, LinkedList<String> searchList) {
		m_pdsFile = new File(bindir, name + extension);

		try	{
			searchList.add("Trying to open \"" + m_pdsFile.getPath() + "\"");
			m_pdsStream = new FileRandomAccess(m_pdsFile);
			// searchList is cumulative and written to the message only if all searches fail
			return true;
		} catch (Exception e) {
			searchList.add(e.getMessage());
			return false;
		}
	}


	protected boolean tryEDI(String bindir, String name, LinkedList<String> searchList) {
		m_pdsFile = new File(bindir, "EDI.jar");
		searchList.add("Opening jar file: \"" + m_pdsFile.getPath() + "\"");
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(m_pdsFile);
		} catch (IOException e) {
			searchList.add("Unable to open the jar file: " + e.getMessage());
			return false;
		}
		if (openZipFile(zipFile, name + ".pds", searchList))
			return true;
		else {
			zipFile.close();
			return false;
		}
	}


	protected boolean openZipFile(ZipFile zipFile, String fullName, LinkedList<String> searchList) {
		try	{
			zipFile.seekToExistingEntry(fullName);
			searchList.add("Found " + fullName + " in EDI.jar");
			m_pdsStream = zipFile.getRamac();
			return true;
		} catch (IOException e) {
			searchList.add(e.getMessage());
			return false;
		}
	}


	protected boolean tryClasspath(String name, LinkedList<String> searchList) {
		URL url = null;
		String fullName = name + ".pds";

		try {
			searchList.add("Checking the classpath with ClassLoader.getResource: " + fullName);
			url = getClass().getClassLoader().getResource(fullName);
			if (url == null)
				searchList.add(fullName + " was not found in the classpath.");
		} catch (Exception e) {
			searchList.add("Exception from getResource: " + e.getMessage());
		}
		if (url != null) {
			searchList.add("Found " + fullName + " resource in " + url);
			FileHelpers.Container pds = FileHelpers.getContainerFromUrl(url);
			m_pdsFile = new File(pds.getPath());

			try {
				if (!pds.isJar()) {
					searchList.add(fullName + " appears to be a file, attempting to open it as a .pds file");
					m_pdsStream = new FileRandomAccess(m_pdsFile);
					return true;
				} else {
					searchList.add("Opening jar file: \"" + m_pdsFile.getPath() + "\"");
					ZipFile zipFile = new ZipFile(m_pdsFile);
					if (openZipFile(zipFile, fullName, searchList)) {
						FileHelpers.binDirHint(pds);
						return true;
					}
					zipFile.close();
				}
			} catch (IOException e) {
				searchList.add("Unable to open resource " + m_pdsFile.getPath() + ": " + e.getMessage());
			}
		}
		// If the classpath URL could not be opened as a file or jar, the resource is read whole
		// into memory as a last resort.
		if (bufferResource(name + ".pds", searchList))
			return true;
		return false;
	}


	private boolean bufferResource(String name, LinkedList<String> searchList) {
		InputStream inStrm = null;
		inStrm = getClass().getClassLoader().getResourceAsStream(name);
		if (inStrm == null) {
			searchList.add("getResourceAsStream(" + name + ") returned null.");
			return false;
		}
		try	{
			searchList.add("Buffering " + name + " in memory");
			m_pdsStream = new BufferedRandomAccess(inStrm);
			return true;
		} catch (IOException e) {
			searchList.add("Error buffering " + name + ": " + e.getMessage());
			return false;
		} finally {
			try	{
				inStrm.close();
			} catch (IOException e) {
			}
		}
	}


	/**
	 * Close the underlying file or InputStream.
	 * @throws IOException if there is an error closing the file
	 */
	public void close() throws IOException {
		if (m_pdsStream != null)
			m_pdsStream.close();
		m_pdsStream = null;
		m_entriesUsed = 0;
	}


	/**
	 * Returns the number of PDS members. This can be used to iterate through the members
	 * @return number of members
	 */
	public int size() {
		return m_entriesUsed;
	}


	/**
	 * Returns the name of the indexed PDS member.
	 * @param idx index of the PDS member
	 * @return resource name as a string
	 */
	public String getEntryName(int idx) {
		int namePosition = m_nameOffset[idx];
		// The stored length byte comes first. Each stored byte is turned back into a char, which
		// is the reverse of the one-byte-per-char rule in validateName.
		int nameLength = m_names[namePosition++];
		StrBuilder sb = new StrBuilder(nameLength);
		for (int i = 0; i < nameLength; i++)
			sb.append( (char) m_names[namePosition++]);
		return sb.toString();
	}


	/**
	 * Returns the data length of the indexed resource.
	 * @param idx index of resource in archive
	 * @return data length in bytes
	 * @throws IOException if there is an error reading the resource data
	 */
	public int getEntryLength(int idx) throws IOException {
		// A duplicate's m_dataOffset holds the index of the member that has the data, not a byte
		// offset. Follow the chain to the real member before using offset or flags.
		while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
			idx = m_dataOffset[idx];
		// Seek and read share one file pointer, so they must run under the same lock.
		synchronized (m_pdsStream) {
			m_pdsStream.seek(m_dataOffset[idx] + m_dataStart);
			return readVInt(m_pdsStream);
		}
	}


	/**
	 * Returns the line count stored in the flags of the indexed resource.
	 * @param idx index of resource in archive
	 * @return approximate number of text lines, rounded up to a multiple of 8
	 */
	public int getEntryCount(int idx) {
		while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
			idx = m_dataOffset[idx];
		// The low 5 bits hold the line count divided by 8, rounded up, and capped at 31. Example:
		// 20 lines are stored as 3 and reported as 24. Any count above 248 reads back as 248.
		return (m_dataFlags[idx] & COUNT_MASK) << 3;
	}


	/**
	 * Returns the binary flag of the indexed resource.
	 * @param idx index of resource in archive
	 * @return true if the resource is flagged as binary data
	 */
	public boolean isBinaryData(int idx) {
		while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
			idx = m_dataOffset[idx];
		return (m_dataFlags[idx] & IS_BINARY) != 0;
	}


	/**
	 * Returns the position of the member's data within the PDS file.
	 * @param idx index of resource in archive
	 * @return seek position for the entry (the result may vary if the archive is re-built after doing adds and deletes)
	 */
	public int getEntryPosition(int idx) {
		while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
			idx = m_dataOffset[idx];
		return m_dataOffset[idx] + m_dataStart;
	}


	/**
	 * Locate a member by binary search on its name.
	 * @param name  the name of the desired resource
	 * @return index of the resource in this archive, or -(insert location + 1) if not found.
	 */
	public int getPdsIndex(String name) {
		int low = 0;
		int high = m_entriesUsed - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			// The first byte at m_nameOffset[mid] is the name length, and the name bytes follow
			// it. Example: for "AB" stored at offset 10, the length is at 10 and the bytes start
			// at 11.
			int comparison = byteCompare(name, m_names, m_nameOffset[mid] + 1, m_names[m_nameOffset[mid]]);
			if (comparison > 0)
				low = mid + 1;
			else if (comparison < 0)
				high = mid - 1;
			else
				return mid;
		}
		// ~low equals -(low + 1), so a result of zero or more is a hit and a negative result
		// encodes the insert point.
		return ~low; // key not found.
	}


	/**
	 * This compares a String with stored name bytes. Each char is cut to a signed byte, so bytes
	 * of 0x80 and above sort before ASCII. The sort in TrimAndSort uses the same byte rule, which
	 * keeps the binary search consistent.
	 */
	public static int byteCompare(String text, byte[] bytes, int offset, int length) {
		for (int i = 0; i < text.length(); i++) {
			if (i >= length) // then this is greater.
				return 1;
			else if ( (byte) text.charAt(i) > bytes[offset + i]) // translate text on the fly.
				return 1;
			else if ( (byte) text.charAt(i) < bytes[offset + i])
				return -1;
		}
		if (text.length() < length) // then this is less.
			return -1;
		return 0; // then the strings are equal.
	}


	public static int byteCompare(String first, String second) {
		for (int i = 0; i < first.length(); i++) {
			if (i >= second.length()) // then this is greater.
				return 1;
			else if ( (byte) first.charAt(i) > (byte) second.charAt(i)) // translate both on the fly.
				return 1;
			else if ( (byte) first.charAt(i) < (byte) second.charAt(i))
				return -1;
		}
		if (second.length() > first.length()) // then this is less.
			return -1;
		return 0; // then the strings are equal.
	}


	/**
	 * Read a resource from the data section of the PDS.
	 * Returns a new InputStream on the uncompressed data.
	 * @param idx index of resource in archive
	 * @return InputStream on the uncompressed contents of the resource
	 * @throws IOException if there is an error accessing the resource
	 */
	public InputStream getInputStream(int idx) throws IOException {
		while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
			idx = m_dataOffset[idx];

		synchronized (m_pdsStream) {
			m_pdsStream.seek(m_dataOffset[idx] + m_dataStart);
			int dataLength = readVInt(m_pdsStream);
			byte[] buffer = new byte[dataLength];
			if ((m_dataFlags[idx] & IS_COMPRESSED) != 0)	{
				// GZIPInputStream reads through m_pdsInputStream, which shares the file pointer
				// just positioned by the seek and length read. The wrapper's close() does nothing,
				// so closing strm leaves m_pdsStream open.
				GZIPInputStream strm = new GZIPInputStream(m_pdsInputStream);
				ReadBytes(strm, buffer, 0, dataLength);
				strm.close();
			} else
				ReadBytes(m_pdsStream, buffer, 0, dataLength);
			return new ByteArrayInputStream(buffer);
		}
	}


	/**
	 * Read an entire PDS resource into a byte array, possibly decompressing the content.
	 * @param idx index of resource in archive
	 * @return a new buffer containing all the data for the resource
	 * @throws IOException if there is an error accessing the resource
	 */

	public byte[] getBinaryData(int idx) throws IOException {
		while ((m_dataFlags[idx] & IS_DUPLICATE) != 0)
			idx = m_dataOffset[idx];

		synchronized (m_pdsStream) {
			m_pdsStream.seek(m_dataOffset[idx] + m_dataStart);
			int dataLength = readVInt(m_pdsStream);
			byte[] buffer = new byte[dataLength];
			if ((m_dataFlags[idx] & IS_COMPRESSED) != 0)	{
				GZIPInputStream strm = new GZIPInputStream(m_pdsInputStream);
				ReadBytes(strm, buffer, 0, dataLength);
				strm.close();
			} else
				ReadBytes(m_pdsStream, buffer, 0, dataLength);
			return buffer;
		}
	}

/* ---------------------------------------------- reading ---------------------------------------------- */

	private void readHeader() throws IOException {
		readMagic(m_pdsStream);
		readVersion(m_pdsStream);
		// Three reserved bytes follow the version byte and must be skipped to reach the counts.
		// writeHeader writes them as zeros.
		m_pdsStream.read(); // Have to read the reserved 3 bytes.
		m_pdsStream.read();
		m_pdsStream.read();

		m_entriesUsed = readInt(m_pdsStream);
		m_storedNameLength = readInt(m_pdsStream);
		m_storedIndexLength = readInt(m_pdsStream);
	}


	private void writeHeader(CountingOutputStream pdsOut, boolean verbose) throws IOException {
		WriteMagic(pdsOut);
		pdsOut.write( (byte) m_version);
		pdsOut.write(0);
		pdsOut.write(0);
		pdsOut.write(0);
		writeInt(pdsOut, m_entriesUsed);
		writeInt(pdsOut, m_storedNameLength);
		writeInt(pdsOut, m_storedIndexLength);
	}


	/**
	 * Reads the index and names
	 */
	private void readIndexAndNames() throws IOException {
		m_dataOffset = new int[m_entriesUsed];
		m_nameOffset = new int[m_entriesUsed];
		m_dataFlags = new byte[m_entriesUsed];
		m_names = new byte[m_storedNameLength];
		byte[] buffer = new byte[m_storedIndexLength];
		// On-disk order is the header, then the index, then the names. The index is read whole and
		// parsed in memory.
		m_pdsStream.readFully(buffer);
		InputStream bufferStream = new ByteArrayInputStream(buffer);

		for (int i = 0; i < m_entriesUsed; i++)	{
			// Each index entry is a packed data offset, a packed name offset and one flags byte,
			// the same order deflateIndexAndNames writes.
			m_dataOffset[i] = readVInt(bufferStream);
			m_nameOffset[i] = readVInt(bufferStream);
			m_dataFlags[i] = (byte) (bufferStream.read());
		}

		m_pdsStream.readFully(m_names);

		// Member data starts right after the names. Every stored data offset is relative to this
		// position.
		m_dataStart = (int) m_pdsStream.getFilePointer();
	}

/* ---------------------------------------------- writing ---------------------------------------------- */
	/**
	 * Builds the name table and the packed PDS index for writing.
	 */
	private void deflateIndexAndNames(boolean verbose) throws IOException {
		// Each name takes one length byte plus one byte per char. Example: "AB" takes 3 bytes.
		m_storedNameLength = 0;
		for (int i = 0; i < m_entriesUsed; i++)
			m_storedNameLength += m_entries[i].m_memberName.length() + 1;
		m_names = new byte[m_storedNameLength];
		m_nameOffset = new int[m_entriesUsed];
		int namePosition = 0;

		// 1st pass just to load up the names array
		for (int i = 0; i < m_entriesUsed; i++) {
			m_nameOffset[i] = namePosition;
			int nameLength = m_entries[i].m_memberName.length();
			// Name length fits in one byte because validateName limits names to PDS_MAXNAME (127).
			m_names[namePosition++] = (byte) nameLength;
			for (int pos = 0; pos < nameLength; pos++)
				m_names[namePosition++] = (byte) m_entries[i].m_memberName.charAt(pos);
		}

		// 2nd pass to load up the index
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// This must run after m_names and m_nameOffset are built, and after sorting, because
		// getPdsIndex binary-searches those names to turn a link target into a member index. An
		// unknown target gives a negative value, and writeVInt cannot encode that.
		for (int i = 0; i < m_entriesUsed; i++) {
			PdsEntry pdsEntry = m_entries[i];
			if (pdsEntry instanceof DuplicatePdsEntry) {
				int idx = getPdsIndex( ( (DuplicatePdsEntry) pdsEntry).m_existingName);
				pdsEntry.m_dataPosition = idx;
				// Assigning the flag replaces any other flags, so a link carries only
				// IS_DUPLICATE. Its attributes are taken from the target member when read.
				pdsEntry.m_flags = IS_DUPLICATE;
			}
			writeVInt(buffer, pdsEntry.m_dataPosition);
			writeVInt(buffer, m_nameOffset[i]);
			buffer.write(pdsEntry.m_flags);
		}

		if (verbose) System.out.println("Total index bytes written: " + buffer.size());

		// The name table is not part of this buffer, so this difference is always 0. Names are
		// written separately from m_names.
		int startPosition = buffer.size();
		if (verbose) System.out.println("Total name bytes written: " + (buffer.size() - startPosition));
		m_storedIndexLength = buffer.size();
		m_storedIndex = buffer.toByteArray();
	}


	/**
	 * Writes or rewrites the entire index and member names.
	 */
	private void writeIndexAndNames(CountingOutputStream pdsOut,boolean verbose) throws IOException {
		pdsOut.write(m_storedIndex, 0, m_storedIndexLength);
		pdsOut.write(m_names, 0, m_storedNameLength);
		m_dataStart = pdsOut.position();
	}


	/**
	 * Writes the entire data block, to be called after the index and names are written
	 */
	private void writeData(CountingOutputStream pdsOut, boolean verbose) throws IOException {
		int uniqueCount = 0;
		int dataLen = 0;
		int duplCount = 0;
		for (int i = 0; i < m_entriesUsed; i++) {
			if (m_entries[i] instanceof CachedPdsEntry) {
				CachedPdsEntry pdsEntry = (CachedPdsEntry) m_entries[i];
				writeVInt(pdsOut, pdsEntry.m_inflatedDataLength);
				pdsOut.write(pdsEntry.m_compressed, 0, pdsEntry.m_deflatedDataLength);
				uniqueCount++;
				dataLen += pdsEntry.m_deflatedDataLength;
			} else if (m_entries[i] instanceof DuplicatePdsEntry) {
				duplCount++;
			} else throw new RuntimeException("Unexpected pdsEntry at index {0}" + i);
		}

		if (verbose) System.out.println("Total data bytes written: " + (pdsOut.position() - m_dataStart));
	}


	private void readMagic(RandomAccess strm) throws IOException {
		int result = readInt(strm);
		if (result != PDS_MAGIC)
			throw new IOException(Translate.format("pdsFile.notPds", m_pdsFile.getPath()));
	}


	private void WriteMagic(CountingOutputStream pdsOut) throws IOException {
		writeInt(pdsOut, PDS_MAGIC);
	}


	private byte readVersion(RandomAccess strm) throws IOException {
		byte version = (byte) strm.readUnsignedByte();
		if (version != PDS_VERSION)
			throw new IOException(Translate.format("pdsFile.wrongVers", m_pdsFile.getPath(), Byte.toString(PDS_VERSION), Byte.toString(version)));
		return version;
	}


	/**
	 * This is a 4-byte big-endian read. Example: bytes 00 00 01 02 give 258. The byte-reading
	 * method of BufferedRandomAccess returns -1 at end instead of throwing, so a short stream
	 * gives a wrong value rather than an error.
	 */
	private int readInt(RandomAccess strm) throws IOException {
		int result = strm.readUnsignedByte();
		result = (result << 8) + strm.readUnsignedByte();
		result = (result << 8) + strm.readUnsignedByte();
		result = (result << 8) + strm.readUnsignedByte();
		return result;
	}


	/**
	 * This writes 4 bytes big-endian, the same order readInt uses.
	 */
	private void writeInt(CountingOutputStream strm, int val) throws IOException {
		byte[] buf = new byte[4];
		buf[3] = (byte) (val & 0xff);
		val = val >> 8;
		buf[2] = (byte) (val & 0xff);
		val = val >> 8;
		buf[1] = (byte) (val & 0xff);
		val = val >> 8;
		buf[0] = (byte) (val & 0xff);
		strm.write(buf, 0, 4);
	}


	/**
	 * Reads a packed integer:
	 *
	 * 7 bits per byte, most significant group first,
	 * high bit set when more bytes follow.
	 */
	private int readVInt(RandomAccess strm) throws IOException {
		// Packed integers are big-endian groups of 7 bits, and a set high bit means another byte
		// follows. Example: 300 is stored as 0x82 0x2C, so 2 << 7 | 44 = 300. A read of -1 at end
		// of stream means the data is cut short, and it is reported as corrupt.
		int val = 0;
		int b = strm.read();
		if (b < 0)
			throw new IOException(Translate.format("pdsFile.corrupt", m_pdsFile.getPath()));
		val = b & 0x7f;
		while (b > 127)	{
			b = strm.read();
			if (b < 0)
				throw new IOException(Translate.format("pdsFile.corrupt", m_pdsFile.getPath()));
			val = ( (val << 7) | (b & 0x7f));
		}
		return val;
	}


	/**
	 * Reads a packed integer:
	 *
	 * 7 bits per byte, most significant group first,
	 * high bit set when more bytes follow.
	 */
	private int readVInt(InputStream strm) throws IOException {
		// This decodes the same format as the RandomAccess overload and must stay in step with
		// writeVInt. Used on the in-memory index, where -1 at the end of the buffer also masks to
		// 0xff.
		int val = 0;
		int b = strm.read() & 0xff;
		val = b & 0x7f;
		while (b > 127)	{
			b = strm.read() & 0xff;
			val = ( (val << 7) | (b & 0x7f));
		}
		return val;
	}


	/**
	 * Writes a packed integer.
	 */
	private void writeVInt(OutputStream strm, int val) throws IOException {
		// Five bytes are enough for any int, since 5 * 7 = 35 bits. The buffer is filled from the
		// end backwards, so the groups come out most significant first. Example: 300 fills buf[4]
		// = 0x2C and buf[3] = 0x82, and bytes 3..4 are written.
		byte[] buf = new byte[VBYTES];
		int bufIdx = VBYTES - 1;
		buf[VBYTES - 1] = (byte) (val & 0x7f);
		// The >> is an arithmetic shift, so a negative value never clears the high bits. The loop
		// would then run past buf[0], so only values of zero or more can be written.
		while ( (val & ~0x7f) != 0) {
			val = val >> 7;
			bufIdx--;
			buf[bufIdx] = (byte) ( (val & 0x7f) | 0x80);
		}
		strm.write(buf, bufIdx, VBYTES - bufIdx);
	}


	/**
	 * Returns the length of a packed integer.
	 */
	private int getVLength(int val) {
		// This must give exactly the byte count that writeVInt emits, or the precomputed data
		// offsets in saveChanges drift away from where writeData actually puts the bytes. Example:
		// 127 gives 1 and 128 gives 2.
		int ret = 1;
		while ( (val & ~0x7f) != 0) {
			val = val >> 7;
			ret++;
		}
		return ret;
	}


	private void ReadBytes(InputStream strm, byte[] buf, int offset, int length) throws IOException	{
		while (length > 0) {
			int count = strm.read(buf, offset, length);
			if (count <= 0) break;
			offset += count;
			length -= count;
		}
		if (length > 0)
			throw new IOException(Translate.format("pdsFile.corrupt", m_pdsFile.getPath()));
	}


	private void ReadBytes(RandomAccess strm, byte[] buf, int offset, int length) throws IOException	{
		try {
			strm.readFully(buf, offset, length);
		} catch (EOFException e) {
			throw new IOException(Translate.format("pdsFile.corrupt", m_pdsFile.getPath()));
		}
	}


	/**
	 * Add a PDS entry for a file or binary object
	 *
	 * @param name the type and name of the member
	 * @param fInfo the content of the member
	 */
	public void addPdsEntry(String name, File fInfo) throws IOException {
		validateName(name);

		CachedPdsEntry pdsEntry = new CachedPdsEntry();
		pdsEntry.m_memberName = name;

		// The second character of the name picks the encoding. 'G' and 'S' members are converted
		// from properties to binary form. A name shorter than 2 chars throws
		// StringIndexOutOfBoundsException.
		if (name.charAt(1) == 'G') {
			Bag bag = new Bag();
			bag.load(fInfo);
			MessageDefinition msgDef = new MessageDefinition(name, bag);
			pdsEntry.m_cache = msgDef.getBytes();
			pdsEntry.m_flags |= IS_BINARY;

		} else if (name.charAt(1) == 'S') {
			Bag bag = new Bag();
			bag.load(fInfo);
			pdsEntry.m_cache = SegmentDefinition.convertPropertiesToBinary(bag);
			pdsEntry.m_flags |= IS_BINARY;
		} else { // stored as the raw file contents
			pdsEntry.m_cache = FileHelpers.readAllBytes(fInfo.getPath());
		}

		pdsEntry.m_inflatedDataLength = pdsEntry.m_cache.length;
		addPdsEntry(pdsEntry);
	}


	/**
	 * Add a PDS entry which points to a previously stored document
	 *
	 * @param newName the type and name of the new member
	 * @param existingName the type and name of the previously stored member
	 */
	public void addPdsLink(String newName, String existingName) {
		validateName(newName);
		DuplicatePdsEntry newEntry = new DuplicatePdsEntry();
		newEntry.m_memberName = newName;
		newEntry.m_existingName = existingName;
		addPdsEntry(newEntry);
	}


	/**
	 * Every char must survive a round trip through a byte, so chars 0 to 255 are accepted. The
	 * names are stored one byte per char.
	 */
	private void validateName(String name) {
		if (name.length() > PDS_MAXNAME)
			throw new RuntimeException("The name " + name + " is too long.");
		for (int i = 0; i < name.length(); i++)	{
			byte tobyte = (byte) name.charAt(i);
			char tochar = (char) tobyte;
			if (name.charAt(i) != tochar)
				throw new RuntimeException("The name " + name + " contains an unsupported character at position " + i);
		}
	}


	private void addPdsEntry(PdsEntry pdsEntry)	{
		if (m_entries == null)
			m_entries = new PdsEntry[PDS_DEFAULT_SIZE];
		else if (m_entriesUsed == m_entries.length)	{
			PdsEntry[] old = m_entries;
			// The array grows by PDS_DEFAULT_SIZE slots at a time.
			m_entries = new PdsEntry[m_entriesUsed + PDS_DEFAULT_SIZE];
			System.arraycopy(old, 0, m_entries, 0, old.length);
		}
		m_entries[m_entriesUsed++] = pdsEntry;
	}


	public void saveChanges(boolean verbose, boolean tryCompress, boolean doSort) throws IOException {
		// TrimAndSort puts the entries in byteCompare order, which getPdsIndex relies on. It also
		// rejects duplicate names, which would make a binary search ambiguous.
		if (m_entries != null)
			TrimAndSort();
		else if (m_entriesUsed > 0)
			throw new IOException("Cannot save " + m_pdsFile.getPath() + ": the members are not loaded for writing");

		if (m_pdsStream != null) {
			m_pdsStream.close();
			m_pdsStream = null;
		}
		// An existing file is deleted and fully rewritten. The read stream is closed first so the
		// file is no longer held open while it is replaced.
		if (m_pdsFile.exists())
			m_pdsFile.delete();

		CountingOutputStream pdsOut = null;
		try {
			pdsOut = new CountingOutputStream(new FileOutputStream(m_pdsFile));

			// Data offsets are relative to m_dataStart and are worked out before anything is
			// written. Each unique member takes one packed length prefix plus its stored (possibly
			// compressed) bytes. Example: a 200-byte member stored as 90 bytes takes 2 + 90 = 92
			// bytes. Duplicates take no data space.
			int fileOffset = 0;
			for (int i = 0; i < m_entriesUsed; i++) {
				// Duplicate links own no data. Their m_dataPosition is filled in later by
				// deflateIndexAndNames with the index of the target member.
				if (m_entries[i] instanceof DuplicatePdsEntry)
					;
				else {
					if ( ! (m_entries[i] instanceof CachedPdsEntry))
						m_entries[i] = new CachedPdsEntry(m_entries[i]);
					CachedPdsEntry pdsEntry = (CachedPdsEntry) m_entries[i];
					pdsEntry.compress(verbose, tryCompress, doSort);
					pdsEntry.m_dataPosition = fileOffset;
					fileOffset += getVLength(pdsEntry.m_inflatedDataLength);
					fileOffset += pdsEntry.m_deflatedDataLength;
				}
			}
			// This order is required. Index entries need the final m_dataPosition values from the
			// loop above, and header lengths need m_storedNameLength and m_storedIndexLength,
			// which are set by deflateIndexAndNames before writeHeader runs.
			deflateIndexAndNames(verbose);
			writeHeader(pdsOut, verbose);
			writeIndexAndNames(pdsOut, verbose);
			writeData(pdsOut, verbose);
		} finally {
			if (pdsOut != null)
				pdsOut.close();
		}
	}


	private void TrimAndSort() {
		if (m_entriesUsed < m_entries.length) {
			PdsEntry[] old = m_entries;
			m_entries = new PdsEntry[m_entriesUsed];
			System.arraycopy(old, 0, m_entries, 0, m_entriesUsed);
		}
		// After sorting, equal names sit next to each other, so checking neighbours finds every
		// duplicate.
		Arrays.sort(m_entries);	// this will put all the duplicates next to each other so throw an exception if found
		for (int i = 0; i < m_entriesUsed - 1; i++) {
			if (m_entries[i].compareTo(m_entries[i + 1]) == 0)
				throw new RuntimeException("Duplicate entry found for " + m_entries[i].m_memberName);
		}
	}


	private class RamacToInputStream extends InputStream {
		private RandomAccess m_ramac;

		public RamacToInputStream(RandomAccess ramac) {
			m_ramac = ramac;
		}

		/**
		 * read just 1 byte
		 */
		public int read() throws IOException {
			return m_ramac.read();
		}

		/**
		 * The size of file in bytes minus the current file pointer.
		 *
		 * @return number of bytes left to read.
		 */
		public int available() throws IOException {
			// The value is cut to an int, so this is only correct for sources under 2 GB.
			return (int) m_ramac.length() - (int) m_ramac.getFilePointer();
		}

		/**
		 * This method does nothing for the RamacToInputStream since
		 * it wraps an active file handle.
		 */
		public void close() {
		}

		public boolean markSupported() {
			return false;
		}

		/**
		 * Reads up to <code>buf.length</code> bytes of data from the input
		 * stream into an array of bytes.
		 * @param buf the buffer into which the data is read.
		 * @return the total number of bytes read into the buffer, or
		 * <code>-1</code> if there is no more data because the end of
		 * the stream has been reached.
		 * @exception IOException if an I/O error occurs.
		 */
		public int read(byte[] buf) throws IOException {
			return m_ramac.read(buf);
		}

		/**
		 * Reads up to <code>length</code> bytes of data from the input stream
		 * into an array of bytes.
		 *
		 * @param buf the buffer into which the data is read.
		 * @param offset the start offset in array <code>buf</code>
		 *                   at which the data is written.
		 * @param length the maximum number of bytes to read.
		 * @return the total number of bytes read into the buffer, or
		 * <code>-1</code> if there is no more data because the end of
		 * the stream has been reached.
		 * @exception IOException if an I/O error occurs.
		 */
		public int read(byte[] buf, int offset, int length) throws IOException {
			return m_ramac.read(buf, offset, length);
		}
	}


	private class PdsEntry implements Comparable<Object> {
		String m_memberName;		// the member name
		int m_inflatedDataLength;
		int m_deflatedDataLength;
		int	m_dataPosition;			// relative address of the member's data
		byte m_flags;			// see the IS_ types
		public int compareTo(Object obj) {
			if (obj instanceof PdsEntry)
				return byteCompare(m_memberName, ( (PdsEntry) obj).m_memberName);
			else if (obj instanceof java.lang.String)
				return byteCompare(m_memberName, (String) obj);
			else
				throw new RuntimeException("PdsEntry can't CompareTo a " + obj.getClass().getName());
		}
	}


	private class DuplicatePdsEntry extends PdsEntry {
		String m_existingName;		// the name of the member holding the data
	}


	private class CachedPdsEntry extends PdsEntry {
		byte[] m_cache;
		byte[] m_compressed;

		CachedPdsEntry() {
		}

		CachedPdsEntry(PdsEntry old) {
			m_memberName = old.m_memberName;
		}

		/**
		 * Constructs the compressed byte array for the object and sets the compression bit.
		 * Falls back to not compressing in the case that the gzip data is not smaller than the original data.
		 * Sets the flag for counting full lines of text.
		 */
		void compress(boolean verbose, boolean tryCompress, boolean doSort) throws IOException {
			// doSort must be false, or saving fails here.
			if (doSort)
				throw new RuntimeException("PdsFile$CachedPdsEntry.doSort is not implemented");

			// need to count lines
			int entryCount = 0;
			for (int i = 0; i < m_cache.length; i++)
				if (m_cache[i] == '\n')
					entryCount++;

			// (n + 7) >> 3 rounds up to whole groups of 8. Example: 9 newlines give 2.
			entryCount = (entryCount + 7) >> 3;

			if (entryCount > COUNT_MASK)
				entryCount = COUNT_MASK;
			m_flags |= entryCount;

			// compress if asked, but keep the original data unless the result is smaller
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			GZIPOutputStream squeezer = null;

			if (tryCompress) {
				squeezer = new GZIPOutputStream(compressed);
				squeezer.write(m_cache, 0, m_cache.length);
				squeezer.close();
			}

			// The gzip output is kept only if it is strictly smaller. Otherwise the raw bytes are
			// stored and the compressed flag is cleared.
			if (tryCompress && compressed.size() < m_cache.length) {
				m_flags |= IS_COMPRESSED;
				m_compressed = compressed.toByteArray();
				m_deflatedDataLength = m_compressed.length;
				if (verbose) System.out.println("Compressed " + m_memberName + " from " + m_cache.length + " to " + m_compressed.length);
			} else {
				// 0x7f clears only IS_COMPRESSED (0x80), and the binary, duplicate and count bits
				// are kept.
				m_flags &= NOT_COMPRESSED;
				m_compressed = m_cache;
				m_deflatedDataLength = m_inflatedDataLength;
				if (verbose) System.out.println("Not compressed: " + m_memberName + " from " + m_cache.length);
			}
		}
	}


	static class CountingOutputStream extends OutputStream {
		private int m_position;
		private OutputStream m_out;

		CountingOutputStream(OutputStream out) {
			m_out = out;
		}

		/**
		 * This is the number of bytes written so far. writeIndexAndNames uses it as m_dataStart,
		 * which must match what readIndexAndNames gets from getFilePointer.
		 */
		public int position() {
			return m_position;
		}

		public void write(byte[] b) throws IOException {
			m_position += b.length;
			m_out.write(b);
		}

		public void write(byte[] b, int off, int len)
				throws IOException {
			m_position += len;
			m_out.write(b, off, len);
		}

		public void write(int b) throws IOException {
			m_position++;
			m_out.write(b);
		}

		public void close() throws IOException {
			m_out.close();
		}
	}


	/**
	 * Interface to consolidate RandomAccessFile and BufferedRandomAccess code.
	 */
	public interface RandomAccess {
		public void close() throws IOException;
		public int read() throws IOException;
		public int read(byte[] buf) throws IOException;
		public int read(byte[] buf, int offset, int length) throws IOException;
		public void readFully(byte[] buf) throws IOException;
		public void readFully(byte[] buf, int offset, int length) throws EOFException, IOException;
		public long length() throws IOException;
		public long getFilePointer() throws IOException;
		public int readUnsignedByte() throws IOException;
		public void seek(long pos) throws IOException;
	}
}
