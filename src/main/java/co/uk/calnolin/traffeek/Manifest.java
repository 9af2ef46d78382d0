/*
 * Holds two custom permission names under this package as string constants.
 */
package co.uk.calnolin.traffeek;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.uk.calnolin.traffeek.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="co.uk.calnolin.traffeek.permission.MAPS_RECEIVE";
    }
}
