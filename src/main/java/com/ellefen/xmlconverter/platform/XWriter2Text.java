/*
 * Turns a sequence of calls for elements, attributes, text, comments, processing instructions,
 * notations and a DOCTYPE into XML text on a buffered writer, which is either created on first
 * output over a byte stream or built from a caller's Writer. An integer state records what was
 * written last, so a start tag stays open for attributes and is then closed with '>' or
 * self-closed as '/>' when the next event arrives, while a stack of open element names supplies
 * end tags and the indentation depth. Before the first output, the XML declaration and an optional
 * byte order mark are written once. Every character is checked against the output charset:
 * encodable ones are written directly, others become hexadecimal character references, and
 * forbidden controls raise ConverterException. A character 0 in any text switches a passthrough
 * mode in which markup escaping is skipped.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Stack;

import javax.xml.transform.Result;

/**
 * Serializes a stream of events as XML text.
 **/
//
//    StartDocument ::=
//
//    [ BOM ]
//    [ XMLDecl ]
//    Event*
//
//    BOM    ::=    #xFEFF
//    XMLDecl  ::=    <?xml?>
//    Event    ::=    StartTags or Characters or EndTags or data from other interfaces
//    StartTags  ::=    StartTag +
//    StartTag   ::=    '<' name Attribute* '>'
//    Attribute  ::=    name=value
//    Characters ::=    text of elements
//    EndTags  ::=    EndElement +
//    EndElement ::=    '</' name '>'

public class XWriter2Text implements XWriter {

    /**
     * Byte target for the writer that getWriter() builds on first output; it plays no part when a
     * Writer was supplied.
     */
    private OutputStream m_outputStream;
    /**
     * All output goes through this writer. For a stream-based instance it stays null until the
     * first output, which lets encoding() still change the charset until then.
     */
    private BufferedWriter m_wr;

    /**
     * Output state: 0 in the prolog before any element, 1 after startElement while the tag text is
     * still unwritten, 2 when '<name' and any attributes are written but not '>', 3 after content
     * inside an element, and 4 right after an end tag. Each event method reads it to decide
     * whether to finish a pending start tag, and sets it afterwards.
     */
    private int m_state = 0;
    /**
     * Names of open elements with the innermost on top; its size is the nesting depth used for
     * indentation and to tell when the root has been closed.
     */
    private Stack<String/*Name*/> m_stack = new Stack<String>();;
    /**
     * Prefix stored with its trailing colon, such as "ns:", and written before every start and end
     * tag name; an empty string means no prefix.
     */
    private String m_prefix = "";
    /**
     * Namespace URI that is declared on the root element as an xmlns attribute; null when there is
     * none.
     */
    private String m_uri = null;

    /**
     * Charset name used for the declaration, for encoding the stream and for choosing which
     * characters need references; null lets OutputStreamWriter pick the platform default.
     */
    private String m_charset = "utf-8";
    /**
     * Set once the declaration step has run, so the declaration and BOM are written at most once.
     */
    private boolean m_xmlpi = false;
    /**
     * When false the declaration is omitted, which xmlpi() allows only for version 1.0.
     */
    private boolean m_prolog = true;
    private boolean m_bom = false;

    /**
     * Progress through "]]>" in text: 0 for none, 1 after one ']', 2 after two or more, 3 on the
     * closing '>'. Every non-text event resets it to 0.
     */
    private int m_cdata = 0;
    /**
     * Flipped by each character 0 in any text. While it is set, characters skip markup escaping
     * but are still checked against the charset.
     */
    private boolean m_passthru = false;
    /**
     * True when the caller supplied a Writer, which has already fixed the bytes, so calls to
     * encoding() are ignored.
     */
    private boolean m_ignoreEncoding;

    /**
     * Written in the declaration. It also decides whether control characters become references
     * (1.1) or are rejected (1.0).
     */
    private String m_version = "1.0";
    /**
     * Each nesting level indents by m_indentCount copies of this character; indent() does the
     * depth arithmetic.
     */
    private char m_indentChar = '\t';
    private int m_indentCount = 1;
    private boolean m_indentLines = true;
    /**
     * Every '\n' in written text is replaced by this sequence, which also ends lines when
     * indenting.
     */
    private String m_newLine = System.getProperty("line.separator");

    /**
     * Writes bytes to the stream in the named charset, with the stream writer built on first
     * output. The name "raw", in any case, is rejected with UnsupportedEncodingException.
     */
    public XWriter2Text(OutputStream os, String encoding)
            throws IOException {
        checkRaw(encoding);
        m_charset = encoding;
        m_outputStream = os;
    }

    /**
     * Reuses the Writer if it is already buffered. The charset here only affects the declaration
     * and which characters become references; it is read from an OutputStreamWriter, and otherwise
     * the utf-8 default stays.
     */
    public XWriter2Text(Writer writer) {
        if (writer instanceof BufferedWriter) {
            m_wr = (BufferedWriter) writer;
        } else {
            if (writer instanceof OutputStreamWriter) {
                m_charset = ((OutputStreamWriter) writer).getEncoding();
            }
            m_wr = new BufferedWriter(writer);
        }
        m_ignoreEncoding = true;
    }

    /**
     * Like the single-argument Writer constructor, but the given name is used for the declaration
     * and the reference decisions. The Writer itself still decides the actual bytes.
     */
    public XWriter2Text(Writer writer, String encoding)
            throws IOException {
        checkRaw(encoding);
        m_charset = encoding;
        if (writer instanceof BufferedWriter) {
            m_wr = (BufferedWriter) writer;
        } else {
            m_wr = new BufferedWriter(writer);
        }
        m_ignoreEncoding = true;
    }

    /**
     * On first use it wraps the stream, which fixes the charset from then on. With a null charset
     * the writer's default encoding is read back into m_charset, so the declaration and the checks
     * use that name.
     */
    private BufferedWriter getWriter() throws IOException {
        if (m_wr == null) {
            if (m_charset == null) {
                Writer wtr = new OutputStreamWriter(m_outputStream);
                m_charset = ((OutputStreamWriter) wtr).getEncoding();
                m_wr = new BufferedWriter(wtr);
            } else {
                m_wr = new BufferedWriter(new OutputStreamWriter(m_outputStream, m_charset));
            }
        }
        return m_wr;
    }

    /**
     * Flushes first so that output already buffered is kept before the pseudo-charset "raw" is
     * rejected.
     */
    private void checkRaw(String charset) throws IOException {
        if ("raw".equalsIgnoreCase(charset)) {
            flush();
            throw new UnsupportedEncodingException(Translate.format("io.text!2"));
        }
    }

    /**
     * Result objects play no part in text output: the setter ignores its argument and the getter
     * returns null.
     */
    public void setUserResult(Result userResult) {
    }

    public Result getUserResult() {
        return null;
    }

    /**
     * Takes effect only if set before the first output, because xmlpi() runs once.
     */
    public void bom(boolean bom) {
        m_bom = bom;
    }

    /**
     * The name table argument is ignored.
     */
    public void nametable(XNameTable nt) {
    }

    /**
     * A null name while no charset is set is a no-op, and so is the current name in any case. Once
     * the writer exists its bytes are tied to a charset, so a different name throws
     * InternalConverterError. A null name while a charset is set falls through, and the platform
     * default is then chosen on first output.
     */
    public void encoding(String charset) throws IOException {
        if (m_ignoreEncoding) {
            return;
        }
        if (charset == null && m_charset == null) {
            return;
        }
        if (charset != null && charset.equalsIgnoreCase(m_charset)) {
            return;
        }
        if (m_wr != null) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!1"));
        }
        checkRaw(charset);
        m_charset = charset;
    }

    /**
     * Like bom(), this only matters if called before the first event that triggers xmlpi().
     */
    public void prolog(boolean prolog) {
        m_prolog = prolog;
    }

    /**
     * A character of 0 selects a tab, a negative count becomes 0, and a null newline keeps the
     * current separator.
     */
    public void indent(boolean lines, int count,
            char character, String newline) {
        m_indentLines = lines;
        m_indentChar = character == 0 ? '\t' : character;
        m_indentCount = count >= 0 ? count : 0;
        if (newline != null) {
            m_newLine = newline;
        }
    }

    /**
     * Sets the one prefix and URI used for every element. End tags are written with the current
     * prefix, so once an element is open and a non-empty prefix is set, a change throws.
     */
    public void namespace(String prefix, String uri)
            throws InternalConverterError, IOException {
        if (m_stack.size() > 0 && m_prefix != null && m_prefix.length() > 0) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!3"));
        }
        // Example: ("ns", "u") stores "ns:" and "u", and the next root element gets xmlns:ns="u".
        // An empty URI becomes null, so no xmlns attribute is written.
        m_prefix = (prefix == null || prefix.length() == 0) ? "" : (prefix + ':');
        m_uri = (uri == null || uri.length() == 0) ? null : uri;
    }

    /**
     * Only "1.0" and "1.1" are accepted. The value counts only if set before the declaration and
     * before the first charset check, which caches the 1.1 flag.
     */
    public void version(String version)
            throws InternalConverterError, IOException {
        if (version == null || !(version.equals("1.0") || version.equals("1.1"))) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!4"));
        }
        m_version = version;
    }

    public int size() {
        return m_stack.size();
    }

    /**
     * Closes that many innermost elements; a count of zero or less does nothing. Callers must not
     * ask for more than size().
     */
    public void pop(int pop)
            throws IOException, ConverterException {
        while (pop-- > 0) {
            endElement();
        }
    }

    /**
     * Example: at depth 5 with remain 2 it writes three end tags. A remain at or above the depth
     * does nothing.
     */
    public void leave(int remain)
            throws IOException, ConverterException {
        while (m_stack.size() > remain) {
            endElement();
        }
    }

    public void endStream()
            throws IOException, ConverterException {
        leave(0);
        flush();
    }

    /**
     * Does nothing before the writer exists, so it is safe to call from the error paths of
     * constructors.
     */
    public void flush() throws IOException {
        if (m_wr != null) {
            m_wr.flush();
        }
    }

    /**
     * Writes <!--text--> in the prolog, inside elements or after the root. It writes the
     * declaration first if needed and finishes a pending start tag.
     */
    public void comment(String text)
            throws IOException, ConverterException {

        getWriter();

        if (!m_xmlpi) {
            xmlpi();
        }

        if (m_state == 1) {
            toStateTwo(false);
        }

        if (m_state == 2) {
            m_wr.write('>');
        }

        // Write the comment, replacing doubled and trailing dashes with spaces

        m_wr.write("<!--");
        // p holds the previous character as written, after replacement. So "----" becomes "- - "
        // and "a--b-" becomes "a- b ".
        char c, p = 0;
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            // Character 0 flips passthrough and is never written itself; in passthrough the dash
            // rules do not apply.
            if (m_passthru && c != 0) {
                write(c, "passthru");
            } else {
                switch (c) {
                    case 0:
                        m_passthru = !m_passthru;
                        break;
                    case '-':
                        if (i > 0 && p == '-') {
                            c = ' ';
                        } else if (i == (text.length() - 1)) {
                            c = ' ';
                        }
                        write(c, "comment");
                        break;
                    default:
                        write(c, "comment");
                        break;
                }
            }
            p = c;
        }
        m_wr.write("-->");

        // Inside an element a comment counts as content (state 3), so a following end tag is
        // written without indentation. In the prolog (state 0) and after the root (state 4, empty
        // stack) the state is kept, so later text there is still judged as outside the root.
        switch (m_state) {
            case 1:
            case 2:
            case 3:
                m_state = 3;
                break;
            case 4:
                if (m_state == 4 && m_stack.size() > 0) {
                    m_state = 3;
                }
                break;
            default:
                break;
        }
        // A comment separates text, so a "]]" before it cannot pair with a '>' after it.
        m_cdata = 0;
    }

    /**
     * Writes <!NOTATION name PUBLIC "pub" "sys"> or <!NOTATION name SYSTEM "sys">. Empty
     * identifiers count as absent, and at least one identifier is required.
     */
    public void notation(String name, String publicId, String systemId)
            throws IOException, ConverterException {

        if (name == null || name.length() == 0) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!6"));
        }

        if (publicId != null && publicId.length() == 0) {
            publicId = null;
        }
        if (systemId != null && systemId.length() == 0) {
            systemId = null;
        }
        if (publicId == null && systemId == null) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!7"));
        }

        // Allowed only after an element has started and while one is still open. The prolog and
        // the space after the root's end tag are rejected.
        if (m_state != 1 && m_state != 2 && m_state != 3 && m_state != 4) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!8"));
        }
        if (m_state == 4 && m_stack.size() == 0) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!8"));
        }

        getWriter();

        if (m_state == 1) {
            toStateTwo(false);
        }

        if (m_state == 2) {
            m_wr.write('>');
        }

        m_wr.write("<!NOTATION ");
        write(name, "notation");

        m_wr.write(publicId != null ? " PUBLIC \"" : " SYSTEM \"");

        // The public identifier MAY ONLY CONTAIN the following ASCII
        // characters:   a-zA-Z 0-9 \r \n - ' () + , . /:=?;!*#@$_%

        if (publicId != null) {
            int i;
            char c;
            // Each public id character must be a letter, a digit or in m_notation and is written
            // unescaped; the first other character throws.
            for (i = 0; i < publicId.length(); i++) {
                c = publicId.charAt(i);
                if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                        m_notation.indexOf(c) >= 0)) {
                    throw new InternalConverterError(Translate.format("io.text!9", Character.toString(c),
                            publicId,
                            name));
                }
                m_wr.write(c);
            }
        }

        // With both ids present, this closes the public literal and opens the system literal,
        // separated by a space.
        if (publicId != null && systemId != null) {
            m_wr.write("\" \"");
        }

        // Write the systemId, escaping markup characters.

        if (systemId != null) {
            // Example: the system id a&b"c is written as a&amp;b&quot;c; characters not escaped
            // here still pass the charset check in write().
            char c;
            for (int i = 0; i < systemId.length(); i++) {
                c = systemId.charAt(i);
                if (m_passthru && c != 0) {
                    write(c, "passthru");
                } else {
                    switch (c) {
                        case 0:
                            m_passthru = !m_passthru;
                            break;
                        case '"':
                            m_wr.write("&quot;");
                            break;
                        case '&':
                            m_wr.write("&amp;");
                            break;
                        case '<':
                            m_wr.write("&lt;");
                            break;
                        case '>':
                            m_wr.write("&gt;");
                            break;
                        default:
                            write(c, "notation systemId");
                            break;
                    }
                }
            }
        }

        m_wr.write("\">");
        // A notation counts as content, so the parent's end tag follows it directly without
        // indentation.
        m_state = 3;
        m_cdata = 0;
    }

    /**
     * Adds name="value" to the start tag that is still open, so it is valid only right after
     * startElement or another attribute (states 1 and 2). The state stays 2 so more attributes can
     * follow.
     */
    public void attribute(String name, String value)
            throws IOException, ConverterException {

        if (m_state != 1 && m_state != 2) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!10"));
        }

        getWriter();

        if (m_state == 1) {
            toStateTwo(false);
        }
        m_wr.write(' ');
        name(name, "attribute name");
        m_wr.write("=\"");

        // Escapes '"', '&' and '<'. Everything else goes through write(), so a newline becomes
        // m_newLine. Example: a"<b&c becomes a&quot;&lt;b&amp;c.
        char c;
        for (int i = 0; i < value.length(); i++) {
            c = value.charAt(i);
            if (m_passthru && c != 0) {
                write(c, "passthru");
            } else {
                switch (c) {
                    case 0:
                        m_passthru = !m_passthru;
                        break;
                    case '"':
                        m_wr.write("&quot;");
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    default:
                        write(c, "attribute");
                        break;
                }
            }
        }

        m_wr.write('"');
    }

    /**
     * Writes <!DOCTYPE name PUBLIC "pub" "sys"> or <!DOCTYPE name SYSTEM "sys">, and only in state
     * 0. Prolog comments, whitespace and processing instructions keep state 0, so they may come
     * before it. The public id is written as given; the system id is charset-checked but not
     * escaped, and null gives an empty literal.
     */
    public void dtd(String name, String publicId, String systemId)
            throws IOException, ConverterException {
        if (m_state != 0) {
            flush();
            throw new InternalConverterError(Translate.format("io.text!11"));
        }

        getWriter();

        if (!m_xmlpi) {
            xmlpi();
        }

        m_wr.write("<!DOCTYPE ");
        name(name, "root name");
        if (publicId != null && publicId.length() > 0) {
            m_wr.write(" PUBLIC \"");
            m_wr.write(publicId);
            m_wr.write("\" \"");
        } else {
            m_wr.write(" SYSTEM \"");
        }
        write(systemId == null ? "" : systemId, "system id");
        m_wr.write("\">");
        if (m_indentLines) {
            m_wr.write(m_newLine);
        }
    }

    /**
     * Records the element without writing its tag (state 1), so endElement can still make it
     * self-closing and attribute() can add to it.
     */
    public void startElement(String name)
            throws IOException, ConverterException {

        getWriter();

        if (!m_xmlpi) {
            xmlpi();
        }

        // If the last thing output was a start element then
        // finish the start tag.

        if (m_state == 1) {
            toStateTwo(false);
        }

        // By this point state 1 has become 2, so this writes the '>' that closes the parent's
        // start tag.
        if (m_state == 1 || m_state == 2) {
            m_wr.write('>');
        }

        // If we are not the first thing being output and the last thing
        // output was an element then continue indenting child elements

        if ((m_state == 1 || m_state == 2 || m_state == 3) && m_indentLines) {
            // After an end tag (state 4) endElement has already ended the line, and in the prolog
            // no newline is added here; the root follows the declaration's own line break.
            m_wr.write(m_newLine);
        }

        m_stack.push(name);
        m_state = 1;
        m_cdata = 0;

        // Only the root carries the namespace declaration: xmlns for an empty prefix, or xmlns:ns
        // for "ns:" with the colon cut off. Going through attribute() writes '<prefix:name' first.
        if (m_stack.size() == 1 && m_uri != null) {
            attribute(m_prefix.length() == 0 ?
                            "xmlns" :
                            "xmlns:" + m_prefix.substring(0, m_prefix.length() - 1),
                    m_uri);
        }
    }

    /**
     * Only the local name is used; the URI and the qualified name are ignored, and the prefix from
     * namespace() applies.
     */
    public void startElement(String uri, String localName, String qName)
            throws IOException {
        startElement(localName);
    }

    public void endElement()
            throws IOException, ConverterException {

        // Nothing was written since the start element
        // Must write a self-closing element end '/>' and pop the element
        // we previously pushed, retaining the prefix for the next element

        getWriter();

        // State 1: toStateTwo(true) writes '<name' and pops it, giving <name/>. State 2:
        // attributes are already written, giving <name a="x"/>. States 3 and 4 write a full end
        // tag.
        switch (m_state) {
            case 1:
                toStateTwo(true);
                m_wr.write('/');
                break;
            case 2:
                m_wr.write('/');
                m_stack.pop();
                break;
            case 3:
            case 4:
                // The end tag is indented only after another end tag, so no whitespace is added
                // after an element's text. It runs before the pop, so the end tag gets the same
                // depth as its start tag.
                if (m_state == 4) {
                    indent();
                }
                m_wr.write("</");
                name(m_prefix, "end element prefix");
                name(m_stack.pop(), "end element");
                break;
        }

        m_wr.write('>');
        // Closing the root flushes so the finished document reaches the target; otherwise each end
        // tag ends its line when indenting.
        if (m_stack.size() == 0) {
            m_wr.flush();
        } else if (m_indentLines) {
            m_wr.write(m_newLine);
        }
        // State 4 makes startElement skip its own newline, so the line break above serves both the
        // next sibling and the parent's end tag.
        m_state = 4;
        m_cdata = 0;
    }

    public void characters(CharSequence text)
            throws IOException, ConverterException {

        getWriter();

        // Check for whitespace in the prolog, out of the root element.
        // Whitespace is written in the prolog and dropped after the root
        // element.  Complain otherwise

        if (text == null || text.length() == 0) {
            return;
        }
        // State 0 is the prolog, and state 4 with an empty stack is after the root. There only
        // space, tab, CR and LF are allowed: in the prolog they are written, after the root they
        // are dropped silently, and anything else throws.
        if (m_state == 0 || (m_state == 4 && m_stack.size() == 0)) {
            boolean nonspace = false;
            for (int i = 0; i < text.length() && !nonspace; i++) {
                nonspace = (text.charAt(i) != ' ' && text.charAt(i) != '\t' &&
                        text.charAt(i) != '\r' && text.charAt(i) != '\n');
            }
            if (!nonspace) {
                if (m_state == 0) {
                    if (!m_xmlpi) {
                        xmlpi();
                    }
                    // Goes through write(), so '\n' becomes m_newLine; the state stays 0, so a
                    // DOCTYPE may still follow.
                    this.write(text, "text");
                }
                return;
            }
            m_wr.flush();
            throw new InternalConverterError(Translate.format("io.text!13"));
        }

        if (m_state != 1 && m_state != 2 && m_state != 3 && m_state != 4) {
            m_wr.flush();
            throw new InternalConverterError(Translate.format("io.text!12"));
        }

        if (m_state == 1) {
            toStateTwo(false);
        }

        if (m_state == 2) {
            m_wr.write('>');
        }

        // A character being output after this can concatenate to the
        // this text of this string.  In this case the CDATA field being
        // tested for ]] and > (when written escaped), must be carried across

        char c;
        // '&' and '<' are always escaped, and '>' only when it closes "]]>". Other characters go
        // through write() for newline translation and the charset check. Example: x<y]]> becomes
        // x&lt;y]]&gt;.
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            if (m_passthru && c != 0) {
                write(c, "passthru");
                // Passthrough output breaks any "]]>" run, so the counter starts over.
                m_cdata = 0;
            } else {
                // Counts progress through "]]>" so that only the '>' closing that sequence is
                // escaped. For "a]]>" the first ']' sets 1, the second sets 2, and the '>' sets 3
                // and is written as "&gt;". Any other character resets the count to 0. The count
                // is not reset between calls, so a sequence split across two calls is still
                // caught.
                m_cdata = c == ']' ? (m_cdata == 1 || m_cdata == 2 ? 2 : 1) :
                        (m_cdata == 2 && c == '>') ? 3 : 0;
                switch (c) {
                    case 0:
                        m_passthru = !m_passthru;
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    case '>':
                        if (m_cdata == 3) {
                            m_wr.write("&gt;");
                        } else {
                            m_wr.write('>');
                        }
                        break;
                    default:
                        write(c, "text");
                        break;
                }
            }
        }
        // Every state ends here as 3, including 4 inside an element, so a following end tag is not
        // indented.
        m_state = 3;
    }

    /**
     * Same rules as the CharSequence overload, applied to text[offset] through text[offset +
     * length - 1].
     */
    public void characters(char[] text, int offset, int length)
            throws IOException, ConverterException {

        getWriter();

        // Check for whitespace in the prolog, out of the root element.
        // Whitespace is written in the prolog and dropped after the root
        // element.  Complain otherwise

        if (text == null || length == 0) {
            return;
        }
        if (m_state == 0 || (m_state == 4 && m_stack.size() == 0)) {
            boolean nonspace = false;
            for (int i = offset; i < offset + length && !nonspace; i++) {
                nonspace = (text[i] != ' ' && text[i] != '\t' &&
                        text[i] != '\r' && text[i] != '\n');
            }
            if (!nonspace) {
                if (m_state == 0) {
                    if (!m_xmlpi) {
                        xmlpi();
                    }
                    // Uses up length and advances offset while writing each whitespace character
                    // of the prolog.
                    while (length-- > 0) {
                        write(text[offset++], "text");
                    }
                }
                return;
            }
            m_wr.flush();
            throw new InternalConverterError(Translate.format("io.text!13"));
        }

        if (m_state != 1 && m_state != 2 && m_state != 3 && m_state != 4) {
            m_wr.flush();
            throw new InternalConverterError(Translate.format("io.text!12"));
        }

        if (m_state == 1) {
            toStateTwo(false);
        }

        if (m_state == 2) {
            m_wr.write('>');
        }

        // A character being output after this can concatenate to the
        // this text of this string.  In this case the CDATA field being
        // tested for ]] and > (when written escaped), must be carried across

        char c;
        for (int i = 0; i < length; i++) {
            c = text[i + offset];
            if (m_passthru && c != 0) {
                write(c, "passthru");
                m_cdata = 0;
            } else {
                // Same "]]>" counter as the CharSequence overload. It carries across calls, so
                // "]]" at the end of one call followed by ">" at the start of the next still
                // writes "&gt;".
                m_cdata = c == ']' ? (m_cdata == 1 || m_cdata == 2 ? 2 : 1) :
                        (m_cdata == 2 && c == '>') ? 3 : 0;
                switch (c) {
                    case 0:
                        m_passthru = !m_passthru;
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    case '>':
                        if (m_cdata == 3) {
                            m_wr.write("&gt;");
                        } else {
                            m_wr.write('>');
                        }
                        break;
                    default:
                        write(c, "text");
                        break;
                }
            }
        }
        m_state = 3;
    }

    /**
     * Writes <?target data?>. In the data '&', '<' and '>' are escaped, so a "?>" inside it is
     * written as "?&gt;" and cannot end the instruction early.
     */
    public void processingInstruction(String target, String data)
            throws IOException, ConverterException {
        getWriter();

        // Ignore instructions without a target.

        if (target == null || target.length() == 0) {
            // A null or empty target writes nothing, not even the declaration.
            return;
        }

        if (!m_xmlpi) {
            xmlpi();
        }

        if (m_state == 1) {
            toStateTwo(false);
        }
        if (m_state == 2) {
            m_wr.write('>');
        }

        m_wr.write("<?");
        name(target, "processing instruction");
        // The space is written only when there is data, so an instruction with no data comes out
        // as <?target?>.
        if (data != null && data.length() > 0) {
            m_wr.write(' ');
        }

        // Escape markup characters in the instruction data.

        char c;
        for (int i = 0; data != null && i < data.length(); i++) {
            c = data.charAt(i);
            if (m_passthru && c != 0) {
                write(c, "passthru");
            } else {
                switch (c) {
                    case 0:
                        m_passthru = !m_passthru;
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    case '>':
                        m_wr.write("&gt;");
                        break;
                    default:
                        write(c, "processing instruction");
                        break;
                }
            }
        }
        m_wr.write("?>");
        // Only a start tag pending before this call changes the state, to content (3). In the
        // prolog, after an end tag or after text the state is kept, so indentation and prolog
        // checks are unaffected.
        m_state = (m_state == 2) ? 3 : m_state;
        m_cdata = 0;
    }

    /**
     * Writes depth times m_indentCount characters minus one, so with the defaults the root gets
     * none. Example: with a tab and count 1, depth 3 gets two tabs; with count 2 the root gets one
     * and depth 3 gets five.
     */
    private void indent() throws IOException {
        if (m_indentLines) {
            getWriter();
            for (int i = m_stack.size() * m_indentCount; i > 1; i--) {
                m_wr.write(m_indentChar);
            }
        }
    }

    /**
     * Writes the indented '<prefix:name' of the innermost element and sets state 2. With pop true
     * the name is also removed, for the self-closing case in which endElement does not pop again.
     */
    private void toStateTwo(boolean pop) throws IOException, ConverterException {
        indent();
        m_wr.write('<');
        name(m_prefix, "start element prefix");
        name(pop ? m_stack.pop() : m_stack.peek(), "start element");
        m_state = 2;
    }

    private void xmlpi() throws IOException, InternalConverterError {
        // The declaration uses Charset's canonical name, so "utf-8" is declared as "UTF-8". An
        // unknown name makes Charset.forName throw here, before anything is written.
        String canonicalName = Charset.forName(m_charset).name();
        if (m_bom && canonicalName.toLowerCase().startsWith("utf")) {
            m_wr.write('\ufeff');
        }
        if (m_prolog) {
            m_wr.write("<?xml version=\"");
            m_wr.write(m_version);
            m_wr.write("\" encoding=\"");
            m_wr.write(canonicalName);
            m_wr.write("\"?>");
            if (m_indentLines) {
                m_wr.write(m_newLine);
            }
        } else if (!m_version.equals("1.0")) {
            throw new InternalConverterError(Translate.format("io.text!14"));
        }
        m_xmlpi = true;
    }

    /**
     * Built on the first inCharset call and consulted only for characters that no shortcut rule
     * settles.
     */
    private CharsetEncoder m_encoder = null;
    /**
     * Charset family flags, fixed on the first inCharset call; later changes to the charset or
     * version do not update them.
     */
    private boolean m_USASCII;
    private boolean m_UTF;
    private boolean m_XML11;
    private boolean m_UCS2;
    private boolean m_ISO8859;
    private boolean m_WIN1250;
    private boolean m_WIN1251;
    private boolean m_WIN1252;

    /**
     * Characters other than letters and digits that notation() allows in a public identifier.
     */
    private final static String m_notation = " \r\n-'()+,./:=?;!*#@$_%";

    /**
     * Reused 256-character chunk buffer for name().
     */
    private char[] m_nameBuffer = null;

    /**
     * Cache of encoder answers indexed by the char value, allocated on first need.
     */
    private byte[] m_charmap = null;
    /**
     * MAYBE means not yet known, IN means written as is, OUT means written as a character
     * reference, and DONT means rejected.
     */
    private static final byte MAYBE = 0;
    private static final byte IN = 1;
    private static final byte OUT = 2;
    private static final byte DONT = 3;
    /**
     * One- or two-character scratch input for the encoder.
     */
    private char[] m_pair;

    /**
     * Writes a name unescaped after checking each character: anything at or below space, or
     * anything not directly encodable, throws ConverterException naming the role given in error.
     * Work is done in 256-character chunks, so a 600-character name is copied as 256, 256 and 88.
     * The valid start of the failing chunk is written and flushed before the throw. An empty
     * string writes nothing.
     */
    private void name(final String s, final String error)
            throws IOException, ConverterException {
        if (m_nameBuffer == null) {
            m_nameBuffer = new char[256];
        }
        int i, nThisChunk, nLength = s.length(), nStart = 0;
        char c;
        while (nLength > 0) {
            nThisChunk = nLength < m_nameBuffer.length ? nLength : m_nameBuffer.length;
            s.getChars(nStart, nStart + nThisChunk, m_nameBuffer, 0);
            for (i = 0; i < nThisChunk; i++) {
                c = m_nameBuffer[i];
                if (c <= ' ') {
                    m_wr.write(m_nameBuffer, 0, i);
                    m_wr.flush();
                    throw new ConverterException(Translate.format("io.text!15", error, s));
                }
                if (inCharset(c) != IN) {
                    m_wr.write(m_nameBuffer, 0, i);
                    m_wr.flush();
                    throw new ConverterException(Translate.format("io.text!16", error, s));
                }
            }
            m_wr.write(m_nameBuffer, 0, nThisChunk);
            nStart += nThisChunk;
            nLength -= nThisChunk;
        }
    }

    /**
     * Each character goes through the single-character write(), so newline and charset rules are
     * shared.
     */
    private void write(final CharSequence s, final String error)
            throws ConverterException, IOException {
        for (int i = 0; i < s.length(); i++) {
            write(s.charAt(i), error);
        }
    }

    /**
     * Tab and CR are written as is and LF as m_newLine. Other characters follow inCharset: IN is
     * written directly, OUT as a reference, and DONT flushes and throws with the hex value and the
     * context. Example: 0x20AC under US-ASCII becomes &#x20AC;.
     */
    private void write(char c, final String error)
            throws ConverterException, IOException {
        switch (c) {
            case '\t':
            case '\r':
                m_wr.write(c);
                return;
            case '\n':
                m_wr.write(m_newLine);
                return;
            default:
                switch (inCharset(c)) {
                    case IN:
                        m_wr.write(c);
                        break;
                    case OUT:
                        m_wr.write(charref(c));
                        break;
                    case DONT:
                        m_wr.flush();
                        throw new ConverterException(Translate.format("io.text!17",
                                "0x" + Integer.toHexString(c),
                                error));
                }
                return;
        }
    }

    /**
     * Builds a hexadecimal character reference with upper-case digits and leading zeros.
     */
    private String charref(final int c) {
        // Eight chars for a BMP value, "&#x" plus four hex digits plus ';'. For example 0xE9
        // becomes "&#x00E9;". Values above 0xFFFF get four more digits, for twelve.
        char[] ref = new char[c > 0xffff ? 12 : 8];
        int pos = 0;
        ref[pos++] = '&';
        ref[pos++] = '#';
        ref[pos++] = 'x';
        if (c > 0xffff) {
            ref[pos++] = "0123456789ABCDEF".charAt((c >> 28) & 0xf);
            ref[pos++] = "0123456789ABCDEF".charAt((c >> 24) & 0xf);
            ref[pos++] = "0123456789ABCDEF".charAt((c >> 20) & 0xf);
            ref[pos++] = "0123456789ABCDEF".charAt((c >> 16) & 0xf);
        }
        // Each digit shifts the value right by a multiple of four and keeps the low four bits,
        // most significant first. 0x20AC gives 2, 0, A, C, so &#x20AC;.
        ref[pos++] = "0123456789ABCDEF".charAt((c >> 12) & 0xf);
        ref[pos++] = "0123456789ABCDEF".charAt((c >> 8) & 0xf);
        ref[pos++] = "0123456789ABCDEF".charAt((c >> 4) & 0xf);
        ref[pos++] = "0123456789ABCDEF".charAt(c & 0xf);
        ref[pos] = ';';
        return new String(ref);
    }

    /**
     * Returns IN, OUT or DONT for the current charset. Fixed rules for printable ASCII,
     * whitespace, 0 and other controls come first, then shortcuts per charset family, and only
     * then the encoder, whose answers are cached.
     */
    private byte inCharset(final char c) {

        if (m_encoder == null) {
            m_encoder = Charset.forName(m_charset).newEncoder();

            //
            // Set encoding specific flags.  A carriage return, line feed,
            // tab character and printable ASCII characters are assumed to be
            // IN all the charsets.  Character 0 is OUTSIDE of all charsets and
            // literally doesn't exist in an XML document.
            //

            m_XML11 = m_version.equals("1.1");
            // Names, in any case, treated as US-ASCII; under them every character beyond printable
            // ASCII becomes a reference.
            m_USASCII =
                    m_charset.equalsIgnoreCase("US-ASCII")
                            || m_charset.equalsIgnoreCase("ANSI_X3.4-1968")
                            || m_charset.equalsIgnoreCase("ANSI_X3.4-1986")
                            || m_charset.equalsIgnoreCase("ASCII")
                            || m_charset.equalsIgnoreCase("us")
                            || m_charset.equalsIgnoreCase("ISO646-US")
                            || m_charset.equalsIgnoreCase("ISO_646.irv:1991")
                            || m_charset.equalsIgnoreCase("iso-ir-6")
                            || m_charset.equalsIgnoreCase("IBM367")
                            || m_charset.equalsIgnoreCase("cp367")
                            || m_charset.equalsIgnoreCase("csASCII");

            // Names starting with utf-, and UCS-4, reach the check below that returns IN for every
            // remaining character.
            m_UTF = m_charset.toLowerCase().startsWith("utf-") || m_charset.equalsIgnoreCase("UCS-4");

            m_UCS2 = m_charset.equalsIgnoreCase("UCS-2");

            m_WIN1250 = m_charset.equalsIgnoreCase("windows-1250");

            m_WIN1251 = m_charset.equalsIgnoreCase("windows-1251");

            m_WIN1252 = m_charset.equalsIgnoreCase("windows-1252");

            m_ISO8859 =
                    m_charset.equalsIgnoreCase("iso-8859-1")
                            || m_charset.equalsIgnoreCase("iso-8859-2")
                            || m_charset.equalsIgnoreCase("iso-8859-4")
                            || m_charset.equalsIgnoreCase("iso-8859-5")
                            || m_charset.equalsIgnoreCase("iso-8859-9")
                            || m_charset.equalsIgnoreCase("iso-8859-10")
                            || m_charset.equalsIgnoreCase("iso-8859-13")
                            || m_charset.equalsIgnoreCase("iso-8859-14")
                            || m_charset.equalsIgnoreCase("iso-8859-15")
                            || m_charset.equalsIgnoreCase("iso-8859-16");
        }

        if (c == 0x0D ||
                c == 0x0A ||
                c == 0x09 ||
                (c >= 0x20 && c < 0x7F)
                ) {
            return IN;
        }

        if (c == 0) {
            return DONT;
        }

        // Other controls below 0x20: references under 1.1 and forbidden under 1.0. Example: 0x01
        // becomes &#x0001; under 1.1 and throws under 1.0.
        if (c < 0x20) {
            return m_XML11 ? OUT : DONT;
        }

        if (m_USASCII) {
            return OUT;
        }

        //
        // Check against the UTF charsets and UCS-4
        //

        if (m_UTF) {
            return IN;
        }

        //
        // Check against ISO 8859 charsets
        //

        if (m_ISO8859 && (c < 0xa0 || c > 0xff || m_charset.equalsIgnoreCase("iso-8859-1"))) {
            // In these charsets the range 0x7F-0x9F and anything above 0xFF become references.
            // Only iso-8859-1 assumes 0xA0-0xFF encodable; the others ask the encoder below.
            return (c >= 0xa0 && c <= 0xff) ? IN : OUT;
        }

        //
        // Check against UCS-2 BMP
        //

        if (m_UCS2) {
            return c <= 0xffff ? IN : OUT;
        }

        //
        // Check against WIN1250
        //

        if (m_WIN1250) {
            // These five values become references, so 0x81 becomes &#x0081;. Other values from
            // 0x80 to 0xFF count as encodable, and higher ones become references.
            switch (c) {
                case 0x81:
                case 0x83:
                case 0x88:
                case 0x90:
                case 0x98:
                    return OUT;
                default:
                    return (c >= 0x80 && c <= 0xff) ? IN : OUT;
            }
        }

        //
        // Check against WIN1251
        //

        if (m_WIN1251 && (c < 0x80 || c > 0xff || c == 0x98)) {
            return OUT;
        }

        //
        // Check against WIN1252
        //

        if (m_WIN1252) {
            // These five values become references, so 0x8D becomes &#x008D;. Other values from
            // 0x80 to 0xFF count as encodable, and higher ones become references.
            switch (c) {
                case 0x81:
                case 0x8d:
                case 0x8f:
                case 0x90:
                case 0x9d:
                    return OUT;
                default:
                    return (c >= 0x80 && c <= 0xff) ? IN : OUT;
            }
        }

        //
        // Create charmap if this is the first time test has been invoked.
        // Populate the maybe bytes in the map
        //

        if (m_charmap == null) {
            // Every slot starts as MAYBE, so the first query for each value asks the encoder.
            m_pair = new char[2];
            m_charmap = new byte[0x10000];
            for (int i = 0; i < m_charmap.length; i++) {
                m_charmap[i] = MAYBE;
            }
        }

        //
        // Check charmap for known characters
        //

        if (c < m_charmap.length && m_charmap[c] != MAYBE)
        {
            // A char always indexes inside the 0x10000-entry map, so a cached IN or OUT is
            // returned without encoding again.
            return m_charmap[c];
        }

        //
        // Ask java to encode c and test for an exception.
        //

        try {
            if (c > 0xFFFF) {
                m_pair[0] = XMLChar.highSurrogate(c);
                m_pair[1] = XMLChar.lowSurrogate(c);
                m_encoder.encode(CharBuffer.wrap(m_pair));
                return IN;
            }
            // Marked OUT before the attempt, so when encode throws the cache already holds OUT;
            // success overwrites it with IN. Each value is asked at most once.
            m_charmap[c] = OUT;
            m_pair[0] = c;
            // CharsetEncoder.encode(CharBuffer) throws CharacterCodingException for a character it
            // cannot map, and the catch turns that into OUT.
            m_encoder.encode(CharBuffer.wrap(m_pair, 0, 1));
            m_charmap[c] = IN;
            return IN;
        } catch (CharacterCodingException cce) {
            return OUT;
        }
    }

}
