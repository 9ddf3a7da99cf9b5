/*
 * Parses an Atom author element into its name and uri, taking each from the text content of the
 * matching child element; other children are ignored.
 */
package luck.technology.easyreaderlib.opds;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OPDS author object
 */
public class Author {

	String name;
	String uri;

	Author(Node node) {

		if (!node.getNodeName().equals("author")) {
			throw new IllegalArgumentException("invalid node");
		}

		NodeList nodeList = node.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {

			Node child = nodeList.item(i);
			String childName = child.getNodeName();

			if (childName != null) {

				switch (childName) {

				case "name":
					// A repeated name or uri child overwrites the earlier value; a missing one
					// leaves the field null.
					name = child.getTextContent();
					break;
				case "uri":
					uri = child.getTextContent();
					break;

				}

			}

		}

	}

	public String getUri() {
		return uri;
	}

	public String getName() {
		return name;
	}

}
