/*
 * Turns an XML room list read from a stream into BxRoom objects keyed by id. One DocumentBuilder
 * is built once when the class loads and is shared by every call.
 */
package org.renraren.server.webapp.chat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BxXmlParser {
	private static DocumentBuilder _parser;
	
	static {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the remote room list
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			_parser = factory.newDocumentBuilder();
		} catch (Exception ex) {
			_parser = null;
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty map when the content lacks the wrapper markers or they are out of order.
	 */
	public static HashMap<String, Object> getRooms(InputStream in) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		try {
			// The whole stream is read and decoded as UTF-8, which lets the marker check run on
			// the text before any parsing.
			String sContent = new String( in.readAllBytes(), "utf-8");
			System.out.println(sContent);
		
			int index1, index2;
			// The closing marker must start after the opening one; for example, content with
			// "</rooms></ray>" before "<ray><rooms>" is rejected.
			if(  (index1 = sContent.indexOf("<ray><rooms>")) < 0 || (index2 = sContent.indexOf("</rooms></ray>")) < 0 || index2 <= index1) {
				System.out.println("[RAY notification - Chat.getRooms] Input data doesn't contain information about rooms");
				return result;
			}
			
			Document document = _parser.parse( new ByteArrayInputStream (sContent.getBytes( "UTF-8" )) );
			
			// Every room element in the document is taken, wherever it is nested.
			NodeList aNodes = document.getElementsByTagName("room");
			for(int k = 0; k < aNodes.getLength(); k++) {
				Node node = aNodes.item(k);
				NamedNodeMap attributes = node.getAttributes();
				
				// A missing id becomes "0" and a missing owner becomes "localhost_0".
				String id = (attributes.getNamedItem("id") != null) ? attributes.getNamedItem("id").getNodeValue(): "0";
				String owner = (attributes.getNamedItem("owner") != null) ? attributes.getNamedItem("owner").getNodeValue(): "localhost_0";
				// The password flag is true only when the attribute exists and reads "true" in any
				// case, so "TRUE" gives true and "yes" gives false.
				boolean password = (attributes.getNamedItem("password") != null) && Boolean.parseBoolean( attributes.getNamedItem("password").getNodeValue() );
				// Title and description come from the first and second child nodes by position,
				// not by tag name; with <room id="5"><t>A</t><d>B</d></room> the title is "A" and
				// the description is "B".
				String title = (node.getFirstChild() != null) ? node.getFirstChild().getTextContent(): "Title";
				String description = ( node.getFirstChild() != null && node.getFirstChild().getNextSibling() != null) ? node.getFirstChild().getNextSibling().getTextContent(): "Description";
				
				BxRoom room = new BxRoom(id, owner, password, title, description);
				// A later room with the same id replaces the earlier one.
				result.put(id, room);
			}
			
		} catch (Exception ex) { System.out.println("[RAY notification - Chat.getRooms] Cannot get rooms"); } 
		// After an exception the map holds only the rooms added before the failure.
		return result;
	}
}
