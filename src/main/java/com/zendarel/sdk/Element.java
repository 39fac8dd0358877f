/*
 * Tree of tagged text nodes. Each node holds a tag, its text, and a mutable child list, and
 * lookups search the whole subtree by tag, ignoring case.
 */
package com.zendarel.sdk;

import java.util.ArrayList;
import java.util.List;

public class Element {
    private String mTag = "";

    private String mText = "";

    private List<Element> mChildren = new ArrayList<Element>();

    /**
     * A null tag leaves mTag as the empty string, and setTag guards the same way, so getTag never
     * returns null.
     */
    public Element(String tag) {
        if (tag == null) {
            return;
        }
        mTag = tag;
    }

    /**
     * With a null tag the text is dropped too, because the constructor returns before setText.
     */
    public Element(String tag, String text) {
        if (tag == null) {
            return;
        }
        mTag = tag;
        setText(text);
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        if (tag == null) {
            return;
        }
        mTag = tag;
    }

    /**
     * Search is depth-first and pre-order: this node is checked first, then each child's subtree
     * in list order, so the first match wins. A null tag matches nothing, and the search returns
     * null.
     */
    public Element find(String tag) {
        if (mTag.equalsIgnoreCase(tag)) {
            return this;
        }
        if (mChildren == null || mChildren.isEmpty()) {
            return null;
        }
        for (Element child : mChildren) {
            Element node = child.find(tag);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    public String get(String tag) {
        Element node = find(tag);
        return node != null ? node.getText() : "";
    }

    /**
     * When the tag is found nowhere in the subtree, the new node is added as a direct child of
     * this node, not under a deeper one.
     */
    public void set(String tag, String value) {
        Element node = find(tag);
        if (node == null) {
            mChildren.add(new Element(tag, value));
        } else {
            node.setText(value);
        }
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        if (text == null) {
            return;
        }
        mText = text;
    }

    /**
     * Returns the live list, so changes made by callers alter the tree.
     */
    public List<Element> getChildren() {
        return mChildren;
    }

    public boolean isLeaf() {
        return mChildren == null || mChildren.size() == 0;
    }
}
