/*
 * Represents one XML element in a kDOM tree: its tag name, namespace URI, namespace-prefix
 * declarations and attributes, with children kept by the Node superclass. It can fill itself from
 * an XmlPullParser and write itself to an XmlSerializer. The element operations (getters, setters,
 * createElement, getRoot, parse, write and the rest) do no work in their public or protected form.
 * Each one fetches a CallSite that InvokeDynamicSupport.bootstrap built around a direct handle to
 * the matching private $$robo$$ method, and then calls that site's target. Call sites, handles and
 * any linkage failure are cached per operation in the shared Linkage.cells array, and each slot is
 * written at most once. Construction first runs $$robo$init, which stores the result of the
 * "initializing" call site in __robo_data__, and only then reaches the private constructor body
 * through its own call site.
 */
package org.kxml2.kdom;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An XML element.
 *
 * @see Node
 */
public class Element extends Node implements ShadowedObject {

	/**
	 * Holds the object returned by the "initializing" call site. $$robo$init fills it only while
	 * it is null, and $$robo$getData hands it out as stored.
	 */
	public Object __robo_data__;

	/** Namespace URI of this element, or "" when not in a namespace. */
	protected String namespace;

	/** Tag name of this element. */
	protected String name;

	/** Vector of namespace declarations on this element, or null. */
	protected Vector prefixes;

	/** Vector of attributes on this element, or null. */
	protected Vector attributes;

	/** Parent node of this element, or null if not parsed. */
	protected Node parent;

	/**
	 * Empty body that the public Element() constructor reaches through the call site in cell 0,
	 * after $$robo$init has already run. handleConstructor looks it up by this exact name, so
	 * renaming it makes linkage fail with a NoSuchMethodError that is cached and rethrown on every
	 * construction.
	 */
	private void $$robo$$org_kxml2_kdom_Element$__constructor__() {
	}

	/**
	 * Empty default reached through the public, overridable init(). parse calls init() after
	 * prefixes and attributes are read and before any child is parsed, so a subclass that
	 * overrides init() runs its own code at that point instead of this body.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$init() {
	}
	
	/**
	 * Resets the element content.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$clear() {
		// Drops both the attribute vector and the children held by Node, so getAttributeCount
		// reports 0 afterwards. Prefixes, name, namespace and parent are not touched.
		attributes = null;
		children = null;
	}
	
	/**
	 * Factory method for creating child elements for this
	 * element.
	 * 
	 * @param namespace	Namespace URI of the new element
	 * @param name	Tag name of the new element
	 * @return	The new element. 
	 */ 
	
	private final Element $$robo$$org_kxml2_kdom_Element$createElement(String namespace, String name) {
		// Delegate to parent (if present)
		return parent == null
			? super.createElement(namespace, name) 
			: parent.createElement(namespace, name);	

	}
	
	/**
	 * Returns the attribute count for this element.
	 * @return the number of attributes on this element.
	 */
	private final int $$robo$$org_kxml2_kdom_Element$getAttributeCount() {
		// A null vector means no attribute has been set since construction or the last clear(). It
		// counts as 0, so callers can loop up to this count without a null check.
		return attributes == null ? 0 : attributes.size();
	}

	/**
	 * Returns the namespace URI of the specified attribute.
	 * @param index	Attribute number, 0 <= index < getAttributeCount()
	 * @return the namespace URI, or "" if the attribute is not in a namespace.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getAttributeNamespace(int index) {
		// Each attribute entry is a String[3] of {namespace, name, value}, and slot 0 is the
		// namespace, which setAttribute always stores as "" rather than null. With no attributes
		// the vector is null, so any index fails here; an index outside 0 to count - 1 fails in
		// Vector.elementAt.
		return ((String[]) attributes.elementAt(index))[0];
	}

	/**
	 * Returns the name of the specified attribute.
	 * @param index	Attribute number, 0 <= index < getAttributeCount().
	 * @return	The attribute name for the given index.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getAttributeName(int index) {
		// Slot 1 of the same {namespace, name, value} entry; the same index rules as for the
		// namespace getter apply.
		return ((String[]) attributes.elementAt(index))[1];
	}

	/**
	 * Returns the value of the specified attribute.
	 * @param index	Attribute number, 0 <= index < getAttributeCount().
	 * @return	The attribute value for the given index.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getAttributeValue(int index) {
		// Slot 2 of the entry. After setAttribute replaces a value in place, the same index
		// returns the new value.
		return ((String[]) attributes.elementAt(index))[2];
	}

	/**
	 * Looks up and returns the value of the attribute with the given 
	 * name and namespace.
	 * @param name	Attribute name or otherwise unique identifier.
	 * @return	The value of the matching attribute, or null if it does not exist.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getAttributeValue(String namespace, String name) {
		// Linear scan in insertion order through the public getters. A null namespace matches an
		// attribute in any namespace, so the first entry with that name wins; name itself must be
		// non-null because name.equals is called. Example: with entries {"", "id", "a"} then
		// {"ns1", "id", "b"}, (null, "id") gives "a", ("ns1", "id") gives "b" and ("", "id") gives
		// "a".
		for (int i = 0; i < getAttributeCount(); i++)
			if (
				name.equals(getAttributeName(i))
					&& (namespace == null
						|| namespace.equals(getAttributeNamespace(i))))
				return getAttributeValue(i);

		// Reached when no entry matches, including when there are no attributes at all, because
		// the loop bound is then 0.
		return null;
	}

	/**
	 * Walks up the parent chain and returns the first ancestor that is
	 * not an Element.
	 * @return	The first non-Element ancestor, or the topmost Element
	 * if there is none.
	 */
	private final Node $$robo$$org_kxml2_kdom_Element$getRoot() {
		// Example: a non-Element Node d holds element a, which holds element b. b.getRoot() moves
		// current to a, sees that a's parent d is not an Element and returns d. If a had no
		// parent, the loop would end and a itself would be returned.
		Element current = this;
		while (current.parent != null) {
			if (!(current.parent instanceof Element)) {
				return current.parent;
			}
			current = (Element) current.parent;
		}
		// Only reached when the chain ends in a null parent; the topmost Element is returned,
		// which is this element itself when it has no parent.
		return current;
	}
	
	/**
	 * Returns the tag name of the element.
	 * @return	Tag name of the element.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getName() {
		return name;
	}

	/**
	 * Returns the namespace URI of the element.
	 * @return	Namespace URI of this element, or "" if it is not in a namespace.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getNamespace() {
		return namespace;
	}

	/**
	 * Returns the namespace URI associated to the specified prefix.
	 * @param prefix	Prefix string to look up, use null for the default namespace.
	 * @return	The namespace URI associated to the prefix, 
	 * or null if it can't be mapped.
	 */	
	private final String $$robo$$org_kxml2_kdom_Element$getNamespaceUri(String prefix) {
		// Searches this element's own declarations first, in the order setPrefix added them. When
		// one prefix is declared twice on the same element, the earlier URI wins. Only if nothing
		// matches does the lookup move to the parent.
		int cnt = getNamespaceCount();
		// The == test covers a null prefix, which stands for the default namespace and cannot be
		// compared with equals. A non-null prefix is compared with equals.
		for (int i = 0; i < cnt; i++)
			if (prefix == getNamespacePrefix(i)
				|| (prefix != null && prefix.equals(getNamespacePrefix(i))))
				return getNamespaceUri(i);

		// The recursion climbs Element parents one level at a time, so a prefix declared on an
		// ancestor is seen by its descendants unless a nearer element redeclares it. A non-Element
		// or null parent ends the search with null. Example: the root maps "x" to u1 and its child
		// maps "x" to u2; the child resolves "x" to u2, the root resolves it to u1.
		return parent instanceof Element
			? ((Element) parent).getNamespaceUri(prefix)
			: null;
	}

	/**
	 * Returns the number of namespace-prefix mappings declared on this node.
	 * @return	Number of namespace-prefix mappings on this element.
	 */
	private final int $$robo$$org_kxml2_kdom_Element$getNamespaceCount() {
		// A null vector counts as 0 declarations, so write and the prefix lookup work on an
		// element that never had setPrefix called.
		return prefixes == null ? 0 : prefixes.size();
	}

	/**
	 * Returns the prefix corresponding to the specified index.
	 * @param i	Index of a namespace mapping, 0 <= i < getNamespaceCount().
	 * @return	The prefix for the given index.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getNamespacePrefix(int i) {
		// Each declaration is a String[2] of {prefix, namespace URI}, and the prefix may be null
		// for the default namespace. With no declarations the vector is null, so any index fails
		// here.
		return ((String[]) prefixes.elementAt(i))[0];
	}

	/**
	 * Returns the namespace URI corresponding to the specified index.
	 * @param i	Index of a namespace mapping, 0 <= i < getNamespaceCount().
	 * @return	The namespace URI for the given index.
	 */
	private final String $$robo$$org_kxml2_kdom_Element$getNamespaceUri(int i) {
		// Slot 1 of the same {prefix, URI} entry. This int overload reads one entry only and never
		// consults parents, unlike the String overload.
		return ((String[]) prefixes.elementAt(i))[1];
	}

	/**
	 * Returns the parent node of the element.
	 * @return	Parent node of this element, or null of not in the document tree.
	 */
	private final Node $$robo$$org_kxml2_kdom_Element$getParent() {
		return parent;
	}

	/**
	 * Reads this element and all its descendants from the specified parser. 
	 * @param parser	Parser to read from.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$parse(XmlPullParser parser)
		throws IOException, XmlPullParserException {

		// first: read namespace prefixes on this element

		for (
			int i = parser.getNamespaceCount(parser.getDepth() - 1);
				i < parser.getNamespaceCount(parser.getDepth());
				i++) {
			// XmlPullParser keeps one namespace stack for the whole document, and
			// getNamespaceCount(depth) is its size at that depth, so the indices from the count at
			// depth - 1 up to the count at this depth are exactly the declarations made on this
			// start tag. Example: two declarations on the parent at depth 1 and one here at depth
			// 2 give counts 2 and 3, so only index 2 is copied. The parser must sit on this
			// element's START_TAG.
			setPrefix(parser.getNamespacePrefix(i), parser.getNamespaceUri(i));
		}

		// secondly: read attributes

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// Attributes are copied in parser order through the public setAttribute. A null
			// namespace from the parser is stored as "", and a repeated namespace-and-name pair
			// overwrites the earlier value instead of adding a second entry.
			setAttribute(
				parser.getAttributeNamespace(i),
				parser.getAttributeName(i),
				parser.getAttributeValue(i));
		}
		
		// Runs once prefixes and attributes are in place but before any child is read, so an
		// override can inspect them. The call dispatches to the public init(), not straight to the
		// private body.
		init(); // call init()

		// thirdly: if this is not an empty tag, call parse() on the
		// superclass to parse the inner contents

		if (parser.isEmptyElementTag()) {
			// For an empty tag such as <a/>, XmlPullParser reports a matching END_TAG as the next
			// event. One nextToken therefore reaches the end-tag check below, and no child is
			// added on this path.
			parser.nextToken();
		} else {
			// Steps past the START_TAG so that super.parse starts on the first content token.
			parser.nextToken(); // read next token

			// Node.parse reads the children. The end-tag check below requires it to return with
			// the parser on this element's END_TAG.
			super.parse(parser);
			
			// A start and end tag with nothing between, such as <a></a>, gets one empty
			// ignorable-whitespace child, so it leaves parse with a child count of 1, while the
			// empty-tag path adds none.
			if (getChildCount() == 0) {
				 // add an empty child node
				 addChild(XmlPullParser.IGNORABLE_WHITESPACE, "");
			}
		}

		// now check for end tag

		parser.require(XmlPullParser.END_TAG, getNamespace(), getName());

		// parser.require above throws XmlPullParserException unless the current event is END_TAG
		// with this element's namespace and name, so a mismatched close tag stops parsing. This
		// nextToken then leaves the parser on the token after the element, ready for the caller's
		// next read.
		parser.nextToken(); // read next token
	}

	/**
	 * Set the value of the specified attribute.
	 * @param namespace	namespace URI of the attribute, or "" |  not in a namespace.
	 * @param name		Attribute name or otherwise unique identifier.
	 * @param value		Attribute value.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$setAttribute(String namespace, String name, String value) {
		// The vector is created on first use; an element that never gets an attribute keeps
		// attributes null and getAttributeCount reports 0.
		if (attributes == null)
			attributes = new Vector();

		// Mapping null to "" keeps every stored namespace non-null, which the equals call below
		// relies on. It also makes null and "" name the same attribute.
		if (namespace == null)
			namespace = "";

		// Scans from the end. This method adds an entry only when none matches, so at most one
		// entry it created can match, and it returns right after handling that entry.
		for (int i = attributes.size() - 1; i >= 0; i--) {
			String[] attribut = (String[]) attributes.elementAt(i);

			// Both parts must match, so ("", "id") and ("ns1", "id") are separate attributes.
			if (attribut[0].equals(namespace) && attribut[1].equals(name)) {

				// A null value removes the matching attribute and shifts later entries down one
				// index. Otherwise the value in the existing array is replaced and the attribute
				// keeps its position. Example: setting ("", "id", "1") then (null, "id", "2")
				// leaves one entry {"", "id", "2"}, and ("", "id", null) then removes it.
				if (value == null)
					attributes.removeElementAt(i);
				else
					attribut[2] = value;
				return;
			}
		}
		// New attributes go at the end, so index order is insertion order, and write uses that
		// order for output.
		attributes.addElement(new String[] { namespace, name, value });
	}

	/**
	 * Adds a namespace-prefix mapping to this element.
	 * @param prefix		Prefix of this attribute, or null | the default namespace.
	 * @param ns	Namespace URI associated to prefix.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$setPrefix(String prefix, String ns) {
		// Created lazily like the attribute vector; null means no declarations.
		if (prefixes == null) {
			prefixes = new Vector();
		}

		// Appended without looking for an existing entry with the same prefix, so repeats are kept
		// and the prefix lookup returns the first one. write passes every entry to the serializer
		// in this order.
		prefixes.addElement(new String[] { prefix, ns });
	}

	/**
	 * Sets the name of this element.
	 * @param name	New tag name for this element.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$setName(String name) {
		// Stores the value as given, null included, unlike setNamespace.
		this.name = name;
	}

	/**
	 * Sets the namespace URI of this element.
	 * @param ns	New namespace URI for this element.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$setNamespace(String ns) {
		// Rejects null, so a namespace set through here is never null when parse checks the end
		// tag or write emits the tags; "" is the value for no namespace.
		if (ns == null)
			throw new NullPointerException("Use \"\" for empty namespace");
		this.namespace = ns;
	}

	/**
	 * Sets the parent node of this element.
	 * @param parent	New parent node, or null for none.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$setParent(Node parent) {
		// Only records the link; neither the old nor the new parent's children change here.
		// createElement, getRoot and the prefix lookup all follow this field.
		this.parent = parent;
	}

	/**
	 * Writes this element and its content to the specified serializer.
	 * @param writer	Serializer to write this element and its content to.
	 */
	private final void $$robo$$org_kxml2_kdom_Element$write(XmlSerializer writer) throws IOException {
		// Declarations are handed to the serializer before startTag, because XmlSerializer binds
		// prefixes set before a startTag to that element. Called after startTag, they would apply
		// to the next start tag instead.
		if (prefixes != null) {
			for (int i = 0; i<prefixes.size(); i++)
				writer.setPrefix(getNamespacePrefix(i),getNamespaceUri(i));
		}
	
		// Attributes may only be written after startTag and before any child content, which is why
		// the attribute loop sits between this call and writeChildren.
		writer.startTag(getNamespace(), getName());

		int len = getAttributeCount();

		// Attributes are written in vector order, which is insertion order with removed entries
		// closed up.
		for (int i = 0; i < len; i++) {
			writer.attribute(
				getAttributeNamespace(i),
				getAttributeName(i),
				getAttributeValue(i));
		}

		// Node.writeChildren emits the children between the start and end tags.
		writeChildren(writer);

		// endTag is given the same namespace and name as startTag, as XmlSerializer requires for a
		// matching close.
		writer.endTag(getNamespace(), getName());
	}
    private void __constructor__() {
        $$robo$$org_kxml2_kdom_Element$__constructor__();
    }
    /**
     * Builds the element in two steps after the superclass constructor has run. $$robo$init first
     * fills __robo_data__ from the "initializing" call site, then invokeConstructor runs the
     * private constructor body through the call site in cell 0.
     */
    public Element() {
        $$robo$init();
        invokeConstructor(this);
    }
    /**
     * Uses cell 0 for its call site, the shared bootstrap from cell 1 and the implementation
     * handle from cell 2. On first use it asks InvokeDynamicSupport for a CallSite of type
     * (Element)void. A LinkageError from building either handle or the site is caught here, stored
     * in cell 0 and rethrown by every later call instead of retrying.
     */
    private static void invokeConstructor(Element instance) {
        Linkage holder = Linkage.cells.get(0);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        typeElementToVoid(),
                        handleConstructor());
            } catch (LinkageError caught) {
                error = caught;
            }
            // keep uses compareAndSet, so when two threads arrive together both may build a site,
            // but only the first stored Linkage survives and both go on to use it.
            holder = Linkage.keep(0, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            // invokeExact requires the call's static types to match the site type exactly, here
            // (Element)void. Any Throwable from the target, checked or not, is rethrown unchanged
            // through Linkage.pass; a cached LinkageError from holder.get() leaves the same way.
            throw Linkage.pass(caught);
        }
    }
    /**
     * Resolves InvokeDynamicSupport.bootstrap once and caches it in cell 1; every call site except
     * "initializing" is built with it. Because handleBootstrap runs inside the try of each invoke
     * method, its cached failure is also stored in that method's site cell.
     */
    private static MethodHandle handleBootstrap() {
        Linkage holder = Linkage.cells.get(1);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.insertArguments(MethodHandles.lookup()
                        .findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrap",
                            typeBootstrap()), 4, 0);
            } catch (ReflectiveOperationException caught) {
                // A failed reflective lookup is turned into the matching LinkageError so that it
                // is cached and rethrown like any other linkage failure.
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(1, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Lookup, name, type and implementation handle, returning a CallSite: the argument order that
     * Linkage.site passes, then the native flag, which handleBootstrap binds to 0.
     */
    private static MethodType typeBootstrap() {
        // This parameter list must match InvokeDynamicSupport.bootstrap exactly; any difference
        // makes findStatic fail with NoSuchMethodException, which becomes a cached
        // NoSuchMethodError.
        Class<?>[] p = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class
        };
        return MethodType.methodType(CallSite.class, p);
    }
    /**
     * Site type for operations that take only the receiver and return nothing. Linkage.site
     * compares the bootstrapped target's type with it using equals.
     */
    private static MethodType typeElementToVoid() {
        Class<?>[] p = {Element.class};
        return MethodType.methodType(void.class, p);
    }
    /**
     * findSpecial with Element as both the target class and the caller gives a direct, non-virtual
     * handle to the private constructor body. The receiver becomes the leading parameter, so the
     * handle's type is (Element)void even though typeVoidNoArgs describes ()void. The handle is
     * cached in cell 2.
     */
    private static MethodHandle handleConstructor() {
        Linkage holder = Linkage.cells.get(2);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$__constructor__",
                            typeVoidNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(2, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Declared type of the no-argument void bodies; findSpecial adds the receiver in front.
     */
    private static MethodType typeVoidNoArgs() {
        Class<?>[] p = {};
        return MethodType.methodType(void.class, p);
    }
    /**
     * Overridable hook that parse calls after copying prefixes and attributes. This form forwards
     * through the call site in cell 3 to the empty private body.
     */
    public void init() {
        invokeInit(this);
    }
    /**
     * Follows the invokeConstructor pattern, with cell 3 for the site and cell 4 for the
     * implementation handle.
     */
    private static void invokeInit(Element instance) {
        Linkage holder = Linkage.cells.get(3);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "init",
                        typeElementToVoid(),
                        handleInit());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(3, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * Direct handle to the empty private init body, cached in cell 4.
     */
    private static MethodHandle handleInit() {
        Linkage holder = Linkage.cells.get(4);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$init",
                            typeVoidNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(4, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Forwards through cell 5 to the private body, which sets attributes and children to null.
     */
    public void clear() {
        invokeClear(this);
    }
    private static void invokeClear(Element instance) {
        Linkage holder = Linkage.cells.get(5);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "clear",
                        typeElementToVoid(),
                        handleClear());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(5, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * Handle to the private clear body, cached in cell 6.
     */
    private static MethodHandle handleClear() {
        Linkage holder = Linkage.cells.get(6);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$clear",
                            typeVoidNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(6, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Factory for child elements. The private body passes the request to the parent when there is
     * one, so it climbs Element parents and ends at the first non-Element ancestor's
     * createElement. Only an element with no parent falls back to Node.createElement through
     * super. Forwarded via site cell 7 and handle cell 8.
     */
    @Override
    public Element createElement(String namespace, String name) {
        return invokeCreateElement(this, namespace, name);
    }
    /**
     * Site type is (Element, String, String)Element. The (Element) cast on invokeExact below is
     * what gives the call its Element return type, and any other cast would fail the exact-type
     * check at run time.
     */
    private static Element invokeCreateElement(
            Element instance,
            String namespace,
            String name) {
        Linkage holder = Linkage.cells.get(7);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "createElement",
                        typeElementStringStringToElement(),
                        handleCreateElement());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(7, target, error);
        }
        try {
            return
                (Element) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, namespace, name);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementStringStringToElement() {
        Class<?>[] p = {Element.class, String.class, String.class};
        return MethodType.methodType(Element.class, p);
    }
    /**
     * Looks up the private createElement body by its (String, String)Element type. With the
     * receiver added, the handle becomes (Element, String, String)Element, matching the site type.
     */
    private static MethodHandle handleCreateElement() {
        Linkage holder = Linkage.cells.get(8);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$createElement",
                            typeStringStringToElement(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(8, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeStringStringToElement() {
        Class<?>[] p = {String.class, String.class};
        return MethodType.methodType(Element.class, p);
    }
    /**
     * Forwarded via cells 9 and 10. The result is 0 when no attribute has been set.
     */
    public int getAttributeCount() {
        return invokeGetAttributeCount(this);
    }
    private static int invokeGetAttributeCount(Element instance) {
        Linkage holder = Linkage.cells.get(9);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getAttributeCount",
                        typeElementToInt(),
                        handleGetAttributeCount());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(9, target, error);
        }
        try {
            // The (int) cast makes invokeExact expect a primitive int return. Casting to Integer
            // instead would not match the site type (Element)int.
            return
                (int) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementToInt() {
        Class<?>[] p = {Element.class};
        return MethodType.methodType(int.class, p);
    }
    private static MethodHandle handleGetAttributeCount() {
        Linkage holder = Linkage.cells.get(10);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getAttributeCount",
                            typeIntNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(10, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeIntNoArgs() {
        Class<?>[] p = {};
        return MethodType.methodType(int.class, p);
    }
    /**
     * Index getter that write and the by-name lookup use; forwarded via cells 11 and 12.
     */
    public String getAttributeNamespace(int index) {
        return invokeGetAttributeNamespace(this, index);
    }
    private static String invokeGetAttributeNamespace(
            Element instance,
            int index) {
        Linkage holder = Linkage.cells.get(11);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getAttributeNamespace",
                        typeElementIntToString(),
                        handleGetAttributeNamespace());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(11, target, error);
        }
        try {
            return
                (String) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, index);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * Site type shared by the five index getters: getAttributeNamespace, getAttributeName,
     * getAttributeValue(int), getNamespacePrefix and getNamespaceUri(int).
     */
    private static MethodType typeElementIntToString() {
        Class<?>[] p = {Element.class, int.class};
        return MethodType.methodType(String.class, p);
    }
    private static MethodHandle handleGetAttributeNamespace() {
        Linkage holder = Linkage.cells.get(12);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getAttributeNamespace",
                            typeIntToString(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(12, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Implementation type for the same five index getters, without the receiver that findSpecial
     * adds.
     */
    private static MethodType typeIntToString() {
        Class<?>[] p = {int.class};
        return MethodType.methodType(String.class, p);
    }
    /**
     * Forwarded via cells 13 and 14; valid indices run from 0 to getAttributeCount() - 1.
     */
    public String getAttributeName(int index) {
        return invokeGetAttributeName(this, index);
    }
    private static String invokeGetAttributeName(Element instance, int index) {
        Linkage holder = Linkage.cells.get(13);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getAttributeName",
                        typeElementIntToString(),
                        handleGetAttributeName());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(13, target, error);
        }
        try {
            return
                (String) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, index);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodHandle handleGetAttributeName() {
        Linkage holder = Linkage.cells.get(14);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getAttributeName",
                            typeIntToString(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(14, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * The int overload uses cells 15 and 16 and the by-name overload uses 17 and 18, so the two
     * never share a cached site even though both pass the name getAttributeValue.
     */
    public String getAttributeValue(int index) {
        return invokeGetAttributeValueByIndex(this, index);
    }
    private static String invokeGetAttributeValueByIndex(
            Element instance,
            int index) {
        Linkage holder = Linkage.cells.get(15);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getAttributeValue",
                        typeElementIntToString(),
                        handleGetAttributeValueByIndex());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(15, target, error);
        }
        try {
            return
                (String) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, index);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * Both private overloads share one name, and the (int)String type given here is what makes
     * findSpecial select the index body.
     */
    private static MethodHandle handleGetAttributeValueByIndex() {
        Linkage holder = Linkage.cells.get(16);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getAttributeValue",
                            typeIntToString(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(16, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Finds an attribute by name; a null namespace matches any namespace, and the result is null
     * when nothing matches.
     */
    public String getAttributeValue(String namespace, String name) {
        return invokeGetAttributeValueByName(this, namespace, name);
    }
    private static String invokeGetAttributeValueByName(
            Element instance,
            String namespace,
            String name) {
        Linkage holder = Linkage.cells.get(17);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getAttributeValue",
                        typeElementStringStringToString(),
                        handleGetAttributeValueByName());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(17, target, error);
        }
        try {
            return
                (String) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, namespace, name);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementStringStringToString() {
        Class<?>[] p = {Element.class, String.class, String.class};
        return MethodType.methodType(String.class, p);
    }
    /**
     * The (String, String)String type picks the by-name private body out of the two overloads that
     * share this name.
     */
    private static MethodHandle handleGetAttributeValueByName() {
        Linkage holder = Linkage.cells.get(18);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getAttributeValue",
                            typeStringStringToString(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(18, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeStringStringToString() {
        Class<?>[] p = {String.class, String.class};
        return MethodType.methodType(String.class, p);
    }
    /**
     * Returns the first non-Element ancestor, or the topmost Element when the chain ends;
     * forwarded via cells 19 and 20.
     */
    public Node getRoot() {
        return invokeGetRoot(this);
    }
    private static Node invokeGetRoot(Element instance) {
        Linkage holder = Linkage.cells.get(19);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getRoot",
                        typeElementToNode(),
                        handleGetRoot());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(19, target, error);
        }
        try {
            return (Node) ((CallSite) holder.get()).getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * Site type shared by getRoot and getParent, which both return a Node.
     */
    private static MethodType typeElementToNode() {
        Class<?>[] p = {Element.class};
        return MethodType.methodType(Node.class, p);
    }
    private static MethodHandle handleGetRoot() {
        Linkage holder = Linkage.cells.get(20);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getRoot",
                            typeNodeNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(20, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeNodeNoArgs() {
        Class<?>[] p = {};
        return MethodType.methodType(Node.class, p);
    }
    /**
     * Forwarded via cells 21 and 22. parse checks the end tag against this value, and write emits
     * it in both tags.
     */
    public String getName() {
        return invokeGetName(this);
    }
    private static String invokeGetName(Element instance) {
        Linkage holder = Linkage.cells.get(21);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getName",
                        typeElementToString(),
                        handleGetName());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(21, target, error);
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * Site type shared by getName and getNamespace.
     */
    private static MethodType typeElementToString() {
        Class<?>[] p = {Element.class};
        return MethodType.methodType(String.class, p);
    }
    private static MethodHandle handleGetName() {
        Linkage holder = Linkage.cells.get(22);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getName",
                            typeStringNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(22, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Implementation type shared by the private getName and getNamespace bodies.
     */
    private static MethodType typeStringNoArgs() {
        Class<?>[] p = {};
        return MethodType.methodType(String.class, p);
    }
    /**
     * Forwarded via cells 23 and 24; parse and write pair this value with getName.
     */
    public String getNamespace() {
        return invokeGetNamespace(this);
    }
    private static String invokeGetNamespace(Element instance) {
        Linkage holder = Linkage.cells.get(23);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getNamespace",
                        typeElementToString(),
                        handleGetNamespace());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(23, target, error);
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodHandle handleGetNamespace() {
        Linkage holder = Linkage.cells.get(24);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getNamespace",
                            typeStringNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(24, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Resolves a prefix against this element and then its Element ancestors; null asks for the
     * default namespace. Forwarded via cells 25 and 26.
     */
    public String getNamespaceUri(String prefix) {
        return invokeGetNamespaceUriByPrefix(this, prefix);
    }
    private static String invokeGetNamespaceUriByPrefix(
            Element instance,
            String prefix) {
        Linkage holder = Linkage.cells.get(25);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getNamespaceUri",
                        typeElementStringToString(),
                        handleGetNamespaceUriByPrefix());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(25, target, error);
        }
        try {
            return
                (String) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, prefix);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementStringToString() {
        Class<?>[] p = {Element.class, String.class};
        return MethodType.methodType(String.class, p);
    }
    /**
     * The (String)String type selects the prefix-search body. The index overload of the same name
     * is bound with (int)String in cell 32.
     */
    private static MethodHandle handleGetNamespaceUriByPrefix() {
        Linkage holder = Linkage.cells.get(26);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getNamespaceUri",
                            typeStringToString(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(26, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeStringToString() {
        Class<?>[] p = {String.class};
        return MethodType.methodType(String.class, p);
    }
    /**
     * Forwarded via cells 27 and 28; the count is 0 when setPrefix has never been called.
     */
    public int getNamespaceCount() {
        return invokeGetNamespaceCount(this);
    }
    private static int invokeGetNamespaceCount(Element instance) {
        Linkage holder = Linkage.cells.get(27);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getNamespaceCount",
                        typeElementToInt(),
                        handleGetNamespaceCount());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(27, target, error);
        }
        try {
            return
                (int) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodHandle handleGetNamespaceCount() {
        Linkage holder = Linkage.cells.get(28);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getNamespaceCount",
                            typeIntNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(28, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Forwarded via cells 29 and 30; valid indices run from 0 to getNamespaceCount() - 1.
     */
    public String getNamespacePrefix(int index) {
        return invokeGetNamespacePrefix(this, index);
    }
    private static String invokeGetNamespacePrefix(
            Element instance,
            int index) {
        Linkage holder = Linkage.cells.get(29);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getNamespacePrefix",
                        typeElementIntToString(),
                        handleGetNamespacePrefix());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(29, target, error);
        }
        try {
            return
                (String) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, index);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodHandle handleGetNamespacePrefix() {
        Linkage holder = Linkage.cells.get(30);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getNamespacePrefix",
                            typeIntToString(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(30, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Index overload, forwarded via cells 31 and 32. It returns the URI stored with the prefix at
     * that index, without looking at parents.
     */
    public String getNamespaceUri(int index) {
        return invokeGetNamespaceUriByIndex(this, index);
    }
    private static String invokeGetNamespaceUriByIndex(
            Element instance,
            int index) {
        Linkage holder = Linkage.cells.get(31);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getNamespaceUri",
                        typeElementIntToString(),
                        handleGetNamespaceUriByIndex());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(31, target, error);
        }
        try {
            return
                (String) ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance, index);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodHandle handleGetNamespaceUriByIndex() {
        Linkage holder = Linkage.cells.get(32);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getNamespaceUri",
                            typeIntToString(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(32, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Forwarded via cells 33 and 34; returns the field that setParent writes.
     */
    public Node getParent() {
        return invokeGetParent(this);
    }
    private static Node invokeGetParent(Element instance) {
        Linkage holder = Linkage.cells.get(33);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "getParent",
                        typeElementToNode(),
                        handleGetParent());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(33, target, error);
        }
        try {
            return (Node) ((CallSite) holder.get()).getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodHandle handleGetParent() {
        Linkage holder = Linkage.cells.get(34);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$getParent",
                            typeNodeNoArgs(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(34, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Reads this element from a parser sitting on its START_TAG and leaves the parser on the token
     * after its END_TAG. IOException and XmlPullParserException from the private body reach the
     * caller unchanged, because Linkage.pass rethrows them without wrapping even though
     * invokeParse declares none. Forwarded via cells 35 and 36.
     */
    @Override
    public void parse(XmlPullParser parser)
        throws IOException, XmlPullParserException {
        invokeParse(this, parser);
    }
    private static void invokeParse(Element instance, XmlPullParser parser) {
        Linkage holder = Linkage.cells.get(35);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "parse",
                        typeElementParserToVoid(),
                        handleParse());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(35, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance, parser);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementParserToVoid() {
        Class<?>[] p = {Element.class, XmlPullParser.class};
        return MethodType.methodType(void.class, p);
    }
    private static MethodHandle handleParse() {
        Linkage holder = Linkage.cells.get(36);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$parse",
                            typeParserToVoid(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(36, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeParserToVoid() {
        Class<?>[] p = {XmlPullParser.class};
        return MethodType.methodType(void.class, p);
    }
    /**
     * Adds, replaces or, with a null value, removes an attribute; a null namespace is stored as
     * "". Forwarded via cells 37 and 38.
     */
    public void setAttribute(String namespace, String name, String value) {
        invokeSetAttribute(this, namespace, name, value);
    }
    private static void invokeSetAttribute(
            Element instance,
            String namespace,
            String name,
            String value) {
        Linkage holder = Linkage.cells.get(37);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "setAttribute",
                        typeElementStringStringStringToVoid(),
                        handleSetAttribute());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(37, target, error);
        }
        try {
            ((CallSite) holder.get())
                .getTarget()
                .invokeExact(instance, namespace, name, value);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementStringStringStringToVoid() {
        Class<?>[] p = {Element.class, String.class, String.class, String.class};
        return MethodType.methodType(void.class, p);
    }
    private static MethodHandle handleSetAttribute() {
        Linkage holder = Linkage.cells.get(38);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$setAttribute",
                            typeStringStringStringToVoid(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(38, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeStringStringStringToVoid() {
        Class<?>[] p = {String.class, String.class, String.class};
        return MethodType.methodType(void.class, p);
    }
    /**
     * Appends a prefix declaration without checking for duplicates; forwarded via cells 39 and 40.
     */
    public void setPrefix(String prefix, String ns) {
        invokeSetPrefix(this, prefix, ns);
    }
    private static void invokeSetPrefix(
            Element instance,
            String prefix,
            String ns) {
        Linkage holder = Linkage.cells.get(39);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "setPrefix",
                        typeElementStringStringToVoid(),
                        handleSetPrefix());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(39, target, error);
        }
        try {
            ((CallSite) holder.get())
                .getTarget()
                .invokeExact(instance, prefix, ns);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementStringStringToVoid() {
        Class<?>[] p = {Element.class, String.class, String.class};
        return MethodType.methodType(void.class, p);
    }
    private static MethodHandle handleSetPrefix() {
        Linkage holder = Linkage.cells.get(40);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$setPrefix",
                            typeStringStringToVoid(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(40, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeStringStringToVoid() {
        Class<?>[] p = {String.class, String.class};
        return MethodType.methodType(void.class, p);
    }
    /**
     * Forwarded via cells 41 and 42; a null name is stored as given.
     */
    public void setName(String name) {
        invokeSetName(this, name);
    }
    private static void invokeSetName(Element instance, String name) {
        Linkage holder = Linkage.cells.get(41);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "setName",
                        typeElementStringToVoid(),
                        handleSetName());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(41, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance, name);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * Site type shared by setName and setNamespace.
     */
    private static MethodType typeElementStringToVoid() {
        Class<?>[] p = {Element.class, String.class};
        return MethodType.methodType(void.class, p);
    }
    private static MethodHandle handleSetName() {
        Linkage holder = Linkage.cells.get(42);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$setName",
                            typeStringToVoid(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(42, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Implementation type shared by the private setName and setNamespace bodies.
     */
    private static MethodType typeStringToVoid() {
        Class<?>[] p = {String.class};
        return MethodType.methodType(void.class, p);
    }
    /**
     * A null argument throws NullPointerException, which the private body raises and Linkage.pass
     * rethrows unchanged. Forwarded via cells 43 and 44.
     */
    public void setNamespace(String ns) {
        invokeSetNamespace(this, ns);
    }
    private static void invokeSetNamespace(Element instance, String ns) {
        Linkage holder = Linkage.cells.get(43);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "setNamespace",
                        typeElementStringToVoid(),
                        handleSetNamespace());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(43, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance, ns);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodHandle handleSetNamespace() {
        Linkage holder = Linkage.cells.get(44);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$setNamespace",
                            typeStringToVoid(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(44, target, error);
        }
        return (MethodHandle) holder.get();
    }
    /**
     * Protected, so only subclasses and classes in this package can relink an element. It sets the
     * parent field only and leaves both parents' child lists alone. Forwarded via cells 45 and 46.
     */
    protected void setParent(Node parent) {
        invokeSetParent(this, parent);
    }
    private static void invokeSetParent(Element instance, Node parent) {
        Linkage holder = Linkage.cells.get(45);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "setParent",
                        typeElementNodeToVoid(),
                        handleSetParent());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(45, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance, parent);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementNodeToVoid() {
        Class<?>[] p = {Element.class, Node.class};
        return MethodType.methodType(void.class, p);
    }
    private static MethodHandle handleSetParent() {
        Linkage holder = Linkage.cells.get(46);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$setParent",
                            typeNodeToVoid(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(46, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeNodeToVoid() {
        Class<?>[] p = {Node.class};
        return MethodType.methodType(void.class, p);
    }
    /**
     * Writes prefix declarations, start tag, attributes, children and end tag, in that order. An
     * IOException from the serializer reaches the caller unchanged through Linkage.pass. Forwarded
     * via cells 47 and 48.
     */
    @Override
    public void write(XmlSerializer writer) throws IOException {
        invokeWrite(this, writer);
    }
    private static void invokeWrite(Element instance, XmlSerializer writer) {
        Linkage holder = Linkage.cells.get(47);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrap(),
                        MethodHandles.lookup(),
                        "write",
                        typeElementSerializerToVoid(),
                        handleWrite());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(47, target, error);
        }
        try {
            ((CallSite) holder.get()).getTarget().invokeExact(instance, writer);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    private static MethodType typeElementSerializerToVoid() {
        Class<?>[] p = {Element.class, XmlSerializer.class};
        return MethodType.methodType(void.class, p);
    }
    private static MethodHandle handleWrite() {
        Linkage holder = Linkage.cells.get(48);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findSpecial(
                            Element.class,
                            "$$robo$$org_kxml2_kdom_Element$write",
                            typeSerializerToVoid(),
                            Element.class);
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(48, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeSerializerToVoid() {
        Class<?>[] p = {XmlSerializer.class};
        return MethodType.methodType(void.class, p);
    }
    /**
     * Because of the null check, a repeated call keeps the first stored object. The public
     * constructor calls this before invokeConstructor, so the data is already in place when the
     * constructor body runs.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    /**
     * Returns the object stored by $$robo$init; it stays null until that method has stored a
     * non-null result.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Unlike the other sites, this one is built by bootstrapInit from lookup, name and type
     * (Element)Object only, with no implementation handle, and it is cached in cell 49. The result
     * is returned as Object, which already matches the site type, so invokeExact needs no cast.
     */
    private static Object invokeInitializing(Element instance) {
        Linkage holder = Linkage.cells.get(49);
        if (holder == null) {
            Object target = null;
            LinkageError error = null;
            try {
                target =
                    Linkage.site(
                        handleBootstrapInit(),
                        MethodHandles.lookup(),
                        "initializing",
                        typeElementToObject());
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(49, target, error);
        }
        try {
            return
                ((CallSite) holder.get())
                    .getTarget()
                    .invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }
    /**
     * bootstrapInit is looked up with its full three-argument type and no bound argument, and
     * cached in cell 50.
     */
    private static MethodHandle handleBootstrapInit() {
        Linkage holder = Linkage.cells.get(50);
        if (holder == null) {
            MethodHandle target = null;
            LinkageError error = null;
            try {
                target =
                    MethodHandles.lookup()
                        .findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrapInit",
                            typeBootstrapInit());
            } catch (ReflectiveOperationException caught) {
                error = Linkage.failure(caught);
            } catch (LinkageError caught) {
                error = caught;
            }
            holder = Linkage.keep(50, target, error);
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType typeBootstrapInit() {
        Class<?>[] p = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, p);
    }
    private static MethodType typeElementToObject() {
        Class<?>[] p = {Element.class};
        return MethodType.methodType(Object.class, p);
    }
    /**
     * Write-once cache for linkage results. Each slot of cells holds either a resolved object or
     * the LinkageError that resolving it produced; get() hands back the object or throws the
     * error.
     */
    private static final class Linkage {
        /**
         * 51 slots, indices 0 to 50, each used by exactly one invoke or handle method of Element.
         * Adding another forwarded operation needs two new indices and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(51);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet only replaces a null slot, so the first Linkage stored wins. A caller that
         * lost the race gets the winner's value or error back instead of its own, which keeps
         * every thread on the same call site.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A stored error is rethrown on every call, so a failed linkage is never retried and the
         * same LinkageError instance is thrown each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs a bootstrap handle with lookup, name, type and, for most sites, an implementation
         * handle. The result must be a CallSite whose target type equals args[2], the requested
         * type. Errors pass through as they are, while every other Throwable, including the
         * ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError, which the invoke methods then catch and cache.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error caught) {
                throw caught;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                                != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error caught) {
                throw caught;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }
        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * it is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The new error's cause is the source's cause when there is
         * one, and otherwise the source itself.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError error =
                new IncompatibleClassChangeError(source.getMessage());
            // At most one of these three tests can succeed, because the three exception classes
            // are unrelated subclasses of ReflectiveOperationException. When none succeeds, the
            // IncompatibleClassChangeError set above stays.
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            error.initCause(source.getCause() == null
                    ? source
                    : source.getCause());
            return error;
        }
        /**
         * Rethrows any Throwable without wrapping. The unchecked cast to T is erased at run time,
         * so a checked exception can leave methods that do not declare it. The RuntimeException
         * return type is never produced; it only lets callers write throw Linkage.pass(caught) so
         * that the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable caught)
                throws T {
            throw (T) caught;
        }
    }
}
