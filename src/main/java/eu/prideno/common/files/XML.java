package eu.prideno.common.files;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds XML documents with the JDK DOM.
 */
public class XML {

    /** A new empty document; returns its root element. */
    public Element newDocument(String rootName) {
        try {
            // The document can be reached from the returned root through getOwnerDocument().
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(rootName);
            doc.appendChild(root);
            return root;
        } catch (ParserConfigurationException ex) {
            // Wrapped in an unchecked exception so callers need not declare it.
            throw new IllegalStateException(ex);
        }
    }
}
