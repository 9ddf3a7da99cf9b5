package luck.technology.easyreaderlib.opds;

/**
 * OPDS link object
 */
public class Link {
}
