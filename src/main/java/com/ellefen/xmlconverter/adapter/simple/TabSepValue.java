/*
 * Converts separated text, tab-separated by default, into XML. It also writes an XML table back
 * out as separated text, and derives an XML Schema from a sample of the text. For reading,
 * initToXml or initToXsd calls updateParams and then builds a TabCursor; each next() call goes
 * through one(), which asks the cursor for one record's fields and writes a row element with one
 * child element per named column. For writing, a TabHandler receives SAX-style events: depth 1 is
 * the root, depth 2 a row and deeper elements are cells. It buffers each row's cell text, quotes
 * or escapes it, and then writes the cells as one separator-joined line. The parameter fields set
 * by updateParams are read directly by the cursor, the handler and the schema writer, so
 * updateParams must run before any of them is used.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

public class TabSepValue extends AdapterBase
{
    @Override
    public String getUrlName() { return "TAB"; }
    @Override
    public String getDescription() { return "Tab-Separated Values"; }
    @Override
    public String getExtensions() { return "tab,tsv,txt"; }
    @Override
    public String getNativeEncodingString() { return "Windows-1252"; }
    @Override
    public boolean canToXsd() { return true; }
    @Override
    public boolean requiresSourceForSchema() { return true; }


    /**
     * Every character in this string ends a field when reading, and the first one joins cells when
     * writing.
     */
    protected String m_separators = "\t";
    /**
     * When true, the first record that is kept supplies column names instead of data, and the
     * writer emits a header line of cell names.
     */
    protected boolean m_first = false;
    /**
     * A character in this set makes the character after it literal when reading; the first one is
     * used to escape when writing.
     */
    protected String m_escapes = "\\";
    /**
     * Any of these characters may open a quoted field, and the same character closes it.
     */
    protected String m_quotes = "\"\'";
    /**
     * When true, rows and cells carry numbering attributes, and columns that have no header name
     * are all named "column".
     */
    protected boolean m_number = false;
    /**
     * When true, reading drops empty fields and skips empty records, and writing skips empty cells
     * once the header is fixed.
     */
    protected boolean m_collapse = true;
    /**
     * When true, two identical quote characters inside a quoted field stand for one literal quote.
     */
    protected boolean m_double = false;
    protected String m_root = "table";
    protected String m_row = "row";
    /**
     * When true, line breaks inside quotes become part of the field; otherwise they end the
     * record.
     */
    protected boolean m_multiline = true;
    /**
     * Caps the number of rows sampled for a schema; -1 means no cap.
     */
    protected int m_limit = 100;
    /**
     * The interned names "row" and "column", used for the numbering attributes and shared numbered
     * cell names.
     */
    private String m_name_row;
    private String m_name_column;
    private TabCursor m_cursor;

    /**
     * Reads adapter parameters over the defaults. Parameters that are absent, and for most boolean
     * or numeric ones parameters that are empty, leave the current value unchanged.
     */
    protected void updateParams()
    {
        // Update params

        String s = getAdapterParam("sep");
        if (s != null && s.length() > 0) {
            if (s.equalsIgnoreCase("TAB") || s.equalsIgnoreCase("HT"))
                s = "\t";
            if (s.equalsIgnoreCase("FF"))
                s = "\f";
            // A four-character value such as \x09 becomes the single character whose code is the
            // two trailing hex digits, in this case a tab.
            if (s.length() == 4
                && s.charAt(0) == '\\' && Character.toLowerCase(s.charAt(1)) == 'x')
                s = Character.toString((char)Numbers.toInteger(16, s, 2, 2));
            m_separators = s;
        }

        s = getAdapterParam("first");
        if (!AdapterHelpers.isEmpty(s))
            m_first = AdapterHelpers.isTrue(s);

        s = getAdapterParam("double");
        if (!AdapterHelpers.isEmpty(s))
            m_double = AdapterHelpers.isTrue(s);

        s = getAdapterParam("escape");
        if (s != null)
            m_escapes = s;

        s = getAdapterParam("quotes");
        if (s != null)
            m_quotes = s;

        s = getAdapterParam("number");
        if (!AdapterHelpers.isEmpty(s))
            m_number = AdapterHelpers.isTrue(s);

        s = getAdapterParam("multiline");
        if (!AdapterHelpers.isEmpty(s))
            m_multiline = AdapterHelpers.isTrue(s);

        s = getAdapterParam("root");
        if (s != null) m_root = s;
        m_root = getNameTable().internString(m_root);
        s = getAdapterParam("row");
        if (s != null) m_row = s;
        m_row = getNameTable().internString(m_row);
        s = getAdapterParam("limit");
        if (!AdapterHelpers.isEmpty(s)) {
            // The value -1 is what every later limit check treats as no limit.
            if (s.equalsIgnoreCase("unlimited")) {
                m_limit = -1;
            }
            else {
                m_limit = Numbers.toInteger(s);
            }
        }
        // For example, a limit of 100 becomes 101 when a header is expected.
        if (m_first && m_limit != -1)
            ++m_limit; //(the first row consumes one)

        // Removes separator characters from the quote set, and separator and quote characters from
        // the escape set, so each character has only one role. For example, separators "," and
        // quotes "\"," leave quotes as "\"".
        m_quotes = yank(m_separators, m_quotes);
        m_escapes = yank(m_separators, m_escapes);
        m_escapes = yank(m_quotes, m_escapes);

        s = getAdapterParam("collapse");
        if (!AdapterHelpers.isEmpty(s))
            m_collapse = AdapterHelpers.isTrue(s);

        // These are interned once here so that one() and getName can reuse the same name strings.
        m_name_row = getNameTable().internString("row");
        m_name_column = getNameTable().internString("column");
    }

    /**
     * Binds a new cursor to the target writer; rows are then produced by repeated next() calls.
     */
    @Override
    public void initToXml(XWriter xw)
    {
        updateParams();

        m_cursor = new TabCursor(this, xw);
    }

    /**
     * Schema mode is chosen only while initToXsd has left m_xsd set.
     */
    @Override
    public boolean next() throws Exception {
        if (m_xsd != null)
            return nextXsd();

        return nextXml();
    }

    /**
     * Keeps reading until one() writes a row or the input ends, so records that yield no row are
     * passed over; it returns false at end of input.
     */
    private boolean nextXml() throws Exception {
        while (!m_cursor.eof()) {
            if (one())
                return true;
            if (m_cursor.eof())
                break;
        }

        return false;
    }

    /**
     * Opens the source lazily, splits it into records, consumes the header record, and tracks the
     * widest record so that columns can be named.
     */
    private class TabCursor {
        private TabSepValue m_parent;
        private BufferedReader m_br;
        private XWriter m_xw;
        /**
         * Counts readLine calls rather than physical lines, so skipped blank records and the
         * header line do not advance it; the first data row is numbered 1.
         */
        private int m_line;
        /**
         * When a header is expected this stays null until the header is read; otherwise it starts
         * empty and is grown by getName.
         */
        private String[] m_names;
        /**
         * Holds the largest field count seen in any record, starting at -1.
         */
        private int m_count = -1;
        private boolean m_eof;

        public TabCursor(TabSepValue parent, XWriter xw) {
            m_parent = parent;
            m_xw = xw;
            m_line = 0;
            m_names = m_parent.m_first ? null : new String[0];
            m_eof = false;
        }

        public boolean eof() {
            return m_eof;
        }

        /**
         * The first call opens the stream and starts the root element. At end of input the root is
         * closed, eof is set and null is returned.
         */
        public String[] readLine() throws Exception {
            if (m_br == null)
                m_br = m_parent.getSourceAsCharacterStream();
            if (m_line == 0) {
                m_xw.startElement(m_parent.m_root);
            }

            ++m_line;
            for (;;) {
                boolean collapse = m_parent.m_collapse;
                // The header is split without collapsing, so empty names keep their positions and
                // stay lined up with the data columns.
                if (m_parent.m_first && m_names == null)
                    collapse = false;
                String[] line = readLineImpl(collapse);

                if (line == null) {
                    m_xw.endElement();
                    m_eof = true;
                    return line;
                }

                // Under collapse, a record left with no fields is skipped without ending the read.
                if (m_parent.m_collapse && line.length == 0)
                    continue;

                // the first line holds the column names
                if (m_parent.m_first && m_names == null) {
                    m_names = line;
                    for (int i = 0; i < m_names.length; ++i) {
                        // Quote, escape and separator characters are stripped from each name, and
                        // the name table then turns the result into a valid XML name.
                        m_names[i] = yank(m_escapes + m_quotes + m_separators, m_names[i]);
                        m_names[i] = m_parent.getNameTable().fixNCName(m_names[i]);
                    }
                    continue;
                }

                return line;
            }
        }

        /**
         * -2 marks the slot as empty because -1 is the end-of-stream value from read().
         */
        private int unreadChar = -2;

        private int readChar() throws Exception {
            if (unreadChar != -2) {
                int c = unreadChar;
                unreadChar = -2;
                return c;
            }
            return m_br.read();
        }

        /**
         * Allows only one character of pushback, which is enough for the CR LF lookahead and the
         * doubled-quote lookahead.
         */
        private void unreadChar(int c) {
            if (unreadChar == -2) {
                unreadChar = c;
                return;
            }
            throw new BufferPushbackException("Cannot push back more than one character");
        }
        public class BufferPushbackException extends BufferUnderflowException
        {
            private static final long serialVersionUID = 6554270529235236909L;
            private String m_message;
            public BufferPushbackException(String message) { m_message=message; }
            @Override public String getMessage() { return m_message; }
        }

        /**
         * Per-field quote state. m_lquote and m_rquote hold the open and expected closing quote,
         * or -1 when none is open. m_qend is the builder length at the last closing quote. m_qzero
         * stays null until the field's first content: true if the field began with a quote, false
         * if it began with plain or escaped text.
         */
        private int m_lquote;
        private int m_rquote;
        private int m_qend;
        private Boolean m_qzero;

        /**
         * Reads one logical record character by character. It returns null only when the stream
         * ends before anything is read, so a last line with no line break still returns its
         * fields.
         */
        private String[] readLineImpl(boolean collapse) throws Exception {
            m_lquote = -1;
            m_rquote = -1;
            m_qend = 0;
            m_qzero = null;
            List<String> list = new ArrayList<String>();

            StrBuilder sb = new StrBuilder();

            for (;;) {
                int c = readChar();

                if (c == -1) {
                    if (list.size() == 0 && sb.length() == 0)
                        return null;
                    append(list, sb, collapse);
                    break;
                }

                // An escaped character is stored literally, even a separator, quote or line break,
                // and an escaped CR LF is stored as a single LF. An escape at end of stream just
                // closes the field.
                if (m_parent.m_escapes.indexOf(c) != -1) {
                    c = readChar();
                    if (c == -1) {
                        append(list, sb, collapse);
                        break;
                    }
                    else {
                        if (sb.length() == 0 && m_qzero == null)
                            m_qzero = false;
                        if (c == '\r') {
                            int lf = readChar();
                            if (lf == '\n')
                                c = '\n';
                            else
                                unreadChar(lf);
                        }
                        sb.append((char)c);
                        continue;
                    }
                }

                // closing quote, or a doubled quote inside quotes
                if (c == m_rquote) {
                    // With doubling, the input "a""b" inside quotes yields a"b. A character that
                    // does not match is pushed back and read again as normal input.
                    if (m_parent.m_double && m_lquote == m_rquote) {
                        int quote = readChar();
                        if (c == quote) {
                            if (sb.length() == 0 && m_qzero == null)
                                m_qzero = false;
                            sb.append((char)c);
                            continue;
                        }
                        unreadChar(quote);
                    }
                    m_lquote = -1;
                    m_rquote = -1;
                    // Recording the length here stops the trailing trim in append at the end of
                    // the quoted text, so spaces inside quotes survive.
                    m_qend = sb.length();
                    m_qzero = null;
                    continue;
                }

                // opening quote
                if (m_lquote == -1
                    && m_parent.m_quotes.indexOf(c) != -1 && m_qzero == null) {
                    m_lquote = c;
                    if (sb.length() == 0)
                        m_qzero = true;

                    // Each quote character closes itself.
                    switch (c) {
                    default:
                        m_rquote = c;
                        break;
                    }
                    continue;
                }

                // inside quotes
                if (m_lquote != -1
                    && (m_parent.m_multiline
                    || (c != '\r' && c != '\n')
                    )) {
                    if (c == '\r') {
                        int lf = readChar();
                        if (lf != '\n') {
                            unreadChar(lf);
                        }
                        c = '\n';
                    }
                    sb.append((char)c);
                    continue;
                }

                // end of field or end of line
                if (m_parent.m_separators.indexOf(c) != -1
                    || (c == '\r') || (c == '\n')) {
                    append(list, sb, collapse);
                    if (c == '\r') {
                        int lf = readChar();
                        if (lf != '\n') {
                            unreadChar(lf);
                        }
                    }
                    if (c == '\r' || c == '\n')
                        break;
                    continue;
                }

                // For example, "  ab" is stored as "ab".
                if (sb.length() > 0
                    || (c != '\t' && c != ' ')) { //(remove leading whitespace)
                    if (sb.length() == 0 && m_qzero == null)
                        m_qzero = false;
                    sb.append((char)c);
                    continue;
                }
            }

            return list.toArray(new String[0]);
        }

        /**
         * Trims trailing spaces and tabs, but never into quoted text and never below one
         * character, so "ab  " becomes "ab" while a lone space is kept. The field is then added
         * unless collapse is on and it is empty, and the quote state is reset for the next field.
         */
        private void append(
            List<String> list,
            StrBuilder sb,
            boolean collapse)
            {
                while (sb.length() > m_qend
                    && sb.length() > 1
                    && (sb.charAt(sb.length()-1) == ' '
                    || sb.charAt(sb.length()-1) == '\t')
                    ) {
                    // remove trailing whitespace
                    sb.setLength(sb.length()-1);
                    continue;
                }
                if (!collapse || sb.length() > 0) {
                    list.add(sb.toString());
                }
                sb.setLength(0);
                m_lquote = -1;
                m_rquote = -1;
                m_qend = 0;
                m_qzero = null;
            }

        public int getLine() {
            return m_line;
        }

        public XWriter getXMLWriter() {
            return m_xw;
        }

        /**
         * Only ever raises the stored count.
         */
        public void setCount(int count) {
            if (count > m_count)
                m_count = count;
        }

        /**
         * Gives the number of columns to declare: the larger of the widest record and the number
         * of known names.
         */
        public int getNames() {
            return m_count > m_names.length ? m_count : m_names.length;
        }

        /**
         * Grows the name array on demand and fills gaps lazily. With numbering, every gap gets the
         * shared name "column"; otherwise it gets the index, so index 2 becomes "column.2". Header
         * names are never replaced.
         */
        public String getName(int index) {
            if (index >= m_names.length) {
                String[] old = m_names;
                m_names = new String[index + 1];
                System.arraycopy(old, 0, m_names, 0, old.length);
            }
            if (m_names[index] == null) {
                if (m_parent.m_number) {
                    m_names[index] = m_parent.m_name_column;
                }
                else {
                    m_names[index] = m_parent.getNameTable().internString("column."+Integer.toString(index));
                }
            }
            return m_names[index];
        }
    }

    /**
     * Reads one record and writes one row. The row element is opened on the first field, so a
     * record with no fields writes nothing and returns false. In schema mode only the field count
     * is recorded.
     */
    protected boolean one() throws Exception {
        String[] parts = m_cursor.readLine();
        if (parts == null)
            return false;
        int count = parts.length;
        m_cursor.setCount(count);

        if (m_xsd != null)
            return count > 0;

        boolean started = false;

        for (int i = 0; i < count; ++i) {
            if (!started) {
                m_cursor.getXMLWriter().startElement(m_row);
                if (m_number)
                    m_cursor.getXMLWriter().attribute(
                        m_name_row,
                        Integer.toString(m_cursor.getLine()));
                started = true;
            }
            // A column whose name is empty gets no element, but the row itself is still written.
            if (m_cursor.getName(i).length() > 0) {
                m_cursor.getXMLWriter().startElement(m_cursor.getName(i));
                if (m_number)
                    m_cursor.getXMLWriter().attribute(
                        m_name_column,
                        Integer.toString(i));
                m_cursor.getXMLWriter().characters(parts[i]);
                m_cursor.getXMLWriter().endElement();
            }
        }
        if (started)
            m_cursor.getXMLWriter().endElement();

        return started;
    }

    /**
     * Builds a new handler for each call; the handler applies the parameters itself when the
     * document starts.
     */
    @Override
    protected XHandler getXHandlerImpl() {
        return new TabHandler(this);
    }

    /**
     * m_columns maps cell names to output column indexes in first-seen order. m_zero collects the
     * header line. m_input holds the current row's cells by index, and a null entry is written as
     * empty text. m_locked is set once the first row has been written.
     */
    private class TabHandler extends XHandlerBase {
        private TabSepValue m_parent;
        private Writer m_out;
        private String m_rootElementName = null;
        private String m_rowElementName = null;
        private boolean m_locked = false;
        private HashMap<String,Integer> m_columns = new HashMap<String,Integer>();
        private int m_column;
        private StrBuilder m_value = null;
        private int m_line = 0;
        private Stack<String> m_stack = new Stack<String>();
        private int m_depth = 0;
        private boolean m_bof = true;
        private boolean m_eof = false;
        private StrBuilder m_zero = null;
        private ArrayList<String> m_input = new ArrayList<String>();

        public TabHandler(TabSepValue parent) {
            m_parent = parent;
        }

        /**
         * The m_bof guard makes setup run once, whether the call is explicit or comes from the
         * first startElement.
         */
        @Override
        public void startDocument() throws IOException {
            if (!m_bof)
                return;

            m_bof = false;

            m_parent.updateParams();
            m_out = m_parent.getResultAsCharacterStream();
        }

        @Override
        public void startElement(String uri,
            String local,
            String qName,
            Attributes atts)
            throws IOException
        {
            if (m_eof)
                return;

            // Depth 0 means no element is open yet, so the document is started lazily.
            if (m_depth == 0) {
                startDocument();
            }
            ++m_depth;
            String name = qName;
            if (name == null || name.length() == 0)
                name = local;
            m_stack.push(name);

            // The first element seen is taken as the root and the second as the row; each name is
            // recorded once and later rows are recognized by depth alone.
            if (m_rootElementName == null) {
                m_rootElementName = name;
                return;
            }
            if (m_rowElementName == null) {
                m_rowElementName = name;
                return;
            }
            // Only elements nested at least three deep are treated as cells.
            if (m_depth < 3)
                return;

            m_column = -1;
            // With numbering, a numeric column attribute picks the slot directly; a missing or
            // non-numeric attribute leaves -1 so the name lookup is used.
            if (m_parent.m_number) {
                String s = atts.getValue("column");
                if (s != null && AdapterHelpers.isNumber(s, false))
                    m_column = Numbers.toInteger(s);
            }

            // Before the first row is written, each new cell name takes the next index and, with a
            // header, is added to the header line. For example, cells a and b give the header "a",
            // a separator, then "b".
            if (!m_locked && m_columns.get(name) == null) {
                m_columns.put(name, m_columns.size());
                if (m_parent.m_first) {
                    if (m_zero == null)
                        m_zero = new StrBuilder();
                    else
                        m_zero.append(m_parent.m_separators);
                    m_zero.append(name);
                }
            }

            // A fresh buffer for the cell text; characters() appends only while a buffer exists.
            m_value = new StrBuilder();
        }

        @Override
        public void endElement(String uri, String local, String qName)
            throws IOException
        {
            if (m_eof)
                return;

            String name = m_stack.pop();
            --m_depth;
            // Closing the root ends the document.
            if (m_depth == 0) {
                endDocument();
                return;
            }

            // end of a row
            if (m_depth == 1) {
                ++m_line;

                if (!m_locked && m_parent.m_first && m_zero != null) {
                    m_out.write(m_zero.toString());
                    m_out.write(m_parent.getEndOfLine());
                }

                for (int i = 0; i < m_input.size(); ++i) {
                    if (i > 0)
                        m_out.write(m_parent.m_separators);
                    if (m_input.get(i) != null) {
                        String input = m_input.get(i);
                        // Line feeds inside a cell are replaced by whatever getEndOfLine returns
                        // when that is not a bare LF.
                        if (!"\n".equals(m_parent.getEndOfLine())) {
                            input = input.replace("\n", m_parent.getEndOfLine());
                        }
                        m_out.write(input);
                    }
                }

                m_out.write(m_parent.getEndOfLine());
                m_locked = true;

                // Starts the next row empty; the cell branch pads it with nulls as columns are
                // filled.
                m_input = new ArrayList<String>(m_columns.size());

                for (int i = 0; i < m_input.size(); ++i) {
                    m_input.set(i, null);
                }

                if (m_depth == 0)
                    endDocument();

                return;
            }

            // Once locked and collapsing, an empty cell is skipped, so its slot stays null and is
            // written as empty text.
            if (m_value.length() == 0
                && m_locked && m_parent.m_collapse)
                return;

            // The column is resolved from the explicit number, else from a known name. An unknown
            // name, which can only occur after locking, is an error when a header was written;
            // otherwise it is appended as a new last column.
            int column = m_column;
            if (column == -1) {
                Integer slot = m_columns.get(name);
                if (slot == null) {
                    if (m_parent.m_first)
                        throw new InvalidFormatException(
                            Translate.format(
                                "simple.tab!1",
                                Integer.toString(m_line),
                                name));
                    column = m_columns.size();
                    m_columns.put(name, column);
                }
                else
                    column = slot;
            }
            // Pads with nulls so that set() at the column index is in range.
            while (m_input.size() <= column)
                m_input.add(m_input.size(), null);

            // The reader trims leading and trailing spaces and tabs, so such a value needs quotes
            // to keep them.
            boolean bSpaces = (m_value.length() > 0 ) && (
                m_value.charAt(0) == '\t'
                || m_value.charAt(0) == ' '
                || m_value.charAt(m_value.length()-1) == '\t'
                || m_value.charAt(m_value.length()-1) == ' ');

            boolean bEscape = isAnyInAny(m_parent.m_escapes, m_value);
            boolean bQuotes = isAnyInAny(m_parent.m_quotes, m_value) || (bSpaces && m_parent.m_quotes.length() > 0);
            boolean bSepars = isAnyInAny(m_parent.m_separators+"\r\n", m_value);

            // Prefers a quote character the value does not contain, which then needs no escaping
            // inside. For example, with quotes "\"'" a value containing " is wrapped in '. The
            // escape step for !bSepars below still runs on the wrapped value.
            if (bQuotes) { //(try another quote)
                int q = isNotIn(m_parent.m_quotes, m_value);
                if (q >= 0) {
                    m_value.insert(0, (char)q);
                    m_value.append((char)q);
                    bQuotes = false;
                    bSepars = false;
                }
            }

            // Wraps the value in the first quote and doubles each occurrence of that quote, so a"b
            // becomes "a""b".
            if (bQuotes && m_parent.m_double) {
                StrBuilder sb = new StrBuilder(m_value.length()*2 + 2);
                char q = m_parent.m_quotes.charAt(0);
                sb.append(q);
                for (int i = 0; i < m_value.length(); ++i) {
                    char c = m_value.charAt(i);
                    if (c == q)
                        sb.append(c);
                    sb.append(c);
                }
                sb.append(q);
                m_value = sb;
                bQuotes = false;
                bSepars = false;
            }

            // With no free quote, no doubling and no escape character, the value cannot be written
            // so that it reads back the same.
            if (bQuotes
                && m_parent.m_escapes.length() == 0) {
                throw new InvalidFormatException(
                    Translate.format(
                        "simple.tab!2",
                        Integer.toString(m_line),
                        Integer.toString(column),
                        name));
            }

            // Wraps the value in the first quote and puts the first escape character before each
            // quote, escape or separator character inside it.
            if (bQuotes) {
                StrBuilder sb = new StrBuilder(m_value.length() * 2 + 2);
                sb.append(m_parent.m_quotes.charAt(0));
                String any = m_parent.m_quotes + m_parent.m_escapes + m_parent.m_separators;
                for (int i = 0; i < m_value.length(); ++i) {
                    char c = m_value.charAt(i);
                    if (any.indexOf(c) != -1)
                        sb.append(m_parent.m_escapes.charAt(0));
                    sb.append(c);
                }
                sb.append(m_parent.m_quotes.charAt(0));
                m_input.set(column, sb.toString());
                return;
            }

            // With no separator or line break in the value, only the escape characters need
            // escaping; with a backslash escape, a\b becomes a\\b.
            if (!bSepars) {
                StrBuilder sb = m_value;
                if (bEscape) {
                    sb = new StrBuilder(m_value.length() * 2);
                    for (int i = 0; i < m_value.length(); ++i) {
                        char c = m_value.charAt(i);
                        if (m_parent.m_escapes.indexOf(c) != -1) {
                            sb.append(m_parent.m_escapes.charAt(0));
                        }
                        sb.append(c);
                    }
                }
                m_input.set(column, sb.toString());
                return;
            }

            // Quoting protects separators and line breaks, so only the escape characters are
            // escaped inside the quotes.
            if (m_parent.m_quotes.length() > 0) {
                StrBuilder sb = new StrBuilder(m_value.length() * 2 + 2);
                sb.append(m_parent.m_quotes.charAt(0));
                for (int i = 0; i < m_value.length(); ++i) {
                    char c = m_value.charAt(i);
                    if (m_parent.m_escapes.indexOf(c) != -1) {
                        sb.append(m_parent.m_escapes.charAt(0));
                    }
                    sb.append(c);
                }
                sb.append(m_parent.m_quotes.charAt(0));
                m_input.set(column, sb.toString());
                return;
            }

            // With no quote characters, each separator, escape and line-break character gets its
            // own escape, so a tab in a<TAB>b is written as a backslash followed by the tab.
            if (m_parent.m_escapes.length() > 0) {
                StrBuilder sb = new StrBuilder(m_value.length() * 2);
                for (int i = 0; i < m_value.length(); ++i) {
                    char c = m_value.charAt(i);
                    if (m_parent.m_separators.indexOf(c) != -1
                        || m_parent.m_escapes.indexOf(c) != -1
                        || c == '\r' || c == '\n') {
                        sb.append(m_parent.m_escapes.charAt(0));
                    }
                    sb.append(c);
                }
                m_input.set(column, sb.toString());
                return;
            }

            // Reached when a separator or line break must be written but neither quotes nor
            // escapes are configured.
            throw new InvalidFormatException(
                Translate.format(
                    "simple.tab!3",
                    Integer.toString(m_line),
                    Integer.toString(column),
                    name));
        }

        /**
         * Text that arrives before the first cell is ignored because no buffer exists yet.
         */
        @Override
        public void characters(char[] text, int start, int length) {
            if (m_eof)
                return;
            if (m_value != null) {
                m_value.append(text, start, length);
            }
        }

        /**
         * Runs at most once. The parent is notified even if flushing throws.
         */
        @Override
        public void endDocument() throws IOException {
            if (m_eof)
                return;

            m_eof = true;

            try {
                m_out.flush();
            }
            finally {
                m_parent.OnInputFinished();
            }
        }
    }

    /**
     * Returns source without any character found in junk; for example, yank("\t", "a\tb") gives
     * "ab". An empty or null junk returns source unchanged.
     */
    private static String yank(
        String junk,
        String source)
    {
        if (junk == null || junk.length() == 0)
            return source;
        StrBuilder sb = new StrBuilder(source.length());
        for (int i = 0; i < source.length(); ++i) {
            char c = source.charAt(i);
            if (junk.indexOf(c) == -1)
                sb.append(c);
        }

        return sb.toString();
    }

    /**
     * True when the two share at least one character; false when either is null or empty.
     */
    private static boolean isAnyInAny(
        String one,
        StrBuilder two)
    {
        if (one == null || one.length() == 0
            || two == null || two.length() == 0)
            return false;
        for (int i = 0; i < one.length(); ++i) {
            for (int j = 0; j < two.length(); ++j) {
                if (one.charAt(i) == two.charAt(j))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the first character of one that does not occur in two, or -1 if there is none or
     * either is empty. For example, with one "\"'" and a value containing only " as a quote, it
     * returns '.
     */
    private static int isNotIn(
        String one,
        StrBuilder two)
    {
        if (one == null || one.length() == 0
            || two == null || two.length() == 0)
            return -1;
        for (int i = 0; i < one.length(); ++i) {
            char q = one.charAt(i);
            for (int j = 0; ; ++j) {
                if (j == two.length())
                    return q;
                if (two.charAt(j) == q)
                    break;
            }
        }

        return -1;
    }

    /**
     * A non-null value selects schema mode in next().
     */
    private XWriter m_xsd = null;

    /**
     * The cursor writes to a writer that discards its output, so sampling rows only updates the
     * cursor's count and names.
     */
    @Override
    protected void initToXsd(
        XWriter xw,
        Writer qw,
        XWriter hw,
        XWriter ew)
            throws Exception
    {
        updateParams();

        m_xsd = new XWriterInterner(xw, getNameTable());
        m_cursor = new TabCursor(this, new XWriter2Null());
    }

    /**
     * Samples rows to learn the column count and names, then writes the whole schema in one call.
     */
    private boolean nextXsd() throws Exception {
        if (m_xsd == null)
            return false;

        // sample rows to learn the columns
        int row = 0;
        while (nextXml()) {
            // Only rows that one() actually writes are counted; with limit 3 and no header,
            // sampling stops after the third row.
            if (m_limit != -1)
                ++row;
            if (row >= m_limit && m_limit != -1)
                break;
        }

        // Binds the xs prefix to the XML Schema namespace used by the type names below.
        m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
        m_xsd.startElement("schema");

        // Declares the root as holding an optional sequence of unbounded row elements.
        m_xsd.startElement("element");
        m_xsd.attribute("name", m_root);
        m_xsd.startElement("complexType");
        m_xsd.startElement("sequence");
        m_xsd.attribute("minOccurs", "0");
        m_xsd.attribute("maxOccurs", "1");

        m_xsd.startElement("element");
        m_xsd.attribute("name", m_row);
        m_xsd.attribute("minOccurs", "0");
        m_xsd.attribute("maxOccurs", "unbounded");

        m_xsd.startElement("complexType");
        m_xsd.startElement("sequence");
        // Named columns exist unless numbering is on without a header; each column gets one
        // optional element named by getName.
        if (!m_number || m_first) {
            for (int i = 0; i < m_cursor.getNames(); ++i) {
                m_xsd.startElement("element");
                m_xsd.attribute("name", m_cursor.getName(i));
                m_xsd.attribute("minOccurs", "0");
                // With a header and numbering, a last column whose name is exactly "column" may
                // repeat.
                if (m_first && m_number
                    && i+1 == m_cursor.getNames()
                    && m_cursor.getName(i).equals("column"))
                    m_xsd.attribute("maxOccurs", "unbounded");
                if (m_number) {
                    m_xsd.startElement("complexType");
                    m_xsd.startElement("simpleContent");
                    m_xsd.startElement("extension");
                    m_xsd.attribute("base", "xs:string");
                    m_xsd.startElement("attribute");
                    m_xsd.attribute("name", "column");
                    m_xsd.attribute("type", "xs:nonNegativeInteger");
                    m_xsd.endElement();
                    m_xsd.endElement();
                    m_xsd.endElement();
                    m_xsd.endElement();
                }
                else {
                    m_xsd.attribute("type", "xs:string");
                }
                m_xsd.endElement(); // element
            }
        }
        else {
            m_xsd.startElement("element");
            m_xsd.attribute("name", "column");
            m_xsd.attribute("minOccurs", "0");
            m_xsd.attribute(
                "maxOccurs",
                Integer.toString(m_cursor.getNames()));
            m_xsd.startElement("complexType");
            m_xsd.startElement("simpleContent");
            m_xsd.startElement("extension");
            m_xsd.attribute("base", "xs:string");
            m_xsd.startElement("attribute");
            m_xsd.attribute("name", "column");
            m_xsd.attribute("type", "xs:nonNegativeInteger");
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endElement(); // element
        }
        m_xsd.endElement(); // sequence
        // Declares the row attribute that one() writes when numbering.
        if (m_number) {
            m_xsd.startElement("attribute");
            m_xsd.attribute("name", "row");
            m_xsd.attribute("type", "xs:nonNegativeInteger");
            m_xsd.endElement();
        }

        m_xsd.endElement(); // complexType
        m_xsd.endElement(); // element

        m_xsd.endElement(); // sequence
        m_xsd.endElement(); // complexType
        m_xsd.endElement(); // element

        m_xsd.endElement(); // schema

        m_xsd.endStream();

        // Clearing this sends later next() calls to nextXml.
        m_xsd = null;
        return true;
    }
}
