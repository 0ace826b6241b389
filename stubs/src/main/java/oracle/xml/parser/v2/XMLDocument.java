// Stands in for the XML toolkit's DOM document (oracle.xml.parser.v2.XMLDocument), on Xerces' DocumentImpl.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;

public class XMLDocument extends DocumentImpl {
    /** Writes the whole document; an identity Transformer keeps attributes named xmlns set with plain setAttribute. */
    public void print(Writer out) throws IOException {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(this), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        out.flush();
    }
}
