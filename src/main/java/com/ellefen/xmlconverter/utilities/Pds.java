/*
 * Command-line driver for .pds archives. main hands the arguments to parseArgs, which reads the
 * first argument as a string of single-character flags and, when 'f' is seen, takes the archive
 * path from the next argument. It then runs one mode, picked in a fixed priority order: create,
 * list, update, extract, index test, then compare test. Create walks directories and adds files to
 * a PdsFile, storing a link instead of a copy when the same text was already added. The index and
 * compare tests check name lookup ordering and stored content against disk, counting failures in
 * the shared static m_errorCount, which main turns into exit status 1.
 */
package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.SegmentDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Pds Class supports command line functionality for .pds files created by the PdsFile Class.
 * <br/>Run the class with parameter ?, eg: pds ?<br/>
 * This accepts flags such as:
 * <ul>
 * <li> 'c' for create using a list of files. You can supply a list of filenames or directornames.
 * 
 * <li> 't' for list (table of contents). If verbose is also set, you will get additional info.
 * </ul>
 */
public class Pds {

	/**
	 * Index of the next argument to consume; parseArgs moves it past the flag string and the
	 * archive name, and the run methods read any remaining arguments from here.
	 */
	int m_argIdx = 0;
	boolean m_verbose;
	boolean m_create;
	boolean m_update;
	boolean m_list;
	boolean m_extract;
	boolean m_extractAll;
	boolean m_indexTest;
	boolean m_compareTest;
	boolean m_propertiesStrip;
	/**
	 * Cleared by the 'B' flag; passed with m_doSort (set by 'S') to saveChanges when creating an
	 * archive.
	 */
	boolean m_tryCompress = true;
	boolean m_doSort = false;

	String m_binName;
	String[] m_args;
	/**
	 * Static so that main can read it after the instance methods return; any non-zero count makes
	 * the process exit with status 1.
	 */
	static int m_errorCount = 0;

	/**
	 * Any exception from parsing or from a mode is printed and counted rather than propagated, so
	 * it ends in exit status 1 like other counted errors.
	 */
	public static void main(String[] args) throws IOException {
		try {
			Pds app = new Pds();
			app.parseArgs(args);
		} catch (Exception e) {
			printLine("Threw Exception: " + e);
			m_errorCount++;
		}
		if (m_errorCount != 0)
			System.exit(1);
	}

	void parseArgs(String[] args) throws IOException {
		m_args = args;
		if (args.length <= m_argIdx) {
			Usage();
		} else {
			// The first argument is always the flag string, and flags may be combined in any
			// order; for example "cvf" sets create and verbose and reads the archive name from the
			// following argument.
			String flags = args[m_argIdx++];
			if (flags == "/?" || flags == "?")
				Usage();
			for (int flagIdx = 0; flagIdx < flags.length(); flagIdx++) {
				switch (flags.charAt(flagIdx)) {
				case 'v':
					m_verbose = true;
					break;
				case 'c':
					m_create = true;
					break;
				case 't':
					m_list = true;
					break;
				case 'u':
					m_update = true;
					break;
				case 'x':
					m_extract = true;
					break;
				case 'i':
					m_indexTest = true;
					break;
				case 'C':
					m_compareTest = true;
					break;
				case 'p':
					m_propertiesStrip = true;
					break;
				case 'f':
					if (m_argIdx >= args.length) {
						Usage();
						return;
					}
					// For "cvf out.pds dir", m_argIdx moves from 1 to 2 here, leaving dir for the
					// create mode to read.
					m_binName = args[m_argIdx++];
					break;
				case 'B':
					m_tryCompress = false;
					break;
				case 'S':
					m_doSort = true;
					break;
				}
			}
			// Only the first set mode in this order runs, so "ct" creates and ignores the list
			// flag; 'v', 'p', 'B' and 'S' only modify a mode and on their own fall through to
			// Usage.
			if (m_create)
				runCreate();
			else if (m_list)
				runList();
			else if (m_update)
				runUpdate();
			else if (m_extract)
				runExtract();
			else if (m_indexTest)
				runIndexTest();
			else if (m_compareTest)
				runCompareTest();
			else
				Usage();
		}
	}

	/**
	 * Prints the command summary and ends the JVM with status 1, so no caller continues after it.
	 */
	private void Usage() {
		printLine("Usage: ");
		printLine("pds cf <binFileName> [<file-or-dirname>]...");
		printLine("pds cvf <binFileName> [<file-or-dirname>]...");
		printLine("pds xf <binFileName> [<filename>...]");
		printLine("pds xvf <binFileName> [<filename>...]");
		printLine("pds tf <binFileName>");
		printLine("pds tvf <binFileName>");
		printLine(" if the v flag is supplied, it might be more verbose.");
		printLine(" if the p flag is supplied, the .properties filename suffix will be stripped.");
		printLine(" eg: pds cvpf <pdsName> <dirname>...");
		System.exit(1);
	}

	/**
	 * Builds a new archive from the directories named in the remaining arguments, or from the
	 * current directory if none are given. Nothing is written until saveChanges at the end.
	 */
	private void runCreate() throws IOException {
		File fInfo = new File(m_binName);
		PdsFile pdsFile = PdsFile.create(fInfo);
		Hashtable<String, String> uniqueFiles = new Hashtable<String, String>(20000);
		if (m_argIdx >= m_args.length) {
			File wkdir = new File(".");
			// Without a file list the current directory is scanned, so the archive must live
			// elsewhere to stay out of the tree being added; the check is skipped with 'p', since
			// only .properties files are then taken.
			if (wkdir.getCanonicalPath().equals(fInfo.getAbsoluteFile().getParentFile().getCanonicalPath()) && !m_propertiesStrip) {
				printLine("If you do not give a file list, the target .pds must be in a different directory");
				System.exit(1);
			}
			runCreateFromDirectory(new File("."), pdsFile, uniqueFiles);
		} else {
			while (m_argIdx < m_args.length) {
				File dirInfo = new File(m_args[m_argIdx]);
				// Each explicit argument must be a directory; a plain file name raises an
				// IOException that main reports and counts.
				if (!dirInfo.isDirectory())
					throw new IOException(m_args[m_argIdx] + " not found or not a directory.");
				runCreateFromDirectory(dirInfo, pdsFile, uniqueFiles);
				m_argIdx++;
			}
		}
		pdsFile.saveChanges(m_verbose, m_tryCompress, m_doSort);
	}

	/**
	 * Adds every file of a directory before visiting any of its subdirectories, then recurses into
	 * each one; directories named .svn are skipped along with their contents.
	 */
	private void runCreateFromDirectory(File dirInfo, PdsFile pdsFile, Hashtable<String, String> uniqueFiles)
			throws IOException {

		String dirName = dirInfo.getName();
		if (dirName.equals(".svn") || dirName.endsWith("\\.svn"))
			return;

		// listFiles returns null for an unreadable directory or a non-directory; both loops then
		// do nothing.
		File[] fileList = dirInfo.listFiles();

		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isFile()) {
					runCreateOne(dirInfo, fileList[i], pdsFile, uniqueFiles);
				}
			}
		}

		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					runCreateFromDirectory(fileList[i], pdsFile, uniqueFiles);
				}
			}
		}

	}

	private void runCreateOne(File dirInfo, File fInfo, PdsFile pdsFile, Hashtable<String, String> uniqueFiles)
			throws IOException {

		// Entry names use only the file name, not its directory path.
		String filename = fInfo.getName();
		if (m_propertiesStrip) {
			if (!filename.endsWith(".properties"))
				return;
			// With 'p', a file such as msgs.properties becomes entry msgs, and files without that
			// suffix are not added.
			filename = filename.substring(0, filename.length() - ".properties".length());
		}
		String data = FileHelpers.readAllString(fInfo.getPath());
		// Keyed by the full file text: a file whose content matches an earlier one is added as a
		// link to that earlier entry name instead of a second copy.
		if (uniqueFiles.containsKey(data))
			pdsFile.addPdsLink(filename, uniqueFiles.get(data));
		else {
			uniqueFiles.put(data, filename);
			pdsFile.addPdsEntry(filename, fInfo);
		}
	}

	/**
	 * Lists entries in stored position order, adding length and position with 'v'; any argument
	 * after the archive name prints usage.
	 */
	private void runList() throws IOException {
		if (m_argIdx < m_args.length)
			Usage();
		File fInfo = new File(m_binName);
		PdsFile pdsFile = new PdsFile(fInfo);
		for (int i = 0; i < pdsFile.size(); i++) {
			if (m_verbose)
				printLine(pdsFile.getEntryName(i) + " " + pdsFile.getEntryLength(i) + " " + pdsFile.getEntryPosition(i));
			else
				printLine(pdsFile.getEntryName(i));
		}
		pdsFile.close();
	}

	private void runUpdate() throws IOException {
		if (m_argIdx >= m_args.length)
			Usage();
		throw new IOException("Sorry, update is not implemented yet");
	}

	/**
	 * With no names after the archive, writes every entry to the current directory. Entries whose
	 * second character is 'G' or 'S' hold binary definitions and are written in text form; others
	 * are copied byte for byte.
	 */
	private void runExtract() throws IOException {
		if (m_argIdx == m_args.length) {
			m_extractAll = true;
			File fInfo = new File(m_binName);
			PdsFile pdsFile = new PdsFile(fInfo);
			byte[] buf = new byte[BUFSIZE];
			for (int i = 0; i < pdsFile.size(); i++) {
				String name = pdsFile.getEntryName(i);
				// Looking each name up again confirms that lookup returns the position the entry
				// was read from; a mismatch stops extraction with an IOException.
				int idx = pdsFile.getPdsIndex(name);
				if (idx != i) {
					throw new IOException(Translate.format("pds.internal1", name, Translate.makeString(i),
							Translate.makeString(idx)));
				}
				File outFile = extractTarget(name);
				if (name.charAt(1) == 'G') {
					// entry is binary message data, written out in text format
					byte[] bytes = pdsFile.getBinaryData(idx);
					MessageDefinition msgDef = new MessageDefinition(bytes);

					// convert to text
					String data = msgDef.toString();
					Writer wtr = new FileWriter(outFile);
					wtr.write(data);
					wtr.close();
				} else if (name.charAt(1) == 'S') {
					// entry is seg data - read in binary data and output as text
					byte[] bytes = pdsFile.getBinaryData(idx);
					Map<String, SegmentDefinition> map = SegmentDefinition.convertBinaryToCollection(bytes);
					Writer wtr = new FileWriter(outFile);
					SegmentDefinition.serializeCollectionToWriter(wtr, map);
					wtr.close();
				} else {
					InputStream inStream = pdsFile.getInputStream(idx);
					OutputStream outStream = new FileOutputStream(outFile);
					int count;
					// Copies in BUFSIZE chunks until read returns 0 or -1.
					while ((count = inStream.read(buf, 0, BUFSIZE)) > 0)
						outStream.write(buf, 0, count);
					outStream.close();
					inStream.close();
				}
				if (m_verbose)
					printLine(name);
			}
			pdsFile.close();
			return;
		}
		throw new IOException("Sorry, extract with a file list is not implemented yet");
	}

	/**
	 * Resolves the entry name against the canonical current directory and rejects any result not
	 * beneath it, so a name like ../x cannot place a file outside. The separator is appended to
	 * the prefix so that a sibling such as /work2 does not match base /work.
	 */
	private static File extractTarget(String name) throws IOException {
		File base = new File(".").getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!target.getPath().startsWith(prefix))
			throw new IOException("Entry name " + name + " is outside the extract directory.");
		return target;
	}

	/**
	 * Checks getPdsIndex against stored order: every real name must map to its own position.
	 * Variants made by trimming one to three trailing characters, or by appending one or two
	 * characters from addOns, must be rejected with a fitting insertion point.
	 */
	private void runIndexTest() throws IOException {
		if (m_argIdx < m_args.length)
			Usage();
		File fInfo = new File(m_binName);
		PdsFile pdsFile = new PdsFile(fInfo);
		printLine("Testing getPdsIndex(name) for " + pdsFile.size() + " valid names.");
		// Holds every real name so tryName can skip variants that happen to be real entries.
		Hashtable<String, String> allNames = new Hashtable<String, String>(pdsFile.size());
		for (int i = 0; i < pdsFile.size(); i++) {
			String name = pdsFile.getEntryName(i);
			int idx = pdsFile.getPdsIndex(name);
			if (idx != i) {
				printLine(Translate.format("pds.internal1", name, Translate.makeString(i), Translate.makeString(idx)));
				m_errorCount++;
			}
			allNames.put(name, name);
		}
		for (int shorten = 1; shorten <= 3; shorten++) {
			printLine("Testing names shortened by " + shorten + " characters");
			for (int i = 0; i < pdsFile.size(); i++) {
				String name = pdsFile.getEntryName(i);
				if (name.length() > shorten)
					tryName(name.substring(0, name.length() - shorten), allNames, pdsFile);
			}
		}
		// Appended characters include a control character, space, punctuation, digits, letters and
		// DEL, so variants sort around and between existing names.
		String addOns = "\003 %01234ABCDEFabcdef_\177";
		printLine("Testing names lengthened by 1 character");
		for (int i = 0; i < pdsFile.size(); i++) {
			String name = pdsFile.getEntryName(i);
			for (int addOn = 0; addOn < addOns.length(); addOn++)
				tryName(name + addOns.charAt(addOn), allNames, pdsFile);
		}
		printLine("Testing names lengthened by 2 characters");
		for (int i = 0; i < pdsFile.size(); i++) {
			String name = pdsFile.getEntryName(i);
			for (int addOn1 = 0; addOn1 < addOns.length(); addOn1++) {
				for (int addOn2 = 0; addOn2 < addOns.length(); addOn2++)
					tryName(name + addOns.charAt(addOn1) + addOns.charAt(addOn2), allNames, pdsFile);
			}
		}
	}

	/**
	 * A missing name must give a negative result whose bitwise complement is the insertion point;
	 * for example -3 means position 2, so entry 1 must compare lower and entry 2 higher by
	 * byteCompare.
	 */
	private void tryName(String name, Hashtable<String, String> allNames, PdsFile pdsFile) {
		if (allNames.containsKey(name))
			return;
		int idx = pdsFile.getPdsIndex(name);
		if (idx >= 0) {
			printLine("Error, name " + name + " should not have been found, but was found at idx=" + idx);
			printLine("The actual entry at that location is " + pdsFile.getEntryName(idx));
			m_errorCount++;
			return;
		}
		int insertloc = ~idx;
		if (pdsFile.size() == 0) {
			if (insertloc == -1)
				return;
			printError("Error, name %1 returned ~%2, expected ~0.", name, insertloc);
			return;
		}
		if (insertloc > pdsFile.size()) {
			printError("Error, name %1 returned ~%2 which is too large.", name, Translate.makeString(insertloc));
			return;
		}
		if (insertloc > 0) {
			String lowerName = pdsFile.getEntryName(insertloc - 1);
			if (PdsFile.byteCompare(name, lowerName) <= 0) {
				printError("Error, name %1 indicated after %2, but it is not larger.", name, lowerName);
				return;
			}
		}
		if (insertloc < pdsFile.size()) {
			String higherName = pdsFile.getEntryName(insertloc);
			if (PdsFile.byteCompare(name, higherName) >= 0) {
				printError("Error, name %1 indicated before %2, but it is not smaller.", name, higherName);
				return;
			}
		}
	}

	/**
	 * Compares archive entries with files on disk. Each remaining argument is either a directory
	 * walked recursively or a file resolved against the current directory, and with no arguments
	 * the current directory is walked. Prints how many files were compared.
	 */
	public void runCompareTest() throws IOException {
		File fInfo = new File(m_binName);
		PdsFile pdsFile = new PdsFile(fInfo);
		int fileCount = 0;
		if (m_argIdx >= m_args.length) {
			File wkdir = new File(".");
			if (wkdir.getCanonicalPath().equals(fInfo.getCanonicalPath()) && !m_propertiesStrip) {
				printLine("If you do not give a file list, the target .pds must be in a different directory");
				System.exit(1);
			}
			fileCount += runCompareFromDirectory(".", pdsFile);
		} else {
			while (m_argIdx < m_args.length) {
				if (new File(m_args[m_argIdx]).isDirectory())
					fileCount += runCompareFromDirectory(m_args[m_argIdx], pdsFile);
				else
					fileCount += runCompareOne(new File("."), m_args[m_argIdx], pdsFile);
				m_argIdx++;
			}
		}
		printLine("Compared " + fileCount + " files.");
	}

	/**
	 * Unlike the create walk, files and subdirectories are visited in listFiles order and .svn
	 * directories are not skipped.
	 */
	private int runCompareFromDirectory(String dirName, PdsFile pdsFile) throws IOException {
		int fileCount = 0;
		File dirInfo = new File(dirName);
		File[] fileList = dirInfo.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isFile())
				fileCount += runCompareOne(dirInfo, fileList[i].getName(), pdsFile);
			else if (fileList[i].isDirectory())
				fileCount += runCompareFromDirectory(fileList[i].getCanonicalPath(), pdsFile);
		}
		return fileCount;
	}

	/**
	 * Loads the entry named after the file, renders both sides as comparable text and reports the
	 * first difference. Returns 1 when a comparison ran, or 0 when the file is missing or is
	 * skipped under 'p'; a name absent from the archive throws.
	 */
	private int runCompareOne(File dirInfo, String filepattern, PdsFile pdsFile) throws IOException {
		File[] fileList = new File[1];
		fileList[0] = new File(dirInfo, filepattern);
		int fileCount = 0;
		if (!fileList[0].isFile()) {
			printLine(Translate.msgd("File %1 not found.", new String[] { filepattern }));
			m_errorCount++;
		} else {
			for (int i = 0; i < fileList.length; i++) {
				String externalData = "";
				String filename = fileList[i].getName();
				if (m_propertiesStrip) {
					if (!filename.endsWith(".properties"))
						continue;
					filename = filename.replaceAll(".properties", "");
				}
				int idx = pdsFile.getPdsIndex(filename);
				if (idx < 0)
					throw new RuntimeException("The entry " + filename + " was not found in the .pds file.");
				String internalData;
				// The message definition is rendered with toString and compared with the file
				// after removing lines that start with '!' or '#' and ending every kept line with
				// CRLF.
				if (filename.charAt(1) == 'G') {
					if (!pdsFile.isBinaryData(idx))
						throw new RuntimeException("Entry " + filename + " should be binary but is not.");
					MessageDefinition msgDef = new MessageDefinition(pdsFile.getBinaryData(idx));
					internalData = msgDef.toString();
					BufferedReader rdr = null;
					try {
						rdr = new BufferedReader(new FileReader(fileList[i]));
						String inline;
						while ((inline = rdr.readLine()) != null) {
							if (inline.startsWith("!") || inline.startsWith("#"))
								continue;
							externalData = externalData + inline + "\r\n";
						}
					} finally {
						if (rdr != null)
							rdr.close();
					}
				} else if (filename.charAt(1) == 'S') {
					// The stored segment definitions are serialized and compared with the text
					// file rebuilt below into the same layout.
					if (!pdsFile.isBinaryData(idx))
						throw new RuntimeException("Entry " + filename + " should be binary but is not.");
					Map<String, SegmentDefinition> map = SegmentDefinition.convertBinaryToCollection(pdsFile
							.getBinaryData(idx));
					StrBuilderWriter sbw = new StrBuilderWriter();
					SegmentDefinition.serializeCollectionToWriter(sbw, map);
					internalData = sbw.toString();

					// Rebuild the text file in serialized order, keeping only the base entries and their
					// .D, .F, .L, .P, .V and .number suffixes; other upper-case suffixes are dropped
					Set<String> baseNames = new TreeSet<String>();
					Map<String, String> xmap = new HashMap<String, String>();
					sbw = new StrBuilderWriter();
					BufferedReader rdr = null;
					try {
						rdr = new BufferedReader(new FileReader(fileList[i]));
						String inline;
						while ((inline = rdr.readLine()) != null) {
							if (inline.trim().length() == 0)
								continue;
							if (inline.startsWith("!") || inline.startsWith("#"))
								continue;
							// A dot counts as a suffix separator only before the first '=';
							// "AB.D=x.y" gives base AB and suffix D, while "AB=x.y" is a base
							// entry.
							int equals = inline.indexOf('=');
							int dot = inline.indexOf('.');
							if (dot != -1 && dot > equals)
								dot = -1;
							if (dot == -1) {
								baseNames.add(inline.substring(0, equals));
								xmap.put(inline.substring(0, equals), inline.substring(equals + 1));
								continue;
							}
							String m = inline.substring(dot + 1, equals);
							// Keys with lower-case or other non-numeric suffixes are stored but
							// never written, since only the D, F, L, P, V and numbered keys are
							// emitted below.
							if (m.charAt(0) >= 'A' && m.charAt(0) <= 'Z' && "DFLPV".indexOf(m.charAt(0)) == -1)
								continue;
							baseNames.add(inline.substring(0, dot));
							xmap.put(inline.substring(0, equals), inline.substring(equals + 1));
						}
					} finally {
						if (rdr != null)
							rdr.close();
					}
					// The TreeSet yields base names in String order, and each base line is written
					// even when the file had no line of its own for it, with an empty value.
					for (String s : baseNames) {
						sbw.append(s).append('=').append(xmap.get(s) == null ? "" : xmap.get(s)).append("\r\n");
						String k, v;
						k = s + ".D";
						v = xmap.get(k);
						if (v != null)
							sbw.append(k).append('=').append(v).append("\r\n");
						k = s + ".F";
						v = xmap.get(k);
						if (v != null)
							sbw.append(k).append('=').append(v).append("\r\n");
						k = s + ".L";
						v = xmap.get(k);
						if (v != null)
							sbw.append(k).append('=').append(v).append("\r\n");
						k = s + ".P";
						v = xmap.get(k);
						if (v != null)
							sbw.append(k).append('=').append(v).append("\r\n");
						k = s + ".V";
						v = xmap.get(k);
						if (v != null)
							sbw.append(k).append('=').append(v).append("\r\n");

						// Numbered suffixes are emitted from 1 upward and stop at the first gap,
						// so AB.1 and AB.3 without AB.2 writes only AB.1.
						int step = 1;
						while (true) {
							k = s + "." + step;
							v = xmap.get(k);
							if (v == null)
								break;
							sbw.append(k).append('=').append(v).append("\r\n");
							step++;
						}
					}
					externalData = sbw.toString();
				} else {
					// Other entries must be non-binary and are compared as decoded text, read with
					// the platform default charset on both sides.
					if (pdsFile.isBinaryData(idx))
						throw new RuntimeException("Entry " + filename + " should not be binary but is.");
					Reader rdr = null;
					try {
						rdr = new InputStreamReader(pdsFile.getInputStream(idx));
						internalData = readToEnd(rdr);
						rdr.close();
						rdr = new FileReader(fileList[i]);
						externalData = readToEnd(rdr);
					} finally {
						rdr.close();
					}
				}
				if (!internalData.equals(externalData)) {
					int lineNum = 1;
					int charNum = 1;
					boolean different = (internalData.length() != externalData.length());
					int charPos;
					for (charPos = 0; charPos < Math.min(internalData.length(), externalData.length()) && !different; charPos++) {
						char ic = internalData.charAt(charPos);
						char xc = externalData.charAt(charPos);
						// lineNum and charNum track the 1-based line and column of the reported
						// position.
						if (ic == '\n') {
							lineNum++;
							charNum = 1;
						}
						// A '0' in the stored text right after '?' or '!' is treated as equal to a
						// '*' at the same place in the file.
						if (charPos > 0 && (internalData.charAt(charPos - 1) == '?' || internalData.charAt(charPos - 1) == '!') && ic == '0'
								&& xc == '*')
							xc = ic;
						if (ic != xc)
							different = true;
						charNum++;
					}
					if (different) {
						m_errorCount++;
						printLine("====================");
						printLine();
						printLine("Data mismatch at " + charPos + " (" + lineNum + ", " + charNum + ") in " + filename);
						printLine("internal data length=" + internalData.length());
						printLine(internalData);
						printLine("external data length=" + externalData.length());
						printLine(externalData);
						printLine();
					}
				}
				fileCount++;
			}
		}
		return fileCount;
	}

	/**
	 * Both overloads print a message whose %1 and %2 are filled by Translate.msgd and add one to
	 * m_errorCount; this one turns the number into a string first.
	 */
	private void printError(String format, String str1, int int1) {
		printLine(Translate.msgd(format, str1, Translate.makeString(int1)));
		m_errorCount++;
	}

	private void printError(String format, String str1, String str2) {
		printLine(Translate.msgd(format, str1, str2));
		m_errorCount++;
	}

	/**
	 * Reads 1000 characters at a time until read returns 0 or -1; the caller closes the reader.
	 */
	private String readToEnd(Reader rdr) throws IOException {
		char[] buffer = new char[1000];
		StrBuilder builder = new StrBuilder(1000);
		int ret;
		while ((ret = rdr.read(buffer, 0, 1000)) > 0)
			builder.append(buffer, 0, ret);
		return builder.toString();
	}

	private static void printLine(String s) {
		System.out.println(s);
	}

	private static void printLine() {
		System.out.println();
	}

	/**
	 * Chunk size for byte-for-byte extraction.
	 */
	private final static int BUFSIZE = 8000;
}
