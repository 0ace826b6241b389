// Stands in for the XML toolkit's DOM parser (oracle.xml.parser.v2.DOMParser), on Xerces: namespace-aware,
// non-validating, loading no DTD or external entity, giving an XMLDocument.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {
    private boolean preserveWhitespace = true;
    private XMLDocument document;

    /** The library asks for mode 1, no validation, which is all this parser does. */
    public void setValidationMode(int mode) {
    }

    /** The library sets no entity expansion and no default entity resolution; this parser never loads
     *  external entities or DTDs, so the attributes change nothing. */
    public void setAttribute(String name, Object value) {
    }

    public void setPreserveWhitespace(boolean preserve) {
        preserveWhitespace = preserve;
    }

    /** Parses the document; bad XML is a SAXException, and nothing is printed. */
    public void parse(Reader in) throws IOException, SAXException {
        org.apache.xerces.parsers.DOMParser p = new org.apache.xerces.parsers.DOMParser();
        p.setFeature("http://xml.org/sax/features/namespaces", true);
        p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        p.setFeature("http://xml.org/sax/features/external-general-entities", false);
        p.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        p.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        p.setProperty("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
        p.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) {
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        p.parse(new InputSource(in));
        document = (XMLDocument) p.getDocument();
        if (!preserveWhitespace)
            dropWhitespaceText(document);
    }

    public XMLDocument getDocument() {
        return document;
    }

    private static void dropWhitespaceText(Node n) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
                n.removeChild(c);
            else
                dropWhitespaceText(c);
        }
    }
}
