/*
 * Tests kdom Element and Node by parsing strings with a namespace-aware pull parser into a Node
 * tree, reading and changing the tree, and writing it back through the Xml serializer. The parse
 * and write helpers are shared by both tests and pair as a round trip. The tests cover namespace
 * and attribute lookup, edits and clear, how each token type is kept, prefix declaration rules,
 * root lookup and the null namespace rule.
 */
package org.kxml2.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.util.Xml;

import framework.FrameworkTestRunner;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@RunWith(FrameworkTestRunner.class)
public class ElementTest {
    /**
     * The root declares prefix r and the default namespace urn:d. The item carries two attributes
     * with the same local name, one with prefix r and one without, so lookups by namespace can be
     * told apart.
     */
    private static final String DOCUMENT = "<r:root xmlns:r=\"urn:r\" xmlns=\"urn:d\" id=\"1\">"
            + "<item r:kind=\"a\" kind=\"b\">text</item><empty /></r:root>";

    @Test
    public void aParsedTreeIsReadChangedAndWrittenBack() throws Exception {
        Node document = parse(DOCUMENT);
        Element root = (Element) document.children.elementAt(0);
        Element item = (Element) root.children.elementAt(0);
        Element empty = (Element) root.children.elementAt(1);
        assertEquals("urn:r", root.getNamespace());
        assertEquals("root", root.getName());
        // item has no prefix, so it takes the default namespace declared on the root.
        assertEquals("urn:d", item.getNamespace());
        assertEquals(0, empty.getChildCount());

        assertEquals("urn:r", item.getAttributeNamespace(0));
        assertEquals("kind", item.getAttributeName(0));
        assertEquals("a", item.getAttributeValue(0));
        // Namespace "" matches only the unprefixed kind, giving "b". A null namespace matches any
        // namespace, and the first match, r:kind, gives "a". id exists only on the root, so the
        // lookup on the item gives null.
        assertEquals("b", item.getAttributeValue("", "kind"));
        assertEquals("a", item.getAttributeValue(null, "kind"));
        assertNull(item.getAttributeValue(null, "id"));
        // Prefix lookup climbs to the root's declarations, and a null prefix gives the default
        // namespace.
        assertEquals("urn:r", item.getNamespaceUri("r"));
        assertEquals("urn:d", item.getNamespaceUri(null));
        assertSame(document, item.getRoot());

        // Setting an existing attribute replaces its value in place, so the order r:kind, kind is
        // kept. Setting a null value removes the attribute, so the root goes from one attribute to
        // none while its xmlns declarations are still written.
        item.setAttribute("", "kind", "c");
        root.setAttribute(null, "id", null);
        assertEquals(2, item.getAttributeCount());
        assertEquals(0, root.getAttributeCount());
        assertEquals("<r:root xmlns:r=\"urn:r\" xmlns=\"urn:d\"><item r:kind=\"a\" kind=\"c\">text</item><empty /></r:root>",
                write(document));

        // clear drops the item's attributes and children, but prefix lookup still works through
        // the parent's declarations.
        item.clear();
        assertEquals(0, item.getAttributeCount());
        assertEquals(0, item.getChildCount());
        assertEquals("urn:r", item.getNamespaceUri("r"));
    }

    @Test
    public void parseWriteAndLookupRules() throws Exception {
        // A start and end tag gets one empty child, an empty tag none; other tokens keep their type.
        Node document = parse("<a><b></b><c/><!--note--><![CDATA[x<y]]>&amp;</a>");
        Element a = (Element) document.children.elementAt(0);
        assertEquals(1, ((Element) a.children.elementAt(0)).getChildCount());
        assertEquals(0, ((Element) a.children.elementAt(1)).getChildCount());
        // The serializer writes an empty element as "<c />", and the comment, CDATA section and
        // entity reference are written back unchanged.
        assertEquals("<a><b></b><c /><!--note--><![CDATA[x<y]]>&amp;</a>", write(document));

        // The first declaration of a prefix wins; an undeclared one resolves to null.
        a.setPrefix("p", "urn:first");
        a.setPrefix("p", "urn:second");
        assertEquals("urn:first", a.getNamespaceUri("p"));
        // q was never declared on a or any ancestor.
        assertNull(a.getNamespaceUri("q"));

        // Without a document, the root is the topmost element.
        Element child = a.createElement("", "d");
        child.addChild(XmlPullParser.TEXT, "t");
        a.addChild(XmlPullParser.START_TAG, child);
        Element top = new Element();
        top.addChild(XmlPullParser.START_TAG, a);
        // top is a plain Element, not a Node document, so getRoot stops at the topmost ancestor.
        assertSame(top, child.getRoot());

        try {
            // fail() runs only if setNamespace accepts null, so the test passes only when a
            // NullPointerException is thrown.
            child.setNamespace(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    private static Node parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing must be on so that element and attribute namespaces come back as
        // URIs.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        Node document = new Node();
        // Reads the whole input into the new Node, which then holds the top-level element as child
        // 0.
        document.parse(parser);
        return document;
    }

    private static String write(Node node) throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        // Writes the whole tree, declarations included, and the result is read back from the
        // StringWriter.
        node.write(serializer);
        return out.toString();
    }
}
