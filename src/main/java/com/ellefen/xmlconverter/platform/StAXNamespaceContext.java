/*
 * Answers namespace questions against a stack of start-element events, each carrying its own
 * declarations. Lookups search from the top of the stack down, so the innermost declaration of a
 * prefix wins, and then fall back to the fixed xml and xmlns bindings. The stack is shared with
 * its owner and read live on every call. The indexed accessors look only at the top element.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.Translate;
import com.ellefen.xmlconverter.utilities.VectorStack;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.NamespaceContext;

class StAXNamespaceContext
	implements NamespaceContext
{

	private VectorStack<StAXEvent> m_elementStack;

	StAXNamespaceContext(VectorStack<StAXEvent> elementStack)
	{
		m_elementStack = elementStack;
	}

	public String
	getNamespaceURI(String prefix)
	{
		if (prefix == null)
			throw new IllegalArgumentException(Translate.format("io.stax!3"));
		// Stack bindings are checked before the built-in xml and xmlns ones.
		for (int i = m_elementStack.size() - 1; i >= 0; i--) {
			StAXEvent element = m_elementStack.elementAt(i);
			String uri = element.getNamespaceURI(prefix);
			if (uri != null)
				return uri;
		}
		if (prefix.equals("xmlns"))
			return "http://www.w3.org/2000/xmlns/";
		if (prefix.equals("xml"))
			return "http://www.w3.org/XML/1998/namespace";
		// Unlike getPrefix, an unbound prefix does not yield null.
		return "";
	}

	public String
	getPrefix(String namespaceURI)
	{
		if (namespaceURI == null)
			throw new IllegalArgumentException(Translate.format("io.stax!4"));
		for (int i = m_elementStack.size() - 1; i >= 0; i--) {
			StAXEvent element = m_elementStack.elementAt(i);
			String prefix = element.getPrefix(namespaceURI);
			if (prefix != null)
				return prefix;
		}
		if (namespaceURI.equals("http://www.w3.org/XML/1998/namespace"))
			return "xml";
		if (namespaceURI.equals("http://www.w3.org/2000/xmlns/"))
			return "xmlns";
		return null;
	}

	public Iterator<?>
	getPrefixes(String namespaceURI)
	{
		if (namespaceURI == null || namespaceURI.length() == 0)
			throw new IllegalArgumentException(Translate.format("convImpl.getPrefixes"));
		return new StAXIterator(namespaceURI);
	}

	int
	getNamespaceCount()
	{
		// Counts only declarations on the topmost element, not those inherited from enclosing
		// ones.
		return m_elementStack.peek().getNamespaceCount();
	}
	
	String
	getNamespacePrefix(int index)
	{
		StAXEvent element = m_elementStack.peek();
		return element.getNamespacePrefix(index);
	}
	
	String 
	getNamespaceURI(int index)
	{
		StAXEvent element = m_elementStack.peek();
		return element.getNamespaceURI(index);
	}
	
	private class
	StAXIterator
	implements Iterator<String>
	{

		private Iterator<String> m_iterator;

		public
		StAXIterator(String uri)
		{
			// The list is built once, so the iterator reflects the stack as it was when
			// getPrefixes was called.
			LinkedList<String> list = new LinkedList<String>();
			// The xmlns URI gets its fixed prefix and is then also matched against the stack,
			// while the xml URI gets only xml.
			if (uri.equals("http://www.w3.org/2000/xmlns/")) {
				list.add("xmlns");
			}
			if (uri.equals("http://www.w3.org/XML/1998/namespace")) {
				list.add("xml");
			} else {
				// Walks the outermost element first, the opposite of the lookup order. It may
				// yield the same prefix twice when several elements declare it.
				for (int el = 0; el < m_elementStack.size(); el++) {
					StAXEvent element = m_elementStack.elementAt(el);
					for (int ns = 0; ns < element.getNamespaceCount(); ns++) {
						if (uri.equals(element.getNamespaceURI(ns)))
							list.addLast(element.getNamespacePrefix(ns));
					}
				}
			}
			m_iterator = list.iterator();
		}

		public boolean
		hasNext()
		{
			return m_iterator.hasNext();
		}

		public String
		next()
		{
			return m_iterator.next();
		}

		public void
		remove()
		{
			m_iterator.remove();
		}

	}

}
