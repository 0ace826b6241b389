/*
 * Entry points that read and write image metadata held in database LOBs and report the outcome as
 * an integer status. Each method opens a privileged stream over the input BLOB or BFILE and hands
 * it to MetaCore. The read methods then write the returned XML documents into the caller's CLOBs,
 * while the write methods parse a CLOB as XML and write an updated image into an output BLOB.
 * Results come back through one-element arrays: the CLOB holders, outBlob[0] and dbmsError[0].
 * Every Throwable is turned into a status by handleException, streams are closed in finally
 * blocks, and close failures are only logged.
 */
package oracle.ord.media.metadata;

import java.io.IOException;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class MetaAdapter {
    public MetaAdapter() {
    }

    /**
     * Returns 0 on success, or the error code chosen by handleException. Up to three documents are
     * written, in list order, into outClob1[0], outClob2[0] and outClob3[0]. With two documents
     * only the first two CLOBs are touched, and any documents past the third are dropped.
     */
    public static int getMetadata(Blob inBlob, String metadataType, Clob[] outClob1, Clob[] outClob2, Clob[] outClob3, String[] dbmsError) {
        int retVal = 0;
        BlobInputStream blobIn = null;

        try {
            OracleDriver oracleDriver = new OracleDriver();
            // Opens the driver's default connection before any LOB access.
            oracleDriver.defaultConnection();

            try {
                blobIn = ImgUtils.getPrivilegedInputStream(inBlob);
            } catch (IOException e) {
                // A failure to open the input stream is reported as code 703.
                if (null == blobIn) {
                    throw new ImgException(703, e);
                }

                throw new ImgException(2, e);
            }

            List<XMLDocument> xmlDocsL = MetaCore.getMetadata(blobIn, metadataType);
            // A null list, for instance when no handler exists for the detected format, leaves
            // every CLOB untouched and still returns 0.
            if (null != xmlDocsL) {
                int ndocs = xmlDocsL.size();
                if (ndocs > 0) {
                    writeXMLDoc(outClob1[0], xmlDocsL.get(0));
                }

                if (ndocs > 1) {
                    writeXMLDoc(outClob2[0], xmlDocsL.get(1));
                }

                if (ndocs > 2) {
                    writeXMLDoc(outClob3[0], xmlDocsL.get(2));
                }
            }
        } catch (Throwable t) {
            retVal = handleException(t, dbmsError);
        } finally {
            try {
                // The stream is null when opening failed, so there is nothing to close.
                if (blobIn != null) {
                    ImgUtils.closePrivilegedStream(blobIn);
                }
            } catch (Throwable closeError) {
                // Close errors are only logged; retVal keeps the result of the main work.
                DebugPrinter.staticPrint(DebugPrinter.BASIC, closeError);
            }
        }

        return retVal;
    }

    /**
     * BFILE variant of the BLOB reader, with the same status codes and the same rules for filling
     * the CLOBs.
     */
    public static int getMetadata(BFILE inBfile, String metadataType, Clob[] outClob1, Clob[] outClob2, Clob[] outClob3, String[] dbmsError) {
        int retVal = 0;
        BfileInputStream bfileIn = null;

        try {
            OracleDriver oracleDriver = new OracleDriver();
            oracleDriver.defaultConnection();

            try {
                bfileIn = ImgUtils.getPrivilegedInputStream(inBfile);
            } catch (IOException e) {
                if (null == bfileIn) {
                    throw new ImgException(703, e);
                }

                throw new ImgException(2, e);
            }

            List<XMLDocument> xmlDocsL = MetaCore.getMetadata(bfileIn, metadataType);
            if (null != xmlDocsL) {
                int ndocs = xmlDocsL.size();
                if (ndocs > 0) {
                    writeXMLDoc(outClob1[0], xmlDocsL.get(0));
                }

                if (ndocs > 1) {
                    writeXMLDoc(outClob2[0], xmlDocsL.get(1));
                }

                if (ndocs > 2) {
                    writeXMLDoc(outClob3[0], xmlDocsL.get(2));
                }
            }
        } catch (Throwable t) {
            retVal = handleException(t, dbmsError);
        } finally {
            try {
                if (bfileIn != null) {
                    ImgUtils.closePrivilegedStream(bfileIn);
                }
            } catch (Throwable closeError) {
                DebugPrinter.staticPrint(DebugPrinter.BASIC, closeError);
            }
        }

        return retVal;
    }

    /**
     * Parses inClob as XML and lets MetaCore merge it into a copy of the image read from inBlob,
     * writing the result to the stream over outBlob[0]. That holder is then replaced with the
     * stream's BLOB. Returns 0 or an error code.
     */
    public static int putMetadata(Blob inBlob, Blob[] outBlob, Clob inClob, String metadataType, String encoding, String[] dbmsError) {
        int retVal = 0;
        BlobInputStream blobIn = null;
        ExtBlobOutputStream blobOut = null;
        Document xmlDoc = null;

        try {
            try {
                blobIn = ImgUtils.getPrivilegedInputStream(inBlob);
                blobOut = ImgUtils.getPrivilegedOutputStream(outBlob[0]);
            } catch (IOException e) {
                // The input is opened first, so a null blobIn means the input open failed (703)
                // and a null blobOut means the output open failed (710).
                if (null == blobIn) {
                    throw new ImgException(703, e);
                }

                if (null == blobOut) {
                    throw new ImgException(710, e);
                }

                throw new ImgException(2, e);
            }

            try {
                xmlDoc = AccessController.doPrivileged(new PrivilegedExceptionAction<Document>() {
                    public Document run() throws Exception {
                        DOMParser parser = new DOMParser();
                        // Parsing runs privileged with entity-reference expansion and default
                        // entity resolution switched off, and whitespace is not preserved; any
                        // parse or read failure becomes code 203.
                        parser.setValidationMode(1);
                        parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
                        parser.setAttribute("oracle.xdkjava.security.resolveEntityDefault", Boolean.FALSE);
                        parser.setPreserveWhitespace(false);
                        parser.parse(inClob.getCharacterStream());
                        return parser.getDocument();
                    }
                });
            } catch (PrivilegedActionException e) {
                throw new ImgException(203, e);
            }

            MetaCore.putMetadata(blobIn, blobOut, xmlDoc, metadataType, encoding);
            // Hands the caller the BLOB that the output stream wrote into.
            outBlob[0] = blobOut.getBlob();
        } catch (Throwable t) {
            retVal = handleException(t, dbmsError);
        } finally {
            try {
                if (blobIn != null) {
                    ImgUtils.closePrivilegedStream(blobIn);
                }

                if (blobOut != null) {
                    ImgUtils.closePrivilegedOutputStream(blobOut);
                }
            } catch (Throwable closeError) {
                DebugPrinter.staticPrint(DebugPrinter.BASIC, closeError);
            }
        }

        return retVal;
    }

    /**
     * BFILE variant of putMetadata: the image is read from a BFILE, but the result still goes to a
     * BLOB, with the same status codes.
     */
    public static int putMetadata(BFILE inBfile, Blob[] outBlob, Clob inClob, String metadataType, String encoding, String[] dbmsError) {
        int retVal = 0;
        BfileInputStream bfileIn = null;
        ExtBlobOutputStream blobOut = null;
        Document xmlDoc = null;

        try {
            try {
                bfileIn = ImgUtils.getPrivilegedInputStream(inBfile);
                blobOut = ImgUtils.getPrivilegedOutputStream(outBlob[0]);
            } catch (IOException e) {
                if (null == bfileIn) {
                    throw new ImgException(703, e);
                }

                if (null == blobOut) {
                    throw new ImgException(710, e);
                }

                throw new ImgException(2, e);
            }

            try {
                xmlDoc = AccessController.doPrivileged(new PrivilegedExceptionAction<Document>() {
                    public Document run() throws Exception {
                        DOMParser parser = new DOMParser();
                        parser.setValidationMode(1);
                        parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
                        parser.setAttribute("oracle.xdkjava.security.resolveEntityDefault", Boolean.FALSE);
                        parser.setPreserveWhitespace(false);
                        parser.parse(inClob.getCharacterStream());
                        return parser.getDocument();
                    }
                });
            } catch (PrivilegedActionException e) {
                throw new ImgException(203, e);
            }

            MetaCore.putMetadata(bfileIn, blobOut, xmlDoc, metadataType, encoding);
            outBlob[0] = blobOut.getBlob();
        } catch (Throwable t) {
            retVal = handleException(t, dbmsError);
        } finally {
            try {
                if (bfileIn != null) {
                    ImgUtils.closePrivilegedStream(bfileIn);
                }

                if (blobOut != null) {
                    ImgUtils.closePrivilegedOutputStream(blobOut);
                }
            } catch (Throwable closeError) {
                DebugPrinter.staticPrint(DebugPrinter.BASIC, closeError);
            }
        }

        return retVal;
    }

    /**
     * Replaces the CLOB's whole content with the serialized document. A null CLOB or a null
     * document is rejected with code 719 before anything is written, and a failure inside the
     * privileged write is logged and rethrown as code 2.
     */
    private static void writeXMLDoc(final Clob xml_clob, final XMLDocument xml_doc) throws SQLException, IOException, ImgException {
        if (xml_clob == null) {
            throw new ImgException(719, "clob is null when trying to write xml document");
        } else if (xml_doc == null) {
            throw new ImgException(719, "xml document is null when trying to write xml document");
        } else {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        // Truncating to zero first stops leftover characters of a longer earlier
                        // document from trailing the new one; writing starts at position 1 because
                        // LOB positions are 1-based.
                        xml_clob.truncate(0L);
                        Writer writer = xml_clob.setCharacterStream(1L);
                        try {
                            xml_doc.print(writer);
                        } finally {
                            // Closing the writer in finally flushes the text into the CLOB even
                            // when printing throws.
                            writer.close();
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                DebugPrinter.staticPrint(DebugPrinter.BASIC, "error happended while writing xml to clob.");
                throw new ImgException(2, e);
            }
        }
    }

    /**
     * Maps a Throwable to the status returned to the caller: an ImgException or a wrapped
     * RuntimeImgException gives its own error code, OutOfMemoryError gives 3, and anything else
     * gives 2. A database message, when the exception carries one, is copied to dbmsError[0];
     * otherwise that slot stays as it was passed in. Every throwable is also sent to the debug
     * printer.
     */
    private static int handleException(Throwable thr, String[] dbmsError) {
        int retVal;
        if (thr instanceof ImgException) {
            ImgException ex = (ImgException)thr;
            retVal = ex.getErrorCode();
            if (ex.hasDBErrorMessage()) {
                dbmsError[0] = ex.getDBErrorMessage();
            }
        } else if (thr instanceof RuntimeImgException) {
            ImgException ex = ((RuntimeImgException)thr).getImgException();
            retVal = ex.getErrorCode();
            if (ex.hasDBErrorMessage()) {
                dbmsError[0] = ex.getDBErrorMessage();
            }
        } else if (thr instanceof OutOfMemoryError) {
            retVal = 3;
        } else {
            retVal = 2;
        }

        DebugPrinter.staticDebugPrint(thr);
        return retVal;
    }
}
