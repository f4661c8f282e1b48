package com.obleno.sdk.net;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for ad XML. Where a method takes {@code directChildren}, true looks only at the
 * element's own child elements and false at all of its descendants.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The trimmed text of the first descendant with that tag, or null when there is none (or the
     * element is null).
     */
    public static String getTagValue(Element element, String tagName) {
        Element tag = getFirstElement(element, tagName, false);
        // getTextContent joins the text of nested elements too, before the trim.
        return tag != null ? tag.getTextContent().trim() : null;
    }

    /**
     * Null when the element is null or has no element with that tag.
     */
    public static NodeList getNodeList(Element element, String tagName, boolean directChildren) {
        if (element == null) {
            return null;
        }
        NodeList list;
        if (directChildren) {
            final List<Node> found = new ArrayList<Node>();
            // Walks the children by hand, because getElementsByTagName always searches all
            // descendants.
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Text and comment nodes are skipped, and the tag must match exactly.
                if (child instanceof Element && ((Element) child).getTagName().equals(tagName)) {
                    found.add(child);
                }
            }
            list = new NodeList() {
                @Override
                public Node item(int index) {
                    // An out-of-range index gives null, as a DOM NodeList's item does.
                    return index >= 0 && index < found.size() ? found.get(index) : null;
                }

                @Override
                public int getLength() {
                    return found.size();
                }
            };
        } else {
            list = element.getElementsByTagName(tagName);
        }
        // An empty list becomes null, so callers test for null, not for length.
        return list.getLength() > 0 ? list : null;
    }

    public static Element getFirstElement(Element element, String tagName, boolean directChildren) {
        NodeList list = getNodeList(element, tagName, directChildren);
        // The cast holds because both branches list only elements.
        return list != null ? (Element) list.item(0) : null;
    }

    /**
     * The first of the names that the element has a descendant of, or "" when it has none.
     */
    public static String getExistingTagName(Element element, String... tagNames) {
        // Names are tried in the order given, so an earlier name wins when several exist.
        for (String tagName : tagNames) {
            if (getFirstElement(element, tagName, false) != null) {
                return tagName;
            }
        }
        return "";
    }

    /**
     * Trims the text first; null or text that is not a whole number gives 0.
     */
    public static int parseInt(String value) {
        try {
            // E.g. " 42 " gives 42, while "4.2", "" or a number outside int range gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
