// Stands in for the XML toolkit's document printer (oracle.xml.parser.v2.XMLPrintDriver).
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class XMLPrintDriver {
    private final OutputStream out;

    public XMLPrintDriver(OutputStream out) {
        this.out = out;
    }

    /** Prints the document as UTF-8 and flushes; the stream stays open (it may be System.out). */
    public void printDocument(XMLDocument doc) throws IOException {
        doc.print(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }
}
