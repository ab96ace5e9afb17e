/*
 * Command-line entry point that turns switch-style arguments into one converter run through
 * ConverterFactory. main scans the arguments into mode flags, a Source, a Result and an adapter
 * name, validates the combination, then repeats the selected operation the requested number of
 * times. Invalid combinations go to usage, which prints help and ends the JVM. The autosef mode
 * runs a to-XML conversion with EDICodelistScanner as the listener, discards the XML and writes
 * the collected codelist values as a SEF-style text file. The scanner holds its findings across
 * that single conversion, so it must be read only after convert returns.
 */
package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.ConverterLicenseException;
import com.ellefen.xmlconverter.meta.SegmentDetails;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.NullOutputStream;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.version.Version;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Command line interface to the XML Converters. <p>
 */

public class CmdLine
{
  /**
   * Process command line parameters. <p>
   */

  public static void main( String[] args )
  {
    // Mode flags. Several may be set at once; the if/else chain in the run loop uses the first one
    // in the order to, from, autosef, schema, html, xquery, sample.
    boolean   doToXml      = false;
    boolean   doFromXml    = false;
    boolean   doSchema     = false;
    boolean   doAnalyze    = false;
    boolean   doXQuery     = false;
    boolean   doSample       = false;
    boolean   doHtml        = false;

    Source    source       = null;
    Result    reportOut    = null;
    Source    reportIn     = null;
    Result    result       = null;

    String    adapter      = null;
    boolean   timer        = false;
    boolean   doAutoSEF    = false;
    int       times        = 1;

    File      tempFile     = null;

    // Boxed so that "neither /edi nor /xml" (null) can be told apart from an explicit choice.
    Boolean   asEDI        = null;

    try {
      ConverterFactory factory = new ConverterFactory();

      for (int i=0; i<args.length; ++i)
      {
        // Only the copy used for switch matching is lowercased. Values read through args[i] keep
        // their case, so file names and adapter names pass through unchanged.
        String arg = args[i].toLowerCase();

        // Checked before the other switches, so /version prints and returns even if other switches
        // follow. Switches before it have already been parsed but are never used.
        if (matches(arg, "vers")) {
          Version.main(new String[] {});
          return;
        }

        // Matching is by prefix after a slash or dash, so "/tofile" also selects this mode.
        if (matches(arg, "to"))           doToXml = true;
        else if (matches(arg, "from"))     doFromXml = true;
        else if (matches(arg, "schema"))     doSchema = true;
        else if (matches(arg, "html"))     doHtml = true;
        else if (matches(arg, "xquery"))     doXQuery = true;
        else if (matches(arg, "sample"))  doSample = true;
        else if (matches(arg, "analyze"))      doAnalyze = true;
        else if (matches(arg, "report")){
          // Switches that take a value consume the next argument through ++i. A missing value
          // throws ArrayIndexOutOfBoundsException, which the generic catch prints. The report is
          // written through reportOut and read back through reportIn, which uses the same
          // canonical system id.
          reportOut = new StreamResult(StUrl.newInstance(args[++i], (String)null).getCanonical());
          reportIn = new StreamSource(reportOut.getSystemId());
        }
        else if (matches(arg, "in")) {
          // A lone "-" selects standard input instead of a file or URL.
          if (args[++i].equals("-"))
            source = new StreamSource(System.in);
          else
            source = new StreamSource(StUrl.newInstance(args[i], (String)null).getCanonical());
        }
        else if (matches(arg, "out")) {
          result = new StreamResult(StUrl.newInstance(args[++i], (String)null).getCanonical());
        }
        else if (matches(arg, "adapter") || matches(arg, "converter")) {
          adapter = args[++i];
        }
        else if (matches(arg, "timer")) {
          timer = true;
        }
        else if (matches(arg, "times")) {
          // Values below 1 are raised to 1, so "/times 0" still runs once. A non-number throws
          // NumberFormatException.
          times = Math.max(1, Integer.parseInt(args[++i]));
        }
        else if (matches(arg, "autosef")) {
          doAutoSEF = true;
        }
        else if (arg.startsWith("adapter:") || arg.startsWith("converter:")) {
          // The unprefixed forms such as "adapter:EDI" keep the whole original argument, prefix
          // included. autosef strips that prefix again.
          adapter = args[i];
        }
        else if (matches(arg, "edi")) {
          asEDI = true;
        }
        else if (matches(arg, "xml")) {
          asEDI = false;
        }
        else {
          // Any unrecognised argument ends the program here, because usage calls System.exit.
          usage();
        }
      }

      // autosef needs no /converter switch; it defaults to the EDI adapter.
      if (doAutoSEF && (adapter == null))
        adapter = "EDI";

      if (!doToXml && !doFromXml && !doSchema && !doAutoSEF && !doHtml && !doXQuery
          && !doSample) {
        usage();
      }

      if (adapter == null) {
        usage();
      }

      // A source is required for to, from and autosef. The generator modes accept it as optional.
      if ((source == null) && !doSchema && !doHtml && !doXQuery && !doSample) {
        usage();
      }

      // /edi and /xml are allowed only with /sample, and /sample requires one of them. That makes
      // asEDI non-null when the sample branch unboxes it.
      if ( !doSample && (asEDI != null) )
        usage();

      if ( doSample && (asEDI == null) )
        usage();

      // Without /out, every mode writes to standard output. This keeps result a StreamResult,
      // which autosef relies on when it casts it.
      if (result == null) {
        result = new StreamResult(System.out);
      }

      // Analysis always needs a report target. Without /report, a temporary file is used and
      // deleted in the finally block.
      if (doAnalyze && (reportOut == null)) {
        tempFile = File.createTempFile("XMLC", ".xml");
        reportOut = new StreamResult(tempFile);
        reportIn = new StreamSource(tempFile);
      }

      if (doAnalyze && !doToXml) {
        System.err.println("The /analyze option may only be used with the /to option");
        usage();
      }

      Date t1 = new Date();

      while (times-- > 0)
      {
        // The factory creates a new converter on each pass of the times loop, while source and
        // result are reused.
        if (doToXml) {
          if (doAnalyze) {
            ConvertToXML converter = factory.newConvertToXML(adapter);
            // analyze must run before convert, because convert reads the report that analyze has
            // just written to the same location.
            converter.analyze(source, reportOut);
            converter.convert(source, result, reportIn);
          }
          else {
            factory.newConvertToXML(adapter).convert(source, result);
          }
        }

        else if (doFromXml) {
          if (doAnalyze) {
            ConvertFromXML converter = factory.newConvertFromXML(adapter);
            converter.analyze(source, reportOut);
            converter.convert(source, result, reportIn);
          }
          else {
            factory.newConvertFromXML(adapter).convert(source, result);
          }
        }

        else if (doAutoSEF) {
          autosef(factory, adapter, source, result);
        }

        else if (doSchema) {
          if (source == null)
            factory.newSchemaGenerator(adapter).getSchema(result);
          else
            factory.newSchemaGenerator(adapter).getSchema(source, result);
        }

        else if (doHtml) {
          if (source == null)
            factory.newXHTMLGenerator(adapter).getXHTML(result);
          else
            factory.newXHTMLGenerator(adapter).getXHTML(source, result);
        }

        else if (doXQuery) {
          if (source == null)
            factory.newXQueryGenerator(adapter).getXQuery(result);
          else
            factory.newXQueryGenerator(adapter).getXQuery(source, result);
        }

        else if (doSample) {

          // Defaults to writing the generated XML straight to the output.
          Result sampleResult = result;

          if (asEDI) {
            // To get EDI from the getSample method, generate XML and
            // pass it through the content handler of ConvertFromXML,
            // which writes the converted output to the original Result.
            //
            sampleResult = new SAXResult(factory.newConvertFromXML(adapter).getContentHandler(result));
          }

          if (source == null){
            factory.newSampleGenerator(adapter).getSample(sampleResult);
          } else {
            factory.newSampleGenerator(adapter).getSample(source, sampleResult);
          }
        }
      }
      Date t2 = new Date();

      if (timer) {
        // Elapsed milliseconds divided by 1000.0. For example, 1234 ms prints as "1.234", with at
        // most four decimals. It goes to standard output, the same stream as the default result.
        System.out.println("Duration in seconds = " + new DecimalFormat("0.####").format((t2.getTime() - t1.getTime()) / 1000.0));
      }
    }
    catch (ConverterLicenseException e) {
      // License problems print only their message; every other exception prints a full stack
      // trace.
      System.err.println(e.getMessage());
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
    }
    finally {
      if (tempFile != null)
        tempFile.delete();
    }
  }

  /**
   * Display usage message and exit. <p>
   */

  private static void usage()
  {
    System.err.println();
    System.err.println(Version.getFullProductName());
    System.err.println();
    System.err.println("Usage:  java -jar XMLConverters.jar <arguments>...");
    System.err.println("With arguments:");
    System.err.println("        /version");
    System.err.println("        /to      /converter <name> /in <filename> [/out <filename>] [/analyze [/report <filename>]]");
    System.err.println("        /from    /converter <name> /in <filename> [/out <filename>]");
    System.err.println("        /schema  /converter <name> [/in <filename>] [/out <filename>]");
    System.err.println("        /html    /converter <name> [/in <filename>] [/out <filename>]");
    System.err.println("        /sample  [/edi | /xml] /converter <name> [/in <filename>] [/out <filename>]");
    System.err.println("To read from the standard input, use /in - parameter.");
    System.err.println("To write to the standard output, omit the /out parameter.");
    System.err.println();
    System.err.println("The /to option converts non-XML to XML.");
    System.err.println("The /from option converts XML to non-XML.");
    System.err.println("The /schema option generates an XML Schema file.");

    System.err.println("The /html option generates [X]HTML documentation.");

    System.err.println("The /sample option generates sample EDI or XML.");
    System.err.println();
    System.err.println("The /analyze option is for EDI to XML only.");
    System.err.println("It analyzes the input file and identifies invalid transactions and groups.");
    System.err.println("Invalid items are skipped; the rest of the input file is converted.");
    System.err.println("The /report <filename> option can be used with /analyze to generate a report of valid and invalid items.");

    // Exit status 1. Callers of usage never continue past the call.
    System.exit(1);
  }

  /**
   * Determines if the command matches the given string. <p>
   *
   * The following permutations are acceptable:
   * -string
   * /string
   * --string
   *
   * @param arg The input string from the command line.
   * @param compare The compare string.
   *
   * @return True if the above is true, false otherwise.
   */

  private static boolean matches(String arg, String compare) {
    // Prefix test on the already lowercased argument. For example, "--from" fails the "/from" and
    // "-from" tests and passes the "--from" one; "/input" also matches "in".
    if (arg.startsWith("/" + compare) ||
        arg.startsWith("-" + compare) ||
        arg.startsWith("--" + compare)) {
      return true;
    }
    return false;
  }

  /**
   * AutoSEF mode using the EDIConverterListener functionality. <p>
   */

  private static void autosef(ConverterFactory factory, String converter, Source source, Result result) throws IOException
  {
    // Strips the unprefixed adapter forms. "adapter:" is 8 characters and "converter:" is 10, so
    // "adapter:EDI" becomes "EDI".
    if (converter.startsWith("adapter:"))
      converter = converter.substring(8);

    else if (converter.startsWith("converter:"))
      converter = converter.substring(10);

    // The check ignores case, so any name starting with "edi" is accepted.
    if (!converter.toLowerCase().startsWith("edi"))
    {
      System.err.println("The -autosef mode only supports the EDI converter");
      return;
    }

    ConvertToXML convert = factory.newConvertToXML(converter);
    EDICodelistScanner scanner = new EDICodelistScanner();
    convert.getConfiguration().setConverterListener(scanner);
    // The XML output is discarded; this run exists only to trigger the scanner's error callbacks.
    convert.convert(source, new StreamResult(new NullOutputStream()));

    // An empty map means no recorded errors, so dialect, message and version would still hold
    // their initial values.
    if (scanner.getMissingCodelistItems().size() == 0)
    {
      System.err.println("No codelist items were found that are outside of the standard; no SEF generated");
      return;
    }

    String dialect = scanner.getDialect();
    String prefix = null;

    // A null dialect becomes "unknown", which matches no prefix below and ends at the message that
    // the file cannot be handled.
    if (dialect == null)
      dialect = "unknown";

    else
      dialect = dialect.toUpperCase();

    // Normalised before the prefix test, so "EDIG@S" input maps to the "UN" prefix like EDIFACT.
    if (dialect.equals("EDIG@S"))
      dialect = "EDIGAS";

    if (dialect.equals("EDIFACT") || dialect.equals("EANCOM") ||
        dialect.equals("IATA") || dialect.equals("EDIGAS"))
    {
      prefix = "UN";
    }
    else if (dialect.equals("X12") || dialect.equals("HIPAA"))
    {
      prefix = "X";
    }
    else if (dialect.equals("TRADACOMS"))
    {
      prefix = "T";
    }

    if (prefix == null)
    {
      System.err.println("Sorry, but the SEF standard does not handle your " + dialect + " file");
      return;
    }

    // The cast holds for calls from main, which always passes a StreamResult.
    StreamResult  streamResult = (StreamResult)result;
    Writer        writer       = streamResult.getWriter();

    // With no Writer set, output goes to the OutputStream or, for /out, to the stream that the
    // resolver opens for its URL, encoded as ISO-8859-1.
    if (writer == null)
      writer = new OutputStreamWriter(streamResult.getOutputStream() != null ? streamResult.getOutputStream()
          : FileHelpers.getStaticResolver().createOutputStream(streamResult.getSystemId(), null), "iso-8859-1");

    PrintWriter sef = new PrintWriter(writer);

    // Print out the header
    sef.println(".VER 1.61");
    sef.println(".INI");
    // Builds one line, "DDXC,,<dialect>,<prefix>,<message>-<version>,Created by DDXC AUTOSEF
    // Scanner". For X12 this begins "DDXC,,X12,X,".
    sef.print("DDXC,,");
    sef.print(dialect);
    sef.print(",");
    sef.print(prefix);
    sef.print(",");
    sef.print(scanner.getMessage());
    sef.print("-");
    sef.print(scanner.getVersion());
    sef.println(",Created by DDXC AUTOSEF Scanner");
    sef.println(".STD ,LS,RE,FX");

    // Print out the codelists
    sef.println(".CODES");

    Map<String, Set<String>> missing = scanner.getMissingCodelistItems();

    // TreeMap keys and TreeSet values come out sorted. A key "E1" with values {"A","B"} prints
    // "E1=%[A,B]", with commas only between values.
    Iterator<Map.Entry<String, Set<String>>> entries = missing.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<String, Set<String>> entry = entries.next();
      sef.print(entry.getKey());
      sef.print("=%[");

      Iterator<String> values = entry.getValue().iterator();

      while (values.hasNext())
      {
        String value = values.next();
        sef.print(value);
        if (values.hasNext())
          sef.print(',');
      }
      sef.println(']');
    }

    // Print out the elements
    sef.println(".TEXT,ELMS");

    // A second pass over the same map writes one line per value. For example, key "E1" and value
    // "A" give "E1~A~1~0,0,??A??".
    entries = missing.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<String, Set<String>> entry = entries.next();

      Iterator<String> values = entry.getValue().iterator();

      while (values.hasNext())
      {
        String value = values.next();
        sef.print(entry.getKey());
        sef.print('~');
        sef.print(value);
        sef.print("~1~0,0,??");
        sef.print(value);
        sef.println("??");
      }
    }

    sef.flush();
  }

  /**
   * Listener helper for codelist analysis. <p>
   */

  private static class EDICodelistScanner implements EDIConverterListener
  {
    /**
     * Get a collection of missing items.
     *
     * @return A non-null map.  If no missing items were found, the map will be empty.
     */

    Map<String, Set<String>> getMissingCodelistItems() {
      // Keys are cleaned element names and values are the offending data items, with duplicates
      // collapsed by the TreeSet.
      return m_missing;
    }

    /**
     * Provide access to the message name as found in the UNH/ST segment.
     *
     * @return A non-null string.
     */

    String getMessage() {
      return m_message;
    }

    /**
     * Provide access to the dialect used.
     *
     * @return null If no dialect was found.
     */

    String getDialect() {
      return m_dialect;
    }

    /**
     * Provide access to the version found in the UNH/ST segment.
     *
     * @return A non-null string.
     */

    String getVersion() {
      return m_version;
    }

    //
    // Implementation methods
    //

    // See EDIConverterListener
    //
    public void error(ConverterException e) throws ConverterException
    {
      // Only EDIConverterException with error code 8 is recorded. Every other error is ignored and
      // not rethrown.
      if (!(e instanceof EDIConverterException))
        return;

      EDIConverterException edice = (EDIConverterException)e;
      if (edice.getError() != 8)
        return;

      // The first occurrence of an element creates its set; later ones add to it.
      String module = cleanElement(edice.getElement());
      Set<String> set = m_missing.get(module);
      if (set == null)
      {
        set = new TreeSet<String>();
        m_missing.put(module, set);
      }

      set.add(edice.getData());
      // Overwritten on every recorded error, so the header reflects the last one. The version is
      // the message version and release joined with no separator.
      m_message    = edice.getTransactionSet();
      m_dialect    = edice.getDialect();
      m_version    = edice.getMessageVersion() + edice.getMessageRelease();
    }

    public void fatalError(ConverterException e) throws ConverterException
    {
    }

    public void warning(ConverterException e) throws ConverterException
    {
    }

    // See EDIConverterListener
    //
    public void startInterchange(SegmentDetails details)
    {
    }

    public void endInterchange(SegmentDetails details)
    {
    }

    public void startGroup(SegmentDetails details)
    {
    }

    public void endGroup(SegmentDetails details)
    {
    }

    public void startMessage(SegmentDetails details)
    {
    }

    public void endMessage(SegmentDetails details)
    {
    }

    public void processSegment(SegmentDetails details)
    {
    }

    public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element, String item)
    {
      return null;
    }

    public int invalidCharacter(char ch, String encoding)
    {
      return 0;
    }

    //
    // Implementation methods
    //

    /**
     * Removes portions of the element name to make it more readable. <p>
     */

    private String cleanElement(String element)
    {
      int k;

      // First cuts at the first space, then keeps only the text after the last colon. For example,
      // "ABC:1234 Some name" becomes "ABC:1234" and then "1234".
      k = element.indexOf(' ');
      if (k > -1)
        element = element.substring(0, k);

      k = element.lastIndexOf(':');
      if (k > -1)
        element = element.substring(k+1);

      return element;
    }

    //
    // Member data
    //

    private Map<String, Set<String>> m_missing = new TreeMap<String, Set<String>>();
    /**
     * Start empty, so the getters return "" until a matching error has been recorded.
     */
    private String                   m_message = "";
    private String                   m_dialect = "";
    private String                   m_version = "";
  }
}
