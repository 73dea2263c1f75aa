package dk.garriria.traininfo.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtil {
	
	public static final String SERVICE_BASE = "http://service.example/TrainInfoService";


	/**
	 * Parse a Document from the given XML string.
	 */
	public static Document parseXML(String str) throws SAXException,
			IOException, ParserConfigurationException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// refuse DTDs so external entities cannot be resolved
		try {
			// If the parser rejects this feature, parsing still goes on with entity expansion
			// turned off.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		// The string is turned into bytes with the platform default charset, and the parser must
		// decode those bytes the same way.
		return builder.parse(new ByteArrayInputStream(str.getBytes()));

	}

}
