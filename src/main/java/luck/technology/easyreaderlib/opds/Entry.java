/*
 * Plain holder for one OPDS catalog entry: metadata strings, author, category and its links, all
 * null until set.
 */
package luck.technology.easyreaderlib.opds;

import java.util.ArrayList;
import java.util.List;

/**
 * OPDS entry object
 */
public class Entry {

	final List<Link> links = new ArrayList<>();

	public static class Category { String label; String term; }

	String id;
	String title;
	String updated;
	String content;
	String contentType;
	String dc_language;
	String dc_format;
	String dc_issued;

	Author author;
	Category category;

}
