package luck.technology.easyreader;

/**
 * Qualified name of the C2D_MESSAGE permission
 */
public final class Manifest {
    /**
     * Mirrors the shape of a generated Manifest so the name reads Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "luck.technology.easyreader.permission.C2D_MESSAGE";
    }
}
