/*
 * Generates, through a single static call, a W3C XML Schema describing the EDI dictionary format:
 * a root edi element holding any mix of message, segment, composite, element and table
 * definitions, plus the reference elements that tie them together. Output goes entirely through
 * the XWriter as nested startElement/attribute/endElement calls, so each start must be closed in
 * order for the tree to balance. Attributes for an element are always written right after its
 * startElement and before any child element. Names that point back into this schema use the fixed
 * prefix edixml, while XSD built-in types use the caller's xsdPrefix.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.interfaces.XWriter;

class Schema {

  /** Writes the EDI Schema file */
  static void writeSchema(XWriter xw, String xsdPrefix, String ediPrefix) throws Exception {
    // Allowed values of the type attribute on an element definition, emitted as enumerations
    // further down in this array order.
    String    types[] = new String[] {
                                        "a", "n", "an", "id", "it", "b", "dt", "r", "tm", "ft",
                                        "tx", "ts", "gt", "si", "tn", "n0", "n1", "n2", "n3",
                                        "n4", "n5", "n6", "n7", "n8", "n9"
                                      };
    // Binds xsdPrefix to the XSD namespace before the root is opened, so every later xsdPrefix +
    // ":..." type name resolves to a built-in XSD type.
    xw.namespace(xsdPrefix, "http://www.w3.org/2001/XMLSchema");
    xw.startElement("schema");
    // With qualified form, locally declared children such as description must carry the target
    // namespace in instance documents, not only the global elements.
    xw.attribute("elementFormDefault", "qualified");
    // Schema-defined types and refs are written with the literal prefix "edixml:", which the
    // xmlns:edixml declaration binds to the namespace passed as ediPrefix.
    xw.attribute("targetNamespace", ediPrefix);
    xw.attribute("xmlns:edixml", ediPrefix);

    // The root edi element is a sequence repeated from zero to unbounded times around one choice,
    // which allows any number of the five definition kinds in any order, including an empty
    // document.
    xw.startElement("element");
    xw.attribute("name", "edi");
    xw.startElement("complexType");
    xw.startElement("sequence");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "unbounded");
    xw.startElement("choice");
    xw.startElement("element");
    xw.attribute("ref", "edixml:message");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("ref", "edixml:segment");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("ref", "edixml:composite");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("ref", "edixml:element");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("ref", "edixml:table");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.endElement();
    // Identity constraints must follow the complexType inside an element declaration, which is why
    // they come after its three closing calls; each one requires the name attribute to be distinct
    // among direct children of one kind, so two message children named alike fail validation while
    // a message and a segment may share a name.
    xw.startElement("unique");
    xw.attribute("name", "message-name");
    xw.startElement("selector");
    xw.attribute("xpath", "edixml:message");
    xw.endElement();
    xw.startElement("field");
    xw.attribute("xpath", "@name");
    xw.endElement();
    xw.endElement();
    xw.startElement("unique");
    xw.attribute("name", "segment-name");
    xw.startElement("selector");
    xw.attribute("xpath", "edixml:segment");
    xw.endElement();
    xw.startElement("field");
    xw.attribute("xpath", "@name");
    xw.endElement();
    xw.endElement();
    xw.startElement("unique");
    xw.attribute("name", "composite-name");
    xw.startElement("selector");
    xw.attribute("xpath", "edixml:composite");
    xw.endElement();
    xw.startElement("field");
    xw.attribute("xpath", "@name");
    xw.endElement();
    xw.endElement();
    xw.startElement("unique");
    xw.attribute("name", "element-name");
    xw.startElement("selector");
    xw.attribute("xpath", "edixml:element");
    xw.endElement();
    xw.startElement("field");
    xw.attribute("xpath", "@name");
    xw.endElement();
    xw.endElement();
    xw.startElement("unique");
    xw.attribute("name", "table");
    xw.startElement("selector");
    xw.attribute("xpath", "edixml:table");
    xw.endElement();
    xw.startElement("field");
    xw.attribute("xpath", "@name");
    xw.endElement();
    xw.endElement();
    // Closes the edi element declaration; every definition after this point is a global sibling
    // that the refs above point to.
    xw.endElement();

    // A message holds an optional description followed by any mix of group and use-segment
    // children.
    xw.startElement("element");
    xw.attribute("name", "message");
    xw.startElement("complexType");
    xw.startElement("sequence");
    xw.startElement("element");
    xw.attribute("name", "description");
    xw.attribute("type", xsdPrefix + ":string");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.endElement();
    xw.startElement("choice");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "unbounded");
    xw.startElement("element");
    xw.attribute("ref", "edixml:group");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("ref", "edixml:use-segment");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    // No use attribute is written here, so under XSD defaults the message name is optional, unlike
    // the required name on segment, composite, element and table.
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "title");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":string");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // A group refers to itself in its own choice, so groups may nest to any depth.
    xw.startElement("element");
    xw.attribute("name", "group");
    xw.startElement("complexType");
    xw.startElement("sequence");
    xw.startElement("element");
    xw.attribute("name", "description");
    xw.attribute("type", xsdPrefix + ":string");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.endElement();
    xw.startElement("choice");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "unbounded");
    xw.startElement("element");
    xw.attribute("ref", "edixml:group");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("ref", "edixml:use-segment");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    // count and mandatory describe how often the group may repeat and whether it must appear;
    // count defaults to 1.
    xw.startElement("attribute");
    xw.attribute("name", "count");
    xw.attribute("type", "edixml:count");
    xw.attribute("default", "1");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "mandatory");
    xw.attribute("type", xsdPrefix + ":boolean");
    xw.attribute("default", "false");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "title");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":string");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // The count type is a union of the token "*" and any positiveInteger, so "3" and "*" validate
    // but "0" or "-1" do not.
    xw.startElement("simpleType");
    xw.attribute("name", "count");
    xw.startElement("union");
    xw.startElement("simpleType");
    xw.startElement("restriction");
    xw.attribute("base", xsdPrefix + ":token");
    xw.startElement("enumeration");
    xw.attribute("value", "*");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.startElement("simpleType");
    xw.startElement("restriction");
    xw.attribute("base", xsdPrefix + ":positiveInteger");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // A segment lists use-element and use-composite children in any order, and may list none.
    xw.startElement("element");
    xw.attribute("name", "segment");
    xw.startElement("complexType");
    xw.startElement("sequence");
    xw.startElement("element");
    xw.attribute("name", "description");
    xw.attribute("type", xsdPrefix + ":string");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.endElement();
    xw.startElement("choice");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "unbounded");
    xw.startElement("element");
    xw.attribute("ref", "edixml:use-element");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("ref", "edixml:use-composite");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "title");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":string");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // A composite differs from a segment in that its choice has minOccurs 1, so at least one
    // component reference is required; it also takes an optional table attribute.
    xw.startElement("element");
    xw.attribute("name", "composite");
    xw.startElement("complexType");
    xw.startElement("sequence");
    xw.startElement("element");
    xw.attribute("name", "description");
    xw.attribute("type", xsdPrefix + ":string");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.endElement();
    xw.startElement("choice");
    xw.attribute("minOccurs", "1");
    xw.attribute("maxOccurs", "unbounded");
    // Each choice branch occurs exactly once per pick, so repetition comes only from the choice's
    // own maxOccurs.
    xw.startElement("element");
    xw.attribute("minOccurs", "1");
    xw.attribute("maxOccurs", "1");
    xw.attribute("ref", "edixml:use-element");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("minOccurs", "1");
    xw.attribute("maxOccurs", "1");
    xw.attribute("ref", "edixml:use-composite");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "title");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":string");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "table");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // The whole sequence is optional, so an element is either empty or has an optional description
    // followed by at least one item, since item keeps the default minOccurs of 1.
    xw.startElement("element");
    xw.attribute("name", "element");
    xw.startElement("complexType");
    xw.startElement("sequence");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.startElement("element");
    xw.attribute("name", "description");
    xw.attribute("type", xsdPrefix + ":string");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("maxOccurs", "unbounded");
    xw.attribute("ref", "edixml:item");
    xw.endElement();
    xw.endElement();
    // The type attribute carries an anonymous simpleType restricting NCName to the values in
    // types, so any other code fails validation.
    xw.startElement("attribute");
    xw.attribute("name", "type");
    xw.attribute("use", "required");
    xw.startElement("simpleType");
    xw.startElement("restriction");
    xw.attribute("base", xsdPrefix + ":NCName");
    for(int t = 0; t < types.length; t++) {
      xw.startElement("enumeration");
      xw.attribute("value", types[t]);
      xw.endElement();
    }
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "table");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    // maxLength must be present and at least 1, while minLength may be left out and then counts as
    // 0.
    xw.startElement("attribute");
    xw.attribute("name", "maxLength");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":positiveInteger");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "minLength");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":nonNegativeInteger");
    xw.attribute("default", "0");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "title");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":string");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "override");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":boolean");
    xw.attribute("default", "false");
    xw.endElement();
    xw.endElement();
    // Within a single element definition, no two item children may share the same key value.
    xw.startElement("unique");
    xw.attribute("name", "item-key");
    xw.startElement("selector");
    xw.attribute("xpath", "edixml:item");
    xw.endElement();
    xw.startElement("field");
    xw.attribute("xpath", "@key");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // A table has the same optional description-and-items content as an element but no type or
    // length attributes; segment, position and sub-position locate where it applies.
    xw.startElement("element");
    xw.attribute("name", "table");
    xw.startElement("complexType");
    xw.startElement("sequence");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.startElement("element");
    xw.attribute("name", "description");
    xw.attribute("type", xsdPrefix + ":string");
    xw.attribute("minOccurs", "0");
    xw.attribute("maxOccurs", "1");
    xw.endElement();
    xw.startElement("element");
    xw.attribute("maxOccurs", "unbounded");
    xw.attribute("ref", "edixml:item");
    xw.endElement();
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "title");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":string");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "override");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":boolean");
    xw.attribute("default", "false");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "segment");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "position");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":positiveInteger");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "sub-position");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":positiveInteger");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // An item is a string value carrying a required key, and regexp (default false) marks whether
    // that key is a pattern rather than a literal.
    xw.startElement("element");
    xw.attribute("name", "item");
    xw.startElement("complexType");
    xw.startElement("simpleContent");
    xw.startElement("extension");
    xw.attribute("base", xsdPrefix + ":string");
    xw.startElement("attribute");
    xw.attribute("name", "key");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":string");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "regexp");
    xw.attribute("use", "optional");
    xw.attribute("type", xsdPrefix + ":boolean");
    xw.attribute("default", "false");
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // use-segment, use-composite and use-element are empty elements defined only by attributes: a
    // required name, a count of type edixml:count with default 1, and a mandatory flag with
    // default false.
    xw.startElement("element");
    xw.attribute("name", "use-segment");
    xw.startElement("complexType");
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "count");
    xw.attribute("use", "optional");
    xw.attribute("type", "edixml:count");
    xw.attribute("default", "1");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "mandatory");
    xw.attribute("type", xsdPrefix + ":boolean");
    xw.attribute("default", "false");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    xw.startElement("element");
    xw.attribute("name", "use-composite");
    xw.startElement("complexType");
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "count");
    xw.attribute("use", "optional");
    xw.attribute("type", "edixml:count");
    xw.attribute("default", "1");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "mandatory");
    xw.attribute("type", xsdPrefix + ":boolean");
    xw.attribute("default", "false");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    xw.startElement("element");
    xw.attribute("name", "use-element");
    xw.startElement("complexType");
    xw.startElement("attribute");
    xw.attribute("name", "name");
    xw.attribute("use", "required");
    xw.attribute("type", xsdPrefix + ":token");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "count");
    xw.attribute("use", "optional");
    xw.attribute("type", "edixml:count");
    xw.attribute("default", "1");
    xw.endElement();
    xw.startElement("attribute");
    xw.attribute("name", "mandatory");
    xw.attribute("type", xsdPrefix + ":boolean");
    xw.attribute("default", "false");
    xw.endElement();
    xw.endElement();
    xw.endElement();

    // Closes the schema root; the stream is ended only after all elements opened above are closed.
    xw.endElement();
    xw.endStream();
  }
}
