/*
 * Turns SAX element callbacks into a start hook and an end hook for subclasses, while keeping a
 * stack of the local names of open elements. Document and character callbacks are sealed as empty
 * no-ops.
 */
package de.melverel.diagnostics.utils.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class StateAwareSAXHandler extends DefaultHandler {
    // Local names of the elements currently open, innermost on top
    protected final Stack<String> openedTags = new Stack<>();

    protected abstract void onXMLElementStarted(String tag, Attributes values) throws SAXException;

    protected abstract void onXMLElementEnded(String tag) throws SAXException;

    @Override
    public final void startDocument() throws SAXException {}

    @Override
    public final void endDocument() throws SAXException {}

    @Override
    public final void startElement(String uri, String localName, String name, Attributes values) throws SAXException {
        // The hook runs before the push, so while onXMLElementStarted runs the stack top is still
        // the parent (an empty stack for the root).
        onXMLElementStarted(localName, values);
        openedTags.push(localName);
    }

    @Override
    public final void endElement(String uri, String localName, String name) throws SAXException {
        // A close tag that does not match the innermost open name aborts parsing with a
        // message-less SAXException; on a match the pop comes first, so the end hook sees the
        // parent on top.
        if (openedTags.peek().equals(localName)) {
            openedTags.pop();
            onXMLElementEnded(localName);
        } else {
            throw new SAXException();
        }
    }

    @Override
    public final void characters(char[] chars, int start, int length) throws SAXException {}
}
