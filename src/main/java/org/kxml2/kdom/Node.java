package org.kxml2.kdom;

import java.io.IOException;
import java.util.Vector;

import org.robolectric.internal.bytecode.ShadowedObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A node of an XML tree: it holds child elements and text, each with its XmlPullParser token
 * type, ELEMENT (START_TAG) for an Element. A plain Node is the document that holds the root
 * element. It is written in the form Robolectric's instrumentation gives classes, because Element
 * overrides its $$robo$init.
 */
public class Node implements ShadowedObject {

    public Object __robo_data__;

    /** The children, or null when there are none. */
    protected Vector children;

    /** The token type of each child, at the same index; made again whenever children is. */
    private Vector types;

    public Node() {
        $$robo$init();
    }

    /** Makes the element that parse adds for a start tag. */
    public Element createElement(String namespace, String name) {
        Element element = new Element();
        element.setNamespace(namespace == null ? "" : namespace);
        element.setName(name);
        return element;
    }

    /**
     * Reads the tokens up to the next end tag or the end of the document, leaving the parser on
     * it: a start tag becomes a child Element that parses itself, any other token a child of that
     * type holding its text.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int type = parser.getEventType();
                type != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT;
                type = parser.getEventType()) {
            if (type == XmlPullParser.START_TAG) {
                Element child = createElement(parser.getNamespace(), parser.getName());
                addChild(XmlPullParser.START_TAG, child);
                // The child reads up to and past its own end tag.
                child.parse(parser);
            } else {
                // START_DOCUMENT has no text and adds no child.
                if (parser.getText() != null) {
                    addChild(type, parser.getText());
                }
                parser.nextToken();
            }
        }
    }

    /** Appends a child of the given token type; an Element child gets this node as its parent. */
    public void addChild(int type, Object child) {
        if (children == null) {
            children = new Vector();
            types = new Vector();
        }
        children.addElement(child);
        types.addElement(Integer.valueOf(type));
        if (child instanceof Element) {
            ((Element) child).setParent(this);
        }
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    /** Writes each child as its type asks. An entity reference holds its replacement text. */
    public void writeChildren(XmlSerializer writer) throws IOException {
        for (int i = 0; i < getChildCount(); i++) {
            Object child = children.elementAt(i);
            switch (((Integer) types.elementAt(i)).intValue()) {
                case XmlPullParser.START_TAG:
                    ((Element) child).write(writer);
                    break;
                case XmlPullParser.IGNORABLE_WHITESPACE:
                    writer.ignorableWhitespace((String) child);
                    break;
                case XmlPullParser.CDSECT:
                    writer.cdsect((String) child);
                    break;
                case XmlPullParser.COMMENT:
                    writer.comment((String) child);
                    break;
                case XmlPullParser.PROCESSING_INSTRUCTION:
                    writer.processingInstruction((String) child);
                    break;
                case XmlPullParser.DOCDECL:
                    writer.docdecl((String) child);
                    break;
                default:
                    writer.text((String) child);
                    break;
            }
        }
    }

    /** Writes the children and flushes the serializer. */
    public void write(XmlSerializer writer) throws IOException {
        writeChildren(writer);
        writer.flush();
    }

    /** No shadow stands for this class, so it keeps no data of its own; Element overrides this. */
    protected void $$robo$init() {
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
}
