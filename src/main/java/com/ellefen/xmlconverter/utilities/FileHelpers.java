package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterResolver;
import com.ellefen.xmlconverter.exception.PdsSearchException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The FileHelpers class contains miscellaneous file-related helper methods.
 */
public class FileHelpers
{
    private static final String TARGET_CLASS_NAME = "com/ellefen/xmlconverter/utilities/FileHelpers.class";
    /**
     * The java system property name.
     */
    private final static String BINDIR_PROP1 = "com.ellefen.xmlconverter.bindir";
    private final static String BINDIR_PROP2 = "com.ellefen.xmlconverter.libdir";
    private final static String ROOTDIR_PROP1 = "com.ellefen.xmlconverter.rootdir";

    /**
     * All members are static; the protected constructor only lets subclasses create instances.
     */
    protected FileHelpers()
    {
    }

    /**
     * Continue reading from the stream until we get all we want
     * @param input the InputSream to read from
     * @param buffer the buffer to read into
     * @param offset the offset to start writing the data to
     * @param len the number of bytes to read 
     * @return length read
     * @throws IOException
     */
    public static int fullRead( InputStream input, byte[] buffer, int offset, int len ) throws IOException
    {
        int ret = 0;
        int totCount = 0;
        int buffLoc = offset;

        // One read may return fewer bytes than asked for, so this loops until len is reached. End
        // of stream stops it early, and the shorter count is returned, so callers must compare the
        // result with len.
        while( totCount < len ) {
            ret = input.read( buffer, buffLoc, len - totCount );
            if( ret <= 0 ) {
                break;
            } else {
                buffLoc += ret;
                totCount += ret;
            }
        }

        return totCount;
    }

    /**
     * Continue reading from Reader until we get all we want
     * @param input the reader to read from
     * @param buffer the buffer to read into
     * @param offset the offset to start writing the data to
     * @param len the number of chars to read 
     * @return length read
     * @throws IOException
     */
    public static int fullRead( Reader input, char[] buffer, int offset, int len ) throws IOException
    {
        int ret = 0;
        int totCount = 0;
        int buffLoc = offset;

        // Same loop as the stream version, counting chars; a short return means the reader ended.
        while( totCount < len ) {
            ret = input.read( buffer, buffLoc, len - totCount );
            if( ret <= 0 ) {
                break;
            } else {
                buffLoc += ret;
                totCount += ret;
            }
        }

        return totCount;
    }

    /**
     * Reads an entire file into a byte[]
     * @param path (the path of the file to read)
     * @return a byte[] containing the entire contents of the file
     * @throws IOException
     */
    public static byte[] readAllBytes(String path) throws IOException
    {
        InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            is = new FileInputStream( path );
            // doCopy leaves both streams open; the finally block closes the file even when copying
            // fails.
            doCopy( is, os );
        } finally {
            if( is != null ) is.close();
        }

        return os.toByteArray();
    }

    /**
     * Reads a file into a string
     * @param path (the path of the file to read)
     * @return a String containing the entire contents of the file
     * @throws IOException
     */
    public static String readAllString(String path) throws IOException
    {
        Reader rdr = null;
        StringWriter wtr = new StringWriter();

        try {
            // FileReader decodes with the platform default charset, so non-ASCII files can read
            // differently between machines.
            rdr = new FileReader( path );
            doCopy( rdr, wtr );
        } finally {
            if( rdr != null ) rdr.close();
        }

        return wtr.toString();
    }

    /**
     * Copy the contents of an InputStream to an OutputStream.
     * @param is input stream
     * @param os output stream
     * @exception IOException if any. This function does not close the streams.
     */
    public static void doCopy(InputStream is, OutputStream os)
    throws IOException {
        byte[] buffer = new byte[4000];
        int bytesRead = 0;

        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }

        os.flush();

        return;
    }


    /**
     * Copy the contents of a Reader to a Writer.
     * @param reader input reader
     * @param writer output writer
     * @exception IOException if any. This function does not close the readers.
     */
    public static void doCopy(Reader reader, Writer writer)
    throws IOException {
        char[] buffer = new char[4000];
        int charsRead = 0;

        while ((charsRead = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, charsRead);
        }

        writer.flush();

        return;
    }

    /**
     * Buffer the contents of an InputStream. First look at how many bytes are available and allocate
     * enough space pre-emptively
     * @param is the input stream
     * @exception an IOException if any. This function does not close the stream
     */
    public static byte[] bufferStream(InputStream is) throws IOException {
        // available() only sets the initial capacity; the buffer grows as needed, so an estimate
        // of 0 still works.
        ByteArrayOutputStream out = new ByteArrayOutputStream(is.available());
        doCopy(is, out);
        return out.toByteArray();
    }

    public static void closeQuietly( Closeable stream ) 
    {
        // A null stream is ignored, and close errors are swallowed.
        if( stream == null ) return;
        
        try {
            stream.close();
        } catch( IOException ioe ) {}
    }
    
    public static IOException createIOException( Throwable t )
    {
        // An IOException is returned as it is; any other throwable is wrapped with its message and
        // kept as the cause.
        if( t instanceof IOException ) return (IOException)t;
        
        IOException ioe = new IOException( t.getMessage() );
        ioe.initCause( t );
        
        return ioe;
    }
    
    /**
     * Strips away a leading "file:" prefix if it exists, after turning
     * backslashes into slashes and replacing %20 with spaces.
     * Supports local paths given as "file:/home/test123.xml" and
     * "file:c:/home/test123.xml".
     */
    public static String stripFile(String path) {
        if (path == null) return path;

        // first replace "%20" with spaces
        path = path.replace('\\', '/').replaceAll("%20", " ");
        // Backslashes and %20 are converted on every non-null path, not only on "file:" ones.
        int i = 0;

        // find "file:" references, and strip them
        if (path.startsWith("file:")) {
            i = 5;
            if (isUNC(path, i))
                return path.substring(i);

            // now count the number of slashes, and ignore them.
            // must be careful because "file:///localpath.xml" and "file:////remotepath.xml" are different;
            // here is the code for that:
            if (path.startsWith("//", i))
                i += 2;

            if (isUNC(path, i))
                return path.substring(i);

            for (; path.length() > i+1 && path.charAt(i) == '/'; i++) {
                // allow things like "////path.xml"
                if (path.charAt(i+1) == '/' || path.charAt(i+1) == '.')
                    continue;
                // allow things like "/c:/path.xml"
                else if (path.length() > i+2 && path.charAt(i+2) == ':' &&
                        Character.isLetter(path.charAt(i+1))) {
                    i++;
                    break;
                } else
                    break;
            }

            if (i > 0)
                path = path.substring(i);
        }

        return path;
    }

    private static boolean isUNC(String path, int i) {
        // UNC here means two slashes, a letter, then a character that is not a colon, with at
        // least five characters from i. "//c:/x" is therefore treated as a drive path.
        return (path.startsWith("//", i) && path.length() >= i+5 &&
                Character.isLetter(path.charAt(i+2)) &&
                path.charAt(i+3) != ':');
    }

    /**
     * Tells whether a URI is a reference to a local (presumably file),
     * as opposed to a reference to a remote file.
     * @param uri a URI which will be examined. It must not be
     *  stripped with stripFile().
     * @param baseURI the base URI a relative uri is checked against. Can be null.
     * @return true if the URI is a reference to a local file.
     */
    public static boolean isLocalFile(String uri, String baseURI) {
        // uri must not be null. A letter followed by a colon counts as a drive letter, not a
        // scheme.
        if (uri.startsWith("file:") ||
            uri.startsWith("/") ||
            uri.startsWith("\\") ||
            ((uri.length() >= 2) && (uri.charAt(1) == ':') 
                    && Character.isLetter(uri.charAt(0))))
            return true;

        // Any other colon marks a scheme such as "http:", so the reference is remote.
        if (uri.indexOf(':') >= 0)
            return false;

        // A relative reference takes the locality of its base; with no base it counts as local.
        if (baseURI != null)
            return isLocalFile(baseURI, null);

        return true;
    }

    /**
     * Tells whether a URI is an absolute reference - it starts with "file:",
     * /, \, or a drive letter.
     * @param uri a URI which is to be tested.
     * @return true if the URI is an absolute reference.
     */
    public static boolean isAbsolute(String uri) {
        return (uri.startsWith("file:") || uri.startsWith("/") ||
            uri.startsWith("\\") || uri.length() >= 2 && uri.charAt(1) == ':'
                    && Character.isLetter(uri.charAt(0)));
    }

    /**
     * Adds a URI to a base URI to produce the resolved local pathname.
     * Returns null if the URI or the base URI does not refer to a local file.
     *
     * @param uri a URI, with %20 replacing spaces (as in normal escaping)
     * @param baseURI the base URI; can be null
     *
     * @return the resolved pathname, or null
     */
    public static String getResolvedPathname(String uri, String baseURI) {

        // a "file:" uri only needs stripping
        if (uri.startsWith("file:"))
            return stripFile(uri);
        // otherwise, if the uri has a protocol (ie a ':'),
        // then there is nothing more to be done in the absence of protocol
        // specific handling
        else if (uri.indexOf(':') >= 2)
            return null;

        // A colon can only be at index 0 or 1 here; index 1 is taken as a drive letter.
        uri = stripFile(uri);

        // With no base, the stripped uri is returned, whether relative or not.
        if (baseURI == null)
            return uri;

        // absolute paths are returned as they are; relative ones are
        // combined with a local base
        if (uri.startsWith("/") || (uri.length() >= 2 && uri.charAt(1) == ':' &&
                Character.isLetter(uri.charAt(0))))
            return uri;
        else if (isLocalFile(baseURI, null)) {
            baseURI = stripFile(baseURI);
            return StUrl.removeDots(StUrl.combineTwo(uri, baseURI));
        }
        // A relative uri against a remote base gives null, and resolve() then falls back to URI
        // resolution.
        return null;
    }

    /**
     * Transform a reference and a base URI into a resolved reference.
     * This method will return the result in the form of a URI (or URL),
     * in a form appropriate for input into an InputSource object.
     * The results on canonicalizing the URIs vary by JVM, so this method
     * cannot be used as a generic canonicalizer.
     * @param uri a relative URI reference
     * @param baseURI a URI which has been qualified via e.g. stripFile()
     * @return the resolved URL in a usable form (with Spaces as %20)
     */
    public static String getResolvedURI(String uri, String baseURI) {
        if (baseURI == null)
            return uri;

        try {
            // java.net.URI rejects raw spaces and other illegal characters. Any failure, including
            // a base with spaces, returns the unresolved uri.
            java.net.URI URIBase = new java.net.URI(baseURI);
            return URIBase.resolve(uri).toString();
        } catch (Throwable t) {
            // if this goes awry, just return uri
            return uri;
        }
    }

    /**
     * Resolves a URI (either absolute or relative) against a base URI.
     * If both of these URIs are paths it resolves the path names, otherwise
     * it produces a URL which can be passed to an InputSource.
     * @param uri a relative URI
     * @param baseURI a URI which has been qualified via e.g. stripFile()
     * @return the resolved URL
     */
    public static String resolve(String uri, String baseURI ) {
        // The local-path result keeps spaces unescaped. The URI fallback escapes them as %20
        // because java.net.URI rejects them, so callers can get either form.
        String result;

        // try to resolve the names as local paths
        result = FileHelpers.getResolvedPathname(uri, baseURI);

        // if unsuccessful, produce a resolved URI
        if (result == null)
            result = FileHelpers.getResolvedURI(uri.replaceAll(" ", "%20"), baseURI);

        return result;
    }

    /**
     * Tries to return a canonical absolute, unescaped path
     * name, ie one that is most likely to be unique.
     * @param uri a relative URI
     * @param baseURI a URI which has been qualified via e.g. stripFile()
     * @return the canonical name
     */
    public static String getCanonical(String uri, String baseURI) {
        return StUrl.newInstance(uri, baseURI).getCanonical();
    }

    // The validated root and bin dirs
    private static String validatedRootDir = null;
    /**
     * Once set, the validated dirs are cached; nothing in this class resets them.
     */
    private static String validatedBinDir = null;

    // A list of strings that contains the attempted methods of searching
    // for the bin dir. Used for troubleshooting.
    private final static LinkedList<String> s_bindirSearchList = new LinkedList<String>();

    // Returns the search list
    public static synchronized LinkedList<String> getBinDirSearchList() {
        // Returns the live list, not a copy; the next uncached getBinDir() clears and refills it.
        return s_bindirSearchList;
    }

    // For test purposes - simulate a case where the bin dir cannot be found.
    public static boolean s_simulateBinDirFailure = false;

    public static synchronized String getBinDir() throws PdsSearchException {
        // The flag is checked before the cache, so the simulated failure happens even after a bin
        // dir was found.
        if (s_simulateBinDirFailure) {
            throw new PdsSearchException("Simulated getBinDir failure", s_bindirSearchList);
        } else {

            try {
                if (validatedBinDir != null) {
                    // We've already done this
                    return validatedBinDir;
                }
                // Only the steps of the latest search are kept.
                s_bindirSearchList.clear();

                //
                // First check to see if the system property is set.
                // Sets both validatedRootDir and validatedBinDir
                //
                String propertyName = BINDIR_PROP1;
                // BINDIR_PROP1 wins; BINDIR_PROP2 is read only when it is unset.
                String bindir = System.getProperty(propertyName);
                if (bindir == null) {
                    s_bindirSearchList.add("System property " + BINDIR_PROP1 + " is not set.");
                    propertyName = BINDIR_PROP2;
                    bindir = System.getProperty(propertyName);
                    if (bindir == null) {
                        s_bindirSearchList.add("System property " + BINDIR_PROP2 + " is not set.");
                    }
                }
                if (bindir != null) {
                    s_bindirSearchList.add("Using system property " + propertyName + "=" + bindir);
                    File bindirFile = new File(bindir);
                    if (!bindirFile.isDirectory()) {
                        s_bindirSearchList.add("\"" + bindir + "\" is not a directory.");
                    } else {
                        // Check for XMLConverters.jar in the dir.
                        File jarFile = new File(bindirFile, "XMLConverters.jar");
                        // A property dir is accepted only if it holds XMLConverters.jar; otherwise
                        // the search falls through to the class loader.
                        if (jarFile.exists()) {
                            // This must be set before getRootDir(), which may call back into
                            // getBinDir(); the cached value ends that recursion.
                            validatedBinDir = bindir;
                            s_bindirSearchList.add("Found \"" + jarFile.getAbsolutePath() + "\"");
                            // Now set validatedRootDir
                            getRootDir();
                            return bindir;
                        }
                        s_bindirSearchList.add("\"" + jarFile.getPath() + "\" does not exist.");
                    }
                }

                //
                // Try to locate "com/ellefen/xmlconverter/utilities/FileHelpers.class"
                // via a classloader; the jar holding it gives the bin dir.
                //
                s_bindirSearchList.add("Attempting ClassLoader.getResource " + TARGET_CLASS_NAME);
                URL url = FileHelpers.class.getClassLoader().getResource(TARGET_CLASS_NAME);

                s_bindirSearchList.add("ClassLoader.getResource returned: " + (url == null ? "null" : url.toString()));

                Container jar = null;
                if (url != null) {
                    // getContainerFromUrl throws on a bad URL instead of returning null.
                    jar = getContainerFromUrl(url);
                    if (!jar.isJar()) {
                        s_bindirSearchList.add("XMLConverters classes were not found in a jar.");
                    }
                }

                if ((url == null) ||
                        ((jar = getContainerFromUrl(url)) == null) ||
                        (!jar.isJar())) {

                    //
                    // Cannot find the jar
                    //
                    s_bindirSearchList.add("Unable to locate the XMLConverters lib/ directory.");
                    String msg = Translate.format("sfh.JarNotFound", BINDIR_PROP2);
                    logger.warning(msg);
                    // This RuntimeException is caught below and rethrown as a PdsSearchException
                    // carrying the search list.
                    throw new RuntimeException(msg);
                }
                // The bin dir is the directory holding the jar: "/opt/x/lib/XMLConverters.jar"
                // gives "/opt/x/lib". As above, it is cached before getRootDir() runs.
                validatedBinDir = (new File(jar.getPath())).getParent();
                getRootDir();
                return validatedBinDir;

            } catch (Exception ex) {
                // Every failure is reported together with the steps tried so far.
                throw new PdsSearchException("Unable to locate XMLConverters.jar", s_bindirSearchList, ex);
            }
        }
    }

    public static synchronized String getRootDir() throws PdsSearchException {
        if (validatedRootDir != null) {
            // Already done
            return validatedRootDir;
        }
        // The root dir property is used as given, with no directory check, and overrides the bin
        // dir.
        String rootdir = System.getProperty(ROOTDIR_PROP1);
        if (rootdir != null) {
            validatedRootDir = rootdir;
            return rootdir;
        }
        // This may throw PdsSearchException when no bin dir can be found.
        File f = new File(getBinDir());
        String dirname = f.getName();
        File parentFile = f.getParentFile();
        if (dirname != null && parentFile != null) {
            // A bin dir named bin, lib, Debug or Release, in any case, maps to its parent:
            // "/opt/x/lib" gives the root "/opt/x". Any other name is used itself.
            if (dirname.equalsIgnoreCase("bin") ||
                dirname.equalsIgnoreCase("lib") ||
                dirname.equalsIgnoreCase("Debug") ||
                dirname.equalsIgnoreCase("Release")) {
                // Use the parent dir
                f = parentFile;
            }
        }
        validatedRootDir = f.getAbsolutePath();
        return validatedRootDir;
    }

    /*
     * Uses the directory of the given container as the bin dir if it
     * looks like one and no bin dir has been validated yet.
     */
    public static synchronized void binDirHint(Container pds) {
        // The first bin dir found, by search or by hint, wins.
        if (validatedBinDir != null) {
            // Already set
            return;
        }
        // The directory qualifies if it holds XMLConverters.jar or an entry named CustomEDI.
        if ((new File(pds.getDirectory(), "XMLConverters.jar")).exists() ||
            (new File(pds.getDirectory(), "CustomEDI")).exists()) {
            // It looks like a bindir also; failures to find the root dir
            // are ignored here.
            validatedBinDir = pds.getDirectory().getPath();
            try {
                // The bin dir stays set even when the root dir cannot be found.
                getRootDir();
            } catch (PdsSearchException pdsex) {
            }
        }
    }

    /**
     * Utility method to figure out what jar we are looking at
     */
    public static Container getContainerFromUrl(URL url) {
        try {
            boolean isJar = false;
            String urlString = url.toString();
            // "jar:file:/opt/x/lib/XMLConverters.jar!/com/..." loses "jar:" here and everything
            // from "!" below, leaving "file:/opt/x/lib/XMLConverters.jar".
            if (urlString.startsWith("jar:")) {
                isJar = true;
                urlString = urlString.substring(4);
            }
            String pathname;
            if (urlString.indexOf("!") > 0) {
                isJar = true;
                urlString = urlString.substring(0, urlString.indexOf("!"));
            }
            // java.net.URI rejects raw spaces, so such strings are parsed as a URL instead.
            // getSchemeSpecificPart() decodes escapes such as %20; URL.getPath() does not.
            if (urlString.indexOf(" ") < 0) {
                // It is a URI
                java.net.URI uri = new java.net.URI(urlString);
                pathname = uri.getSchemeSpecificPart();
            } else {
                // It is a URL with spaces
                url = new URL(urlString);
                pathname = url.getPath();
            }
            // url is still the caller's URL unless the space branch replaced it. A "jar:...!" URL
            // is therefore marked by the tests above, not by this one.
            if (url.toString().endsWith(".jar")) {
                isJar = true;
            }
            return new Container(pathname, isJar);
        } catch (Throwable t) {
            // Every failure becomes a RuntimeException; null is never returned.
            String msg = Translate.format("sfh.JarNotFound", BINDIR_PROP2);
            logger.severe(msg + " " + t.toString());
            throw new RuntimeException(msg, t);
        }
    }

    public static class Container {

        private String m_path;
        private boolean m_isJar;
        private File m_file;

        /**
         * The File is built once from the path; getDirectory() is null when the path has no
         * parent.
         */
        public Container(String path, boolean isJar) {
            m_path = path;
            m_isJar = isJar;
            m_file = new File(m_path);
        }

        public boolean isJar() {
            return m_isJar;
        }

        public String getPath() {
            return m_path;
        }

        public File getDirectory() {
            return m_file.getParentFile();
        }

        public File getFile() {
            return m_file;
        }
    }

   /**
     * This method exists to create XMLReaders without tightly-coupling
     * XMLConverters to Xerces.
     * <p>It first attempts to use XMLReaderFactory. Failing this,
     * it will use whatever parser is set in the system property
     * org.xml.sax.driver, then Apache Crimson and finally Xerces.</p>
     */
    public static XMLReader createXMLReader() throws SAXException {
        XMLReader reader;
        // The property is read up front for the fallbacks below; XMLReaderFactory itself also
        // consults it first.
        String className = System.getProperty("org.xml.sax.driver");

        try {
            // Each failure, Errors included, is swallowed and the next candidate tried. A
            // SAXException is thrown only when all of them fail.
            reader = XMLReaderFactory.createXMLReader();
            return reader;
        } catch (Throwable t) {
        };

        if (className != null) {
            try {
                return createXMLReader(className);
            } catch (Throwable t2) {
            };
        }

        try {
            return createXMLReader("org.apache.crimson.parser.XMLReaderImpl");
        } catch (Throwable t2) {
        };

        try {
            return createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        } catch (Throwable t2) {
        };

        try {
            return createXMLReader("org.apache.xerces.parsers.SAXParser");
        } catch (Throwable t2) {
        };

        String msg = "Unable to create an XMLReader. Check the system property " + "org.xml.sax.driver and your classpath";
        throw new SAXException(msg);
    }

    private static XMLReader createXMLReader(String className) throws SAXException {
        try { // use reflection to load driver
            // The class needs a public no-arg constructor and must implement XMLReader. Any
            // failure, including a ClassCastException, becomes a SAXException holding only the
            // message.
            return (XMLReader) Class.forName(className).newInstance();
        } catch (Throwable t) {
            throw new SAXException(t.toString());
        }
    }

    /*
     * ConverterFactory and ConverterResolver are created once and cached
     */
    private static ConverterFactory s_factory = null;
    private static ConverterResolver s_resolver = null;

    public static synchronized ConverterResolver getStaticResolver() {
        // Both are created lazily and only once. The method is synchronized, so concurrent callers
        // share one factory and one resolver.
        if (s_factory == null) {
            s_factory = new ConverterFactory();
        }
        if (s_resolver == null) {
            s_resolver = s_factory.newResolver();
        }
        return s_resolver;
    }
    
    private final static Logger logger = Logger.getLogger("com.ellefen.xmlconverter");    
}
