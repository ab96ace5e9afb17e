/*
 * Walks a DOM subtree depth-first with an explicit stack and reports each node to an XHandler as
 * SAX-style events. The constructor seeds the stack with the root, and callers then set the
 * handler and call either next once per node or runToEnd. Stack entries are nodes still to visit,
 * a null placeholder for a childless document, and Integer markers that stand for a pending
 * endDocument or endElement. A node's next sibling is pushed before its children, so every subtree
 * is closed before its sibling starts.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;

import java.util.Stack;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DOM2XHandler implements IDispatchable, ISource2XHandler
{
    private Stack<Object> _nodeStack;
    private Node _dom;
	private XHandler     _xhandler;

    public DOM2XHandler(Node root)
    {
        _dom = root;
        startParseAt(root);
    }

	public void setXHandler(XHandler handler)
	{
		this._xhandler = handler;
	}

    /**
     * When the DOM gives no local name, as for nodes built without namespace support, this falls
     * back to the text after the last colon of the qualified name: "x:item" gives "item", while a
     * name with no colon, or with a colon only at index 0, is returned whole.
     */
    private static String getLocalName(Node node)
    {
        String localName = node.getLocalName();

        if (localName == null)
        {
            String qname = node.getNodeName();
            int col = qname.lastIndexOf(':');

            if (col > 0)
              localName = qname.substring(col + 1);
            else
              localName = qname;
        }

        return localName;
    }


    private void startParseAt(Node node)
    {
        _nodeStack = new Stack<Object>();
        _nodeStack.push(_dom);
    }

	/*****************************************************************************/
	/**                             IDispatchable                               **/
	/*****************************************************************************/
    public boolean	next() throws Exception
	{
        // Taking one node per call lets a caller pace the walk; false means the stack is empty,
        // and SAX errors from the handler come back wrapped as ConverterException.
        try
        {
            return parseOneNode();
        }
        catch(SAXException e)
        {
            throw ConverterException.WrapAsConverterException(e);
        }
	}


	public void		runToEnd() throws Exception
	{
        try
        {
            while(parseOneNode());
        }
        catch(SAXException e)
        {
            throw ConverterException.WrapAsConverterException(e);
        }
	}

    /**
     * The handler must be set before the first step, because most branches call it directly.
     */
    private boolean parseOneNode() throws Exception
    {
        if (_nodeStack == null ||
            _nodeStack.size() == 0)
        {
            return false;
        }

        Object obj = _nodeStack.pop();

        if (obj == null)
        {
            // A document without children pushes a null first child
            return true;
        }

        // An Integer is an end marker; an element marker always sits directly above its element,
        // so the second pop yields the node to close.
        if (obj instanceof Integer)
        {
            switch (((Integer)obj).shortValue())
            {
                case Node.DOCUMENT_NODE:
                    _xhandler.endDocument();
                    return true;

                case Node.ELEMENT_NODE:
                    // end of element
                    Node node = (Node) _nodeStack.pop();
                    _xhandler.endElement(
                        node.getNamespaceURI(),
                        getLocalName(node),
                        node.getNodeName());
                    return true;

                default:
                    break;
            }
        }

        Node node = (Node)obj;
        Node next = node.getNextSibling();

        // Siblings are pushed for every node type before the switch, so node types the switch
        // ignores, such as entity references, are skipped without cutting off their siblings; the
        // root's siblings are never pushed, which keeps the walk inside the given subtree.
        if (next != null && node != _dom)
        {
            _nodeStack.push(next);
        }

        switch (node.getNodeType())
        {
            case Node.DOCUMENT_NODE:
                _xhandler.startDocument();
                // The first child may be null for an empty document; the null check at the top of
                // the step turns that into a step with no event.
                _nodeStack.push(new Integer(Node.DOCUMENT_NODE));
                _nodeStack.push(node.getFirstChild());
                break;

            case Node.ELEMENT_NODE:
                AttributesImpl attrs = new AttributesImpl();
                NamedNodeMap map = node.getAttributes();
                int length = map.getLength();

                for (int i=0; i<length; i++)
                {
                    Node attr = map.item(i);
                    String qnameAttr = attr.getNodeName();

                    // Namespace declarations become prefix mappings rather than attributes:
                    // "xmlns" maps the default prefix "" and "xmlns:p" maps "p", while all other
                    // attributes are passed on with type "CDATA".
                    if (qnameAttr.equals("xmlns"))
                        _xhandler.startPrefixMapping("", attr.getNodeValue());
                    else if (qnameAttr.startsWith("xmlns:"))
                      _xhandler.startPrefixMapping(qnameAttr.substring(qnameAttr.indexOf(':') + 1), attr.getNodeValue());
                    else
                      attrs.addAttribute(attr.getNamespaceURI(), getLocalName(attr), qnameAttr, "CDATA", attr.getNodeValue());
                }

                String qname = node.getNodeName();
                String uri = node.getNamespaceURI();
                String local = getLocalName(node);

                _xhandler.startElement(uri, local, qname, attrs);

                // For <a><b/>t</a>, popping a leaves [a, M, b]; popping b pushes its sibling t and
                // then b with its marker, giving [a, M, t, b, M]; the next pops close b, emit t,
                // and close a.
                _nodeStack.push(node);
                _nodeStack.push(new Integer(Node.ELEMENT_NODE));
                next = node.getFirstChild();
                if (next != null)
                    _nodeStack.push(node.getFirstChild());
                break;

            case Node.TEXT_NODE:
                String data = node.getNodeValue();
                _xhandler.characters(data.toCharArray(), 0, data.length());
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                _xhandler.processingInstruction(node.getNodeName(), node.getNodeValue());
                break;

            case Node.COMMENT_NODE:
                if (_xhandler != null)
                {
                  String value = node.getNodeValue();
                  _xhandler.comment(value.toCharArray(), 0, value.length());
                }
                break;

            case Node.CDATA_SECTION_NODE:
                String cdata = node.getNodeValue();
                if (_xhandler != null)
                {
                  _xhandler.startCDATA();
                  _xhandler.characters(cdata.toCharArray(), 0, cdata.length());
                  _xhandler.endCDATA();
                }
                else
                {
                  _xhandler.characters(cdata.toCharArray(), 0, cdata.length());
                }
                break;
        }

        return true;
    }
}
