/*
 * Builds the model's list of fixes from the SAX events of a solutions configuration. The checks
 * accept 'solutions' only as the outermost element and 'fix' only directly under it. Each fix is
 * created, filled from its attributes and verified, then appended to diagnostics.fixes. Child
 * elements of a fix are passed on to that fix's procedure.
 */
package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.utils.xml.StateAwareSAXHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SolutionConfigurationParser extends StateAwareSAXHandler {

    DiagnosticsModel diagnostics;
    /**
     * The fix whose element is open right now. It is set on the fix start tag and cleared on the
     * end tag, so nested events reach that fix's procedure.
     */
    Fix parsedFix;

    SolutionConfigurationParser(DiagnosticsModel diagnostics) {
        this.diagnostics = diagnostics;
    }

    @Override
    protected void onXMLElementStarted(String elementName, Attributes attributes) throws SAXException {
        if (elementName.equals("solutions")) {
            if (!openedTags.isEmpty()) throw new SAXException("Unexpected 'solutions' tag!");
            return;
        }

        if (elementName.equals("fix")) {
            if (!openedTags.peek().equals("solutions")) {
                throw new SAXException("Unexpected 'fix' tag! All 'fix' tags must be inside 'solution's");
            }
            parsedFix = new Fix();
            parsedFix.initialize(attributes);
            // The fix is added only after initialize and verify return, so an exception here ends
            // parsing before the fix reaches the list.
            parsedFix.verify();

            diagnostics.fixes.add(parsedFix);
            return;
        }

        if (openedTags.peek().equals("fix")) {
            parsedFix.procedure.onNestedXMLElementStarted(elementName, attributes);
            return;
        }

        throw new SAXException("Nested tags are only expected inside 'fix' tag!");
    }

    @Override
    protected void onXMLElementEnded(String elementName) throws SAXException {
        if (elementName.equals("solutions")) return;
        if (elementName.equals("fix")) {
            parsedFix = null;
            return;
        }

        if (openedTags.peek().equals("fix")) {
            parsedFix.procedure.onNestedXMLElementEnded(elementName);
            return;
        }

        throw new SAXException("Nested tags are only expected inside 'fix' tag!");
    }

}
