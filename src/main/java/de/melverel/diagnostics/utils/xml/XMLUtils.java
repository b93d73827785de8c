/*
 * Static helpers for SAX parsing: one runs a namespace-aware parser over a stream with a given
 * handler, and the rest read attributes inside start-element callbacks, throwing RuntimeException
 * on missing or malformed values. Resource references of the form "@type/name" are resolved to
 * Android resource ids through the context of the Diagnostics singleton, which must therefore be
 * set up before they are called.
 */
package de.melverel.diagnostics.utils.xml;

import de.melverel.diagnostics.engine.Diagnostics;

import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLUtils {

    /**
     * Exceptions from creating the parser or from parsing, including any a handler throws, reach
     * the caller unchanged.
     */
    public static void parseXML(InputStream inputStream, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers switch on the local name, which a parser fills only when namespace aware.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        parser.parse(inputStream, handler);
    }

    public static String getAttribute(Attributes values, String attributename, String xmltagname) {
        String val = values.getValue(attributename);
        if (val == null)
            throw new RuntimeException("attribute '" + attributename + "' not found in " + xmltagname);
        return val;
    }

    public static int getResIdOfAttribute(Attributes values, String attributename, String xmltagname, String reftype) {
        String val = values.getValue(attributename);
        if (val == null)
            throw new RuntimeException("attribute '" + attributename + "' not found in " + xmltagname);

        // For example, reftype "string" needs the prefix "@string/", and the value "@string/title"
        // gives res_name "title".
        String needed_prefix = "@" + reftype + "/";
        if (!val.startsWith(needed_prefix))
            throw new RuntimeException("value '" + val + "' of attribute '" + attributename + "' doesn't start with " + needed_prefix + " !");

        String res_name = val.substring(needed_prefix.length());

        int id = Diagnostics.get().ctx.getResources().getIdentifier(res_name, reftype, Diagnostics.get().ctx.getPackageName());
        // getIdentifier returns 0 when no resource matches, so 0 is treated as an error here.
        if (id == 0)
            throw new RuntimeException("Resource "+res_name+" wasn't found in " +reftype+"!");

        return id;
    }

    public static int getOptionalResIdOfAttribute(Attributes values, String attributename, String reftype) {
        String val = values.getValue(attributename);
        // An absent attribute gives 0, the same value getIdentifier uses for no resource; a value
        // that is present but malformed still throws.
        if (val == null)
            return 0;

        String needed_prefix = "@" + reftype + "/";
        if (!val.startsWith(needed_prefix))
            throw new RuntimeException("value '" + val + "' of attribute '" + attributename + "' doesn't start with " + needed_prefix + " !");

        String res_name = val.substring(needed_prefix.length());

        int id = Diagnostics.get().ctx.getResources().getIdentifier(res_name, reftype, Diagnostics.get().ctx.getPackageName());
        if (id == 0)
            throw new RuntimeException("Resource "+res_name+" wasn't found in " +reftype+"!");

        return id;
    }

    /**
     * Returns the index of the value in range; with range {"low", "high"} and value "high" the
     * result is 1. Matching is exact and case-sensitive, and with duplicate entries the first
     * index wins.
     */
    public static int getAttributeEnum(Attributes values, String attributename, String xmltagname, String[] range) {
        String val = getAttribute(values, attributename, xmltagname);
        for (int i = 0; i < range.length; i++)
            if (range[i].equals(val)) return i;

        throw new RuntimeException("Value '" + val + "' in attribute '" + attributename + "' in " + " tag '" + xmltagname + "' is not in the range of allowed values: " + Arrays.toString(range));
    }
}
