/*
 * Describes one EDI message of a dialect version and derives documents and structure trees from
 * it. Each constructor builds a URIProperties set from an optional URI string and then forces the
 * dialect, version and message properties. That property string drives every schema, XHTML,
 * XML-sample and EDI-sample call, each through a new ConverterFactory. generateBody and the
 * context-segment getters first run setupJob, which runs a TO_LOOP conversion once and caches the
 * Job in m_job; they then turn the job's definitions into Loop, Segment and element trees. setUri
 * replaces the properties and clears that cached job. For TRADACOMS dialects, getTradacomsSet
 * builds the transaction messages from repository tables.
 */
package com.ellefen.xmlconverter.meta;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.SegmentDefinition;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.impl.ConverterImpl;
import com.ellefen.xmlconverter.impl.Job;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

/**
This class represents an EDI message within an EDI dialect.
*/
public class Message extends Base
{
    public Message(
        Version version,
        String name,
        String description)
    {
        // Passes no URI string, so the properties hold only dialect, version and message.
        this(version, name, description, null);
    }

    public Message(
        Version version,
        String name,
        String description,
        String uriStr)
    {
        m_version = version;
        m_name = name;
        m_description = description;
        m_props = new URIProperties();
        if (uriStr != null)
        {
            m_props.loadFromURIString(uriStr);
        }
        // These are set after any loaded URI string, so they overwrite its dialect, version and
        // message values with this message's own.
        m_props.setProperty("dialect", m_version.getDialect().getName());
        m_props.setProperty("version", m_version.getName());
        m_props.setProperty("message", m_name);
        // Left null so that setupJob builds the job lazily, on first use.
        m_job = null;
    }

    /**
     * Used by getTradacomsSet to record each transaction's count and mandatory flag in addition to
     * the normal properties.
     */
    private Message(
        Version version,
        String name,
        String description,
        String uriStr,
        int count,
        boolean required)
    {
        this(version, name, description, uriStr);
        m_tradacomsCount = count;
        m_tradacomsMandatory = required;
    }

    public Message[] getTradacomsSet()
    {
        // Returns null when there is no version or dialect, when the dialect is not TRADACOMS,
        // when the TMH table has no entry, or when the RSGRSG table cannot be read.
        if (m_version == null || m_version.getDialect() == null)
        {
            return null;
        }
        Dialect dialect = m_version.getDialect();
        com.ellefen.xmlconverter.adapter.edi.Dialect dialectInstance = dialect.getDialectInstance();
        if (!(dialectInstance instanceof TRADACOMS))
        {
            return null;
        }

        // The table name carries the version name; for version "9" the lookup reads table "TMH-9",
        // keyed by this message's name.
        String msg = getEntry("TMH-" + m_version.getName(), m_name);
        if (msg == null)
        {
            return null;
        }
        // The number of slots is the comma count plus two: the loop reads items 1..n, and the
        // last slot is kept for RSGRSG.
        Message[] set = new Message [Str.countChars(msg, ',')+2];
        final String props = m_props.toString();
        for (int i=0; i<set.length-1; i++)
        {
            // Each comma item holds a transaction name followed by a marker character at index
            // mark.
            final String tr = Str.nth(msg, i+1, ',');
            int mark = Str.indexMarker(tr);
            final String trName = tr.substring(0, mark);
            // Descriptions are keyed by the transaction name plus '*' in the TMB table of the same
            // version.
            final String trDes = getEntry("TMB-" + m_version.getName(), trName+'*');
            // A '!' marker followed by '5' yields a required transaction with count 5; a '*' right
            // after the marker gives count 0 instead.
            final int count = (tr.charAt(mark+1) == '*') ? 0 : Numbers.toInteger(tr, (mark+1));
            final boolean required = (tr.charAt(mark) == '!');
            // Each transaction starts from this message's property string, and its own constructor
            // then replaces the message property with the transaction name.
            set[i] = new Message(m_version, trName, trDes, props, count, required);
        }
        try
        {
            // RSGRSG is always taken from version "2". The current version is reused when it is
            // named "2"; otherwise a new Version "2" of the same dialect is created.
            final Version v2 = ("2".equals(m_version.getName())) ? m_version : new Version(m_version.getDialect(), "2");
            final String trName = "RSGRSG";
            final String trDes = Repository.getVersionedTable("TMB-2").get(trName+'*');
            // An IOException here discards the whole set, not just the RSGRSG slot.
            set[set.length-1] = new Message(v2, trName, trDes, props, 1, false);
        }
        catch (IOException ioe)
        {
            return null;
        }
        return set;
    }

    /**
     * Returns null both for a missing table and for a read failure, so callers treat either case
     * like an absent key.
     */
    private String getEntry(String table, String key)
    {
        try
        {
            Bag bag = Repository.getVersionedTable(table);
            if (bag == null)
            {
                return null;
            }
            return bag.get(key);
        }
        catch (IOException ioe)
        {
            return null;
        }
    }

    public boolean getTradacomsMandatory()
    {
        return m_tradacomsMandatory;
    }

    public int getTradacomsCount()
    {
        return m_tradacomsCount;
    }

    public void setUri(String uriStr)
    {
        // Repeats the constructor's property setup with the new URI string.
        m_props = new URIProperties();
        if (uriStr != null)
        {
            m_props.loadFromURIString(uriStr);
        }
        m_props.setProperty("dialect", m_version.getDialect().getName());
        m_props.setProperty("version", m_version.getName());
        m_props.setProperty("message", m_name);
        // Clearing the cached job makes the next generateBody or context-segment call rebuild it
        // with the new properties.
        m_job = null;
    }

    public String getName()
    {
        return super.getName();
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getPlainName()
    {
        // The dialect implementation formats the internal message tag into a plain name.
        return m_version.getDialect().getDialectInstance().formatMessageTag(m_name);
    }

    public Version getVersion()
    {
        return m_version;
    }

    public String toString()
    {
        // The description is appended after a colon only when it is non-empty, for example "MSG:
        // Sample text"; otherwise the name is returned alone.
        if (AdapterHelpers.isEmpty(m_description))
        {
            return this.getName();
        }
        else
        {
            return this.getName()+": "+this.getDescription();
        }
    }

    /**
     * Test for <CODE>Message</CODE> equality.
     */
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Message)
        {
            Message that = (Message) obj;
            // Equality compares only version and name; the description, URI properties and
            // TRADACOMS count and flag are ignored.
            return Str.eq(this.getVersion(), that.getVersion()) &&
                Str.eq(this.getName(), that.getName());
        }
        return false;
    }

    private Version m_version;
    private String m_description;
    private URIProperties m_props;
    private Job m_job;
    private boolean m_tradacomsMandatory;
    private int m_tradacomsCount;

    public void generateXMLSchema(Result outgoing)
        throws ConverterException
    {
        // Every generator method builds a fresh factory and passes the current property string;
        // the Source overloads also hand on the caller's local source.
        ConverterFactory cf = new ConverterFactory();
        cf.newSchemaGenerator(m_props.toString()).getSchema(outgoing);
    }

    public void generateXMLSchema(Source local, Result outgoing)
        throws ConverterException
    {
        ConverterFactory cf = new ConverterFactory();
        cf.newSchemaGenerator(m_props.toString()).getSchema(local, outgoing);
    }

    public void generateXHTMLDocumentation(Result outgoing)
        throws ConverterException
    {
        ConverterFactory cf = new ConverterFactory();
        cf.newXHTMLGenerator(m_props.toString()).getXHTML(outgoing);
    }

    public void generateXHTMLDocumentation(Source local, Result outgoing)
        throws ConverterException
    {
        ConverterFactory cf = new ConverterFactory();
        cf.newXHTMLGenerator(m_props.toString()).getXHTML(local, outgoing);
    }

    public void generateXMLSample(Result outgoing)
        throws ConverterException
    {
        ConverterFactory cf = new ConverterFactory();
        cf.newSampleGenerator(m_props.toString()).getSample(outgoing);
    }

    public void generateXMLSample(Source local, Result outgoing)
        throws ConverterException
    {
        ConverterFactory cf = new ConverterFactory();
        cf.newSampleGenerator(m_props.toString()).getSample(local, outgoing);
    }

    public void generateEDISample(Result outgoing)
        throws ConverterException
    {
        ConverterFactory cf = new ConverterFactory();
        // The XML sample's SAX events are routed into a from-XML converter's content handler, so
        // the caller's Result receives EDI text instead of XML.
        outgoing = new SAXResult(cf.newConvertFromXML(m_props.toString()).getContentHandler(outgoing));
        cf.newSampleGenerator(m_props.toString()).getSample(outgoing);
    }

    public void generateEDISample(Source local, Result outgoing)
        throws ConverterException
    {
        ConverterFactory cf = new ConverterFactory();
        outgoing = new SAXResult(cf.newConvertFromXML(m_props.toString()).getContentHandler(outgoing));
        cf.newSampleGenerator(m_props.toString()).getSample(local, outgoing);
    }

    public Loop generateBody()
        throws IOException
    {
        setupJob();
        // Passed to the loop-naming call to choose how short loop names are derived.
        final boolean useTriggerAsDefault = m_job.getDialect().useTriggerAsDefault();
        MessageDefinition md = m_job.getDefinition();
        MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
        // The stack holds the open loops, and its top is the parent for the next node; the
        // synthetic unnamed root stays at the bottom.
        Stack<Loop> stack = new Stack<Loop>();
        // Records which segment names have already been populated, so only a name's first
        // occurrence gets its elements; later occurrences are appended with no elements.
        Set<String> segments = new HashSet<String>();
        Loop root = new Loop("", "", Segment.LoopType.STANDARD, true, 1, Segment.Modifier.Used, null);
        stack.push(root);
        while (mdi.hasNext())
        {
            MessageDefinition.MessageDefinitionStep mds = mdi.next();
            // Step type 2 opens a loop, 3 closes one and 0 adds a segment; any other step type is
            // skipped.
            switch(mds.getStepType())
            {
                // loop start
                case 2:
                {
                    // Precedence: a segment loop is STANDARD, then unique, subordinate and
                    // interleave are checked in turn, and anything else falls back to STANDARD.
                    Segment.LoopType type = (mds.isSegmentLoop()) ? Segment.LoopType.STANDARD : ((mds.isUniqueLoop()) ? Segment.LoopType.UNIQUE : ((mds.isSubordinateLoop()) ? Segment.LoopType.SUBORDINATE : ((mds.isInterleaveLoop()) ? Segment.LoopType.INTERLEAVE : Segment.LoopType.STANDARD)));
                    String name = mds.getShortLoopName(false, useTriggerAsDefault);
                    if (name == null)
                    {
                        // Without a short name, the loop is named from its type code followed by
                        // the step group id, such as the code plus "4" for group 4.
                        name = Character.toString(type.code()) + Integer.toString(mds.getStepGroupId());
                    }
                    Loop l = new Loop(name, mds.getLongLoopName(), type, mds.getRequired(), mds.getCount(), mds.getModifier(), mds.getExtra());
                    // Appended to the current parent and then pushed, so the following steps nest
                    // inside it until the matching loop end pops it.
                    stack.peek().append(l);
                    stack.push(l);
                    break;
                }
                // loop end
                case 3:
                {
                    // Assumes every loop end pairs with an earlier loop start; otherwise the root
                    // could be popped.
                    stack.pop();
                    break;
                }
                // segment
                case 0:
                {
                    String[] all = Str.split(mds.getAllNames(true), '|');
                    // Several '|'-separated names are alternatives wrapped in a Choice that takes
                    // the step's required flag and count; a single name goes straight into the
                    // current loop.
                    Atoms parent = (all.length == 1) ? ((Atoms) stack.peek()) : ((Atoms) new Choice(mds.getRequired(), mds.getCount()));
                    if (all.length > 1)
                    {
                        stack.peek().append(parent);
                    }
                    else if ("*".equals(all[0]))
                    {
                        // A lone "*" adds one required wildcard segment, and emptying the array
                        // skips the definition lookup below.
                        all = new String [0];
                        parent.append(new Segment(m_job.getDialect(), "*", null, true, 1));
                    }
                    for (String name : all)
                    {
                        SegmentDefinition sd = m_job.getSegmentDefinition(name);
                        // Each segment takes its long name, layout, pattern and validation from
                        // its definition, and its required flag and count from the step.
                        Segment s = new Segment(m_job.getDialect(), name, sd.getLongName(), mds.getRequired(), mds.getCount(), sd.getLayout(), sd.getPattern(), sd.getValidation());
                        parent.append(s);
                        if (!segments.contains(name))
                        {
                            segments.add(name);
                            populateSegment(s);
                        }
                    }
                    break;
                }
            }
        }
        return root;
    }

    /**
     * Return the setup segment associated with this message.
     * Equivalent to: 
     *
     * <CODE>getContextSegment(Context.SETUP)</CODE>.
     */
    public Segment getSetupSegment()
        throws IOException
    {
        return getContextSegment(Context.SETUP);
    }

    /**
     * Return the interchange start segment associated with this message.
     * Equivalent to: 
     *
     * <CODE>getContextSegment(Context.START_INTERCHANGE)</CODE>.
     */
    public Segment getInterchangeStartSegment()
        throws IOException
    {
        return getContextSegment(Context.START_INTERCHANGE);
    }

    /**
     * Return the group start segment associated with this message.
     * Equivalent to: 
     *
     * <CODE>getContextSegment(Context.START_GROUP)</CODE>.
     */
    public Segment getGroupStartSegment()
        throws IOException
    {
        return getContextSegment(Context.START_GROUP);
    }

    /**
     * Return the message start segment associated with this message.
     * Equivalent to: 
     *
     * <CODE>getContextSegment(Context.START_MESSAGE)</CODE>.
     */
    public Segment getMessageStartSegment()
        throws IOException
    {
        return getContextSegment(Context.START_MESSAGE);
    }

    /**
     * Return the message end segment associated with this message.
     * Equivalent to: 
     *
     * <CODE>getContextSegment(Context.END_MESSAGE)</CODE>.
     */
    public Segment getMessageEndSegment()
        throws IOException
    {
        return getContextSegment(Context.END_MESSAGE);
    }

    /**
     * Return the group end segment associated with this message.
     * Equivalent to: 
     *
     * <CODE>getContextSegment(Context.END_GROUP)</CODE>.
     */
    public Segment getGroupEndSegment()
        throws IOException
    {
        return getContextSegment(Context.END_GROUP);
    }

    /**
     * Return the interchange end segment associated with this message.
     * Equivalent to: 
     *
     * <CODE>getContextSegment(Context.END_INTERCHANGE)</CODE>.
     */
    public Segment getInterchangeEndSegment()
        throws IOException
    {
        return getContextSegment(Context.END_INTERCHANGE);
    }

    private Segment getContextSegment(Context id)
        throws IOException
    {
        setupJob();

        // Returns null when the dialect defines no segment for the given context; otherwise the
        // segment's elements are populated on every call.
        Segment s = m_job.getDialect().getContextSegments().get(id);
        if ( null != s ) populateSegment( s );

        return s;
    }

    private void setupJob()
        throws ConverterException
    {
        if (m_job == null)
        {
            ConverterFactory cf = new ConverterFactory();
            // Runs the converter in TO_LOOP mode with a copy of the factory configuration and null
            // input and output, and caches the returned Job.
            ConverterImpl ci = new ConverterImpl(ConverterImpl.TO_LOOP, m_props.toString(), cf.getConfiguration().getCopy());
            m_job = (Job) ci.convert(null, null);
        }
    }

    private void populateSegment(Segment s)
        throws IOException
    {
        Tree3 struct = m_job.getDialect().getStructure(s.getName());
        // Walks up to three levels of the structure, with positions starting at 1, and stops a
        // level at its first null entry; addresses are dotted, such as "2.1.3".
        for (int pos=1; pos<=struct.size(); pos++)
        {
            Runtype rtPos = struct.get(pos);
            if (rtPos == null)
            {
                break;
            }
            if (rtPos.isComplex())
            {
                ComplexElement ce = new ComplexElement(rtPos, Integer.toString(pos));
                s.append(ce);
                for (int sub=1; sub<=struct.size(pos); sub++)
                {
                    Runtype rtSub = struct.get(pos, sub);
                    if (rtSub == null)
                    {
                        break;
                    }
                    if (rtSub.isComplex())
                    {
                        // A complex element at the second level gets a nested ComplexElement whose
                        // children are all created as SimpleElements.
                        ComplexElement ces = new ComplexElement(rtSub, pos+"."+sub);
                        ce.append(ces);
                        for (int tri=1; tri<=struct.size(pos, sub); tri++)
                        {
                            Runtype rtTri = struct.get(pos, sub, tri);
                            if (rtTri == null)
                            {
                                break;
                            }
                            SimpleElement se = new SimpleElement(rtTri, pos+"."+sub+"."+tri);
                            ces.append(se);
                        }
                    }
                    else
                    {
                        SimpleElement se = new SimpleElement(rtSub, pos+"."+sub);
                        ce.append(se);
                    }
                }
            }
            else
            {
                SimpleElement se = new SimpleElement(rtPos, Integer.toString(pos));
                s.append(se);
            }
        }
    }
}
