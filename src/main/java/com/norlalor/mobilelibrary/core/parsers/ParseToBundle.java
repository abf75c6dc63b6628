/*
 * SAX handler that builds nested Android Bundles from XML, keeping one Bundle per open element on
 * a stack whose bottom is a root holder. startElement pushes a fresh Bundle and resets the text
 * buffer, and characters appends to that buffer. endElement pops the finished element and stores
 * it in the Bundle below: as a String when it has no children, or as a Bundle otherwise.
 * Attributes are not read, repeated sibling names get indexed keys, and the static helpers read
 * and write that same key scheme.
 */
package com.norlalor.mobilelibrary.core.parsers;

import android.os.Bundle;

import com.norlalor.mobilelibrary.util.BundleHelper;

import java.util.ArrayList;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParseToBundle extends DefaultHandler {

    private Bundle top;
    private Stack<Bundle> stack;
    private StringBuilder text;

    public ParseToBundle() {

        top = new Bundle();
        stack = new Stack<>();
        stack.push(top);
    }

    /**
     * Unwraps the root holder: a single root element is its only key, so a Bundle root is copied
     * and returned. A text-only root such as <a>x</a> returns the holder {a: "x"} itself, and an
     * empty holder gives an empty Bundle.
     */
    public Bundle getBundle() {
        Bundle bundle;
        Set<String> topLevelKeys = top.keySet();
        if (topLevelKeys.size() < 1) {
            bundle = new Bundle();
        }else {
            String topLevelKey = topLevelKeys.toArray()[0].toString();
            Object innerObject = top.get(topLevelKey);
            if (innerObject != null && innerObject instanceof Bundle)
                bundle = new Bundle((Bundle)innerObject);
            else
                bundle = top;
        }
        return bundle;
    }

    @Override
    public void startElement (String namespaceURI, String localName, String qName, Attributes atts) {

        Bundle newBundle = new Bundle();
        stack.push(newBundle);
        text = new StringBuilder();
    }

    @Override
    public void endElement (String namespaceURI, String localName, String qName) {
        Bundle bundle = stack.pop();
        Bundle parent = stack.peek();

        String baseName = BundleHelper.getName(localName);
        String name = baseName;
        int c = 0;
        // Repeated element names are stored as name, name[1], name[2], ...
        if (parent.containsKey(baseName)) {
            // Example: three <item> siblings land as item, item[1] and item[2], and the parent's
            // count key ends at 2; the first occurrence gets no count and no position.
            if (parent.containsKey("norlalor:" + baseName + "Count"))
                c = parent.getInt("norlalor:" + baseName + "Count");
            c++;
            parent.putInt("norlalor:" + baseName + "Count", c);
        }else {
            baseName = baseName.intern();
        }
        if (c > 0) {
            name = baseName + "[" + Integer.toString(c) + "]";
            if (!bundle.isEmpty())
                bundle.putInt("norlalor:position", c);
        }
        // A childless element becomes the String of its collected text, and the buffer is reset so
        // later text starts fresh.
        if (bundle.isEmpty()) {
            parent.putString(name, text.toString());
            text = new StringBuilder();
        }else {
            parent.putBundle(name, bundle);
        }
    }

    @Override
    public void characters (char ch[], int start, int length) {
        text.append(ch, start, length);
    }

    /**
     * Tries key, key[1], and so on for as many indexes as the Bundle has entries, skipping missing
     * ones and mapping null to "". Example: {item: "a", item[1]: "b", norlalor:itemCount: 1} has
     * size 3, so item, item[1] and item[2] are tried, giving [a, b].
     */
    public static ArrayList<String> getOrderedItems(Bundle unpack, String key) {
        ArrayList<String> orderedItems = new ArrayList<>();
        if (unpack != null) {
            for (int i = 0; i < unpack.size(); i++) {
                String addedkey;
                if (i == 0)
                    addedkey = key;
                else
                    addedkey = key + "[" + Integer.toString(i) + "]";
                if (unpack.containsKey(addedkey)) {
                    String value = unpack.getString(addedkey);
                    if (value == null)
                        value = "";
                    orderedItems.add(value);
                }
            }
        }
        return orderedItems;
    }

    /**
     * Inverse of getOrderedItems that writes no count key: [p, q, r] under key x becomes x, x[1]
     * and x[2].
     */
    public static Bundle packOrderedItems(ArrayList<CharSequence> pack, String key) {
        Bundle b = new Bundle();
        int idx = 0;
        for (CharSequence value : pack) {
            if (idx == 0) {
                b.putString(key, value.toString());
            }else {
                b.putString(key + "[" + Integer.toString(idx)+ "]", value.toString());
            }
            idx++;
        }
        return b;
    }

}
