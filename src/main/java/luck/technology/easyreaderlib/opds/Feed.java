/*
 * Plain holder for an OPDS feed's id, title, icon and links.
 */
package luck.technology.easyreaderlib.opds;

import java.util.ArrayList;
import java.util.List;

/**
 * OPDS feed object
 */
public class Feed {

	final List<Link> links = new ArrayList<>();

	String id;
	String title;
	String icon;

}
