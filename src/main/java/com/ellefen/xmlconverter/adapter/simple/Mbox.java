package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.platform.MatchInputStream;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.NewsAddress;

/**
 * MBox reader.
 * The mailbox is split into messages at each {@code From } line,
 * and each message is parsed with the Java mail libraries.
 * <p>
 * Text content is written as text with CRLF pairs reduced to LF;
 * streamed binary content is written in hexadecimal.
 * <pre>
 * &lt;mailbox&gt;
 *   &lt;mail&gt;
 *     &lt;envelope&gt;
 *       &lt;from&gt;address&lt;/from&gt;
 *       &lt;subject&gt;text&lt;/subject&gt;
 *       &lt;date&gt;yyyy-MM-ddTHH:mm:ss&lt;/date&gt;
 *       &lt;to&gt;address&lt;/to&gt;
 *       &lt;cc newshost="..." newsgroup="..."&gt;...&lt;/cc&gt;
 *       &lt;bcc&gt;address
 *         &lt;group&gt;member&lt;/group&gt;
 *       &lt;/bcc&gt;
 *       &lt;headers&gt;
 *         &lt;name&gt;value&lt;/name&gt;
 *       &lt;/headers&gt;
 *       &lt;flags&gt;\Answered \Seen ...&lt;/flags&gt;
 *     &lt;/envelope&gt;
 *     &lt;content type="multipart/alternative"&gt;
 *       &lt;content type="text/plain" [filename="..."]&gt;
 *         Some sort of mail content.
 *       &lt;/content&gt;
 *       &lt;content type="application/pdf"&gt;
 *         &lt;!-- Hex of binary value. --&gt;
 *       &lt;/content&gt;
 *     &lt;/content&gt;
 *   &lt;/mail&gt;
 *   &lt;mail&gt;...&lt;/mail&gt;
 * &lt;/mailbox&gt;
 * </pre>
 */
public class Mbox extends AdapterBase {
    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by all Mbox objects.
     */
    private static SimpleDateFormat m_isodate =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /** XML cursor. */
    private MboxCursor m_cursor;

    public String getUrlName() { return "MBox"; }

    public String getDescription() { return "E-mail mbox"; }

    public String getExtensions() { return "mbox,mbx"; }
 
    public String getNativeEncodingString() { return null; }
    
    public boolean requiresBinarySource() { return true; }

    public boolean canFromXml() { return false; }

    /**
     * Create an XML cursor.
     * This object uses the inherited parameter and source methods.
     * It does not start to read its input until
     * {@link #next()} is called.
     * @param xw XML writer for output.
     */
    protected void initToXml(XWriter xw) {
        m_cursor = new MboxCursor(this, xw);
    }

    /**
     * Retrieve the next XML record.
     * @exception Exception Any error.
     * @return True if an record read.
     */
    public boolean next() throws Exception {
        // Each call writes at most one mail; the first call only opens the mailbox element.
        return m_cursor.next();
    }

    /* Element names interned in the name table. */

    private String m_name_mailbox;
    private String m_name_mail;
    private String m_name_envelope;
    private String m_name_content;
    private String m_name_type;
    private String m_name_filename;
    private String m_name_from;
    private String m_name_subject;
    private String m_name_date;
    private String m_name_to;
    private String m_name_cc;
    private String m_name_bcc;
    private String m_name_group;
    private String m_name_headers;
    private String m_name_newshost;
    private String m_name_newsgroup;
    private String m_name_flags;

    {
        m_name_mailbox = addnt("mailbox");
        m_name_mail    = addnt("mail");
        m_name_envelope = addnt("envelope");
        m_name_content = addnt("content");
        m_name_type    = addnt("type");
        m_name_filename = addnt("filename");
        m_name_from    = addnt("from");
        m_name_subject = addnt("subject");
        m_name_date    = addnt("date");
        m_name_to      = addnt("to");
        m_name_cc      = addnt("cc");
        m_name_bcc     = addnt("bcc");
        m_name_group   = addnt("group");
        m_name_headers = addnt("headers");
        m_name_newshost = addnt("newshost");
        m_name_newsgroup = addnt("newsgroup");
        m_name_flags    = addnt("flags");
    }
    
    /**
     * Names are added to the shared name table once per adapter so they can be compared by
     * identity.
     */
    private String addnt(String s) { return super.getNameTable().Add(s); }

    /* Mail Cursor -------------------------------------------------------- */

    /**
     * Stateful cursor for an Mbox().
     */
    private class MboxCursor {
        private Mbox m_mbox;  /* Source of cursor  */
        private MatchInputStream m_mis; /* Split mailbox */
        private XWriter m_xw;     /* XML output */
        private Session m_session;/* Message session */
        private boolean m_bof;    /* Beginning of file */
        private boolean m_eof;    /* EOF seen */

        /**
         * Create a new cursor for reading and writing XML.
         * @param mbox Parent of cursor.
         * @param xw XML writer for output.
         */
        public MboxCursor(Mbox mbox, XWriter xw) {
            m_mbox = mbox;
            m_xw = xw;
            m_bof = true;
            m_eof = false;
            m_session = Session.getInstance(System.getProperties(), null);
            m_session.setDebug(false);
        }

        /**
         * Advance to the next record.
         * @exception Exception Any error.
         * @return True if an record read.
         */
        public boolean next() throws Exception {
            if (m_mis == null)
                m_mis = new MatchInputStream(getSourceAsByteStream(), "From ");
            if (m_eof)
                return false;

            /* Add XML bof tags before beginning to read from the file */

            if (m_bof) {
                m_bof = false;
                m_xw.startElement(m_name_mailbox);
                return true;
            }

            /* Read the next mail sub-message. */

            MimeMessage m = new MimeMessage(m_session, m_mis);
            // A split can yield an empty piece, for example before the first "From " line, so
            // messages with no headers, no recipients and no body are not written.
            boolean skip = false;

            /* Skip empty messages. */

            if (!skip)
                skip = (m.getAllHeaderLines() == null ||
                    !m.getAllHeaderLines().hasMoreElements()) &&
                    (m.getAllRecipients() == null ||
                    m.getAllRecipients().length == 0);
            if (!skip)
                skip = m.getContent() == null;
            if (!skip && m.getContent() instanceof byte[])
                skip = ((byte[])m.getContent()).length == 0;
            if (!skip && m.getContent() instanceof String)
                skip = ((String)m.getContent()).length() == 0;

            if (!skip) {
                m_xw.startElement(m_name_mail);
                dumpPart(m_mbox, m_xw, m, 0);
                m_xw.endElement();
            }
            // restart() returns false when no more mail follows, and then the mailbox element is
            // closed.
            if (!m_mis.restart()) {
                m_xw.endElement();
                m_xw.flush();
                m_eof = true;
            }
            return true;
        }
    }

    private static void dumpPart(Mbox mbox, XWriter xw, Part part, int level)
                                            throws Exception {
        if (part instanceof Message) {
            try {
                xw.startElement(mbox.m_name_envelope);
                dumpEnvelope(mbox, xw, (Message)part);
            } finally {
                // The envelope is closed even if writing it fails part way.
                xw.endElement();
            }
        }

        ContentType ct = new ContentType(part.getContentType());

        xw.startElement(mbox.m_name_content);
        attribute(xw, mbox.m_name_type, ct.toString());
        String fn = part.getFileName();
        if (fn != null)
            attribute(xw, mbox.m_name_filename, fn);

        /* Easiest is if it's text. */

        if (part.isMimeType("text/plain")) {
            String encoding = ct.getParameter("charset");
            Reader r = null;

            if (part.getContent() instanceof CharSequence)
                characters(xw, (CharSequence)part.getContent());
            else if (part.getContent() instanceof Reader)
                r = (Reader)part.getContent();
            else if (part.getContent() instanceof InputStream)
                r = new InputStreamReader(
                    (InputStream)part.getContent(),
                    (encoding == null) ? "ISO-8859-1" : encoding);
            else if (part.getContent() instanceof byte[])
                r = new InputStreamReader(
                    new ByteArrayInputStream((byte[])part.getContent()),
                    (encoding == null) ? "ISO-8859-1" : encoding);

            /* If a chunk ends in \r, read one more character so that
             * a CRLF pair is not split between chunks. */

            if (r != null) {
                // One spare slot is kept so a trailing '\r' can be joined by the next character
                // without overflow.
                char buf[] = new char[8000+1];
                int ch, nread;

                // Reads at most 8000 characters, leaving the spare slot for the look-ahead.
                while ((nread = r.read(buf, 0, buf.length-1)) > 0) {

                    // Without this, a CRLF split across two chunks would keep its '\r', since the
                    // filter only sees pairs inside one call.
                    if (buf[nread - 1] == '\r') {
                        if ((ch = r.read()) != -1)
                            buf[nread++] = (char)ch;
                    }

                    characters(xw, buf, 0, nread);
                }
            }
        }

        /* Multipart: one nested content element per body part. */

        else if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart)part.getContent();
            int n = mp.getCount();

            for (int i = 0; i < n; ++i)
                dumpPart(mbox, xw,  mp.getBodyPart(i), level + 1);
        }

        /* Embedded message: recurse into it. */

        else if (part.isMimeType("message/rfc822")) {
            dumpPart(mbox, xw, (Part)part.getContent(), level + 1);
        }

        /* Other types: strings as text, streams as hex. */

        else {
            Object x = part.getContent();
            InputStream in;

            if (x instanceof String) {
                char arr[] = ((String)x).toCharArray();
                int len = arr.length;

                // A single trailing NUL character is dropped from string content.
                if (len > 0 && arr[len-1] == 0)
                    --len;
                characters(xw, arr, 0, len);
            }

            /* Octet stream: hex, 36 bytes per line. */

            else if (x instanceof InputStream) {
                in = (InputStream)x;
                if (!(in instanceof BufferedInputStream))
                    in = new BufferedInputStream(in);

                StringBuffer sb = new StringBuffer(80);
                String alfa = "0123456789ABCDEF";
                int ch, cnt = 0;
                char crlf[] = {'\n'};

                while ((ch = in.read()) != -1) {
                    // A newline goes before every 36th byte, so each output line holds 72 hex
                    // digits and none trails at the end.
                    if (cnt > 0 && cnt % 36 == 0) {
                        sb.append(crlf[0]);
                        characters(xw, sb);
                        sb.delete(0, sb.length());
                    }
                    // Each byte becomes two uppercase hex digits, high nibble first; for example
                    // 0x3F gives "3F".
                    sb.append(alfa.charAt((ch >> 4) & 0xf));
                    sb.append(alfa.charAt(ch & 0xf));
                    ++cnt;
                }
                characters(xw, sb);
            }
            
            /* Any other object: its string form. */

            else
                characters(xw, x.toString());
        }

        xw.endElement(); // ends content
    }

    private static void dumpEnvelope(Mbox m, XWriter xw, Message mailm)
                                                throws Exception {
        Date d;
        Enumeration hdrs;
        Header h = null;

        /* From, Subject, Sent, To, CC, BCC */

        Address from [] = mailm.getFrom();
        for (int i = 0; from != null && i < from.length; ++i) {
            xw.startElement(m.m_name_from);
            characters(xw, from[i].toString());
            xw.endElement();
        }

        xw.startElement(m.m_name_subject);
        characters(xw, mailm.getSubject());
        xw.endElement();

        if ((d = mailm.getSentDate()) != null) {
            xw.startElement(m.m_name_date);
            characters(xw, m_isodate.format(d));
            xw.endElement();
        }

        Message.RecipientType rtypes [] = {
            Message.RecipientType.TO,
            Message.RecipientType.CC,
            Message.RecipientType.BCC};
        /* One extra pass over all recipients for types other than
         * To, Cc and Bcc. */
        for (int i = 0; i < rtypes.length+1; ++i) {
            Address a [];
            if (i < rtypes.length)
                a = mailm.getRecipients(rtypes[i]);
            else
                a = mailm.getAllRecipients();

            for (int k = 0; a != null && k < a.length; ++k) {
                // On the extra pass, To, Cc and Bcc recipients are skipped because earlier passes
                // already wrote them.
                if (i == rtypes.length && isListed(mailm, rtypes, a[k]))
                    continue;
                String st [] = {
                    m.m_name_to,
                    m.m_name_cc,
                    m.m_name_bcc,
                    m.addnt(a[k].getType())};
                xw.startElement(st[i]);

                if (a[k] instanceof NewsAddress) {
                    NewsAddress na = (NewsAddress)a[k];
                    if (na.getHost() != null)
                        attribute(xw, m.m_name_newshost, na.getHost());
                    if (na.getNewsgroup() != null)
                        attribute(xw, m.m_name_newsgroup, na.getNewsgroup());
                    // The address text is left out when it would only repeat the newsgroup
                    // attribute.
                    if (na.getNewsgroup() == null ||
                            !na.getNewsgroup().equals(a[k].toString()))
                        characters(xw, a[k].toString());
                }

                else
                    characters(xw, a[k].toString());
                if (a[k] instanceof InternetAddress) {
                    InternetAddress ia = (InternetAddress)a[k];
                    if (ia.isGroup()) {
                        // Group members are written as nested group elements after the group's own
                        // text.
                        InternetAddress g [] = ia.getGroup(false);
                        for (int j = 0; j < g.length; ++j) {
                            xw.startElement(m.m_name_group);
                            characters(xw, g[j].toString());
                            xw.endElement();
                        }
                    }
                }
                xw.endElement();
            }
        }

        /* Headers */

        hdrs = mailm.getAllHeaders();

        while (hdrs.hasMoreElements()) {
            // The headers element is opened only once at least one header exists; h stays non-null
            // after that, so it is closed exactly once.
            if (h == null)
                xw.startElement(m.m_name_headers);
            h = (Header)hdrs.nextElement();

            if (h.getValue() == null || h.getValue().length() == 0)
                continue;
            if (h.getName() == null || h.getValue().length() == 0)
                continue;
            // Lines such as ">From" and "From " are mbox separators or escapes and are left out.
            if (h.getName().charAt(0) == '>')
                continue;
            if (h.getName().startsWith("From "))
                continue;

            /* Already written above. */

            if (h.getName().equals("From") ||
                h.getName().equals("To") ||
                h.getName().equals("Cc") ||
                h.getName().equals("Bcc") ||
                h.getName().equals("Subject") ||
                h.getName().equals("Date"))
                    continue;
            xw.startElement(m.addnt(h.getName()));
            characters(xw, h.getValue());
            xw.endElement();
        }
        if (h != null)
            xw.endElement(); // end headers

        /* Flags */

        Flags flags = mailm.getFlags();
        StringBuffer sb = new StringBuffer();
        Flags.Flag sf [] = flags.getSystemFlags();
        for (int i = 0; i < sf.length; ++i) {
            String s =
                (sf[i] == Flags.Flag.ANSWERED)? "\\Answered":
                (sf[i] == Flags.Flag.DELETED)? "\\Deleted":
                (sf[i] == Flags.Flag.DRAFT)?   "\\Draft":
                (sf[i] == Flags.Flag.FLAGGED)? "\\Flagged":
                (sf[i] == Flags.Flag.RECENT)?  "\\Recent":
                (sf[i] == Flags.Flag.SEEN)?    "\\Seen": "";
            // An unknown system flag maps to the literal "" and is skipped; the reference
            // comparison works only because both sides are that same literal.
            if (s != "") {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(s);
            }
        }
        String uf [] = flags.getUserFlags();
        for (int i = 0; i < uf.length; ++i) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(uf[i]);
        }

        xw.startElement(m.m_name_flags);
        characters(xw, sb);
        xw.endElement();
    }

    /* True if the address is among the recipients of the given types. */

    private static boolean isListed(Message mailm, Message.RecipientType rtypes[],
                                    Address a) throws Exception {
        for (int j = 0; j < rtypes.length; ++j) {
            Address r [] = mailm.getRecipients(rtypes[j]);
            for (int k = 0; r != null && k < r.length; ++k)
                if (r[k].equals(a))
                    return true;
        }
        return false;
    }

    /* Attributes may not have CRLF. */

    static void attribute(XWriter xw, String uri, String allstr)
                                            throws Exception {
        // Only CR that comes right before LF is removed; a lone CR stays, and the original string
        // is passed on unchanged when nothing was removed.
        int i, n = 0, sn;
        char c, str[];
        boolean modified = false;

        n = allstr.length();
        sn = 0;
        str = new char[n];
        for (i = 0; i < n; ++i) {
            c = allstr.charAt(i);
            if (c == '\r' && i + 1 < n &&
                    allstr.charAt(i + 1) == '\n') {
                modified = true;
                continue;
            }
            str[sn++] = c;
        }
        xw.attribute(uri, modified? new String(str, 0, sn) : allstr);
    }

    /* It is assumed that the content is text only; carriage returns are
     * removed if they are in CRLF pairs. */

    static void characters(XWriter xw, CharSequence s)
                                     throws Exception {
        // Null and empty text produce no characters event at all.
        if (s == null)
            return;
        int i, n = s.length();
        if (n == 0)
            return;
        int j = 0;
        char buf []  = new char [n];

        for (i = 0; i < n; ++i) {
            char c = s.charAt(i);
            if (c == '\r' && i+1 < n && s.charAt(i+1) == '\n')
                continue;
            buf[j++] = c;
        }
        xw.characters(buf, 0, j);
    }

    // Same for char[], compacted in place from the start of the buffer
    static void characters(XWriter xw, char[] buf, int i, int length)
            throws Exception {
        // The output is packed from index 0 over the input, which is safe because j never passes
        // k; the start offset i is not used.
        int j = 0;
        
        for (int k = 0; k < length; k++) {
            char c = buf[k];
            if (c == '\r' && k+1 < length && buf[k+1] == '\n')
                continue;
            buf[j++] = c;
        }
        xw.characters(buf, 0, j);
    }

    @Override
    protected XHandler getXHandlerImpl() {
        return null;
    }
}
