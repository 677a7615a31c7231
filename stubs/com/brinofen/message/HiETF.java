/*
 * Stand-in for the platform's message tree node (com.brinofen.message.HiETF):
 * a named node with a value and ordered children, only the members ACM calls.
 */
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

public class HiETF {
    private final String name;
    private String value;
    private final List<HiETF> children = new ArrayList<HiETF>();

    public HiETF(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public List<HiETF> getChildren() {
        return children;
    }

    public HiETF getChildNode(String childName) {
        for (HiETF child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public String getChildValue(String childName) {
        HiETF child = getChildNode(childName);
        return null == child ? null : child.value;
    }

    /** Replaces the value of the named child, or adds the child. */
    public void setChildValue(String childName, String childValue) {
        HiETF child = getChildNode(childName);
        if (null == child) {
            child = appendNode(childName);
        }
        child.value = childValue;
    }

    public HiETF appendNode(String childName) {
        HiETF child = new HiETF(childName);
        children.add(child);
        return child;
    }

    public HiETF addNode(String childName) {
        return appendNode(childName);
    }

    /** Sets "CHILD.GRANDCHILD" to the value, making the child where it is missing. */
    public void setGrandChildNode(String path, String grandChildValue) {
        int dot = path.indexOf('.');
        HiETF child = getChildNode(path.substring(0, dot));
        if (null == child) {
            child = appendNode(path.substring(0, dot));
        }
        child.setChildValue(path.substring(dot + 1), grandChildValue);
    }
}
