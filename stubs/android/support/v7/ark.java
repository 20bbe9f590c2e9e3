// Stand-in for the Plus Person (shortened ark): display name, id and image.
package android.support.v7;

public interface ark {

    /** getDisplayName. */
    String e();

    /** getId. */
    String f();

    /** getImage. */
    Image g();

    interface Image {
        /** getUrl. */
        String e();
    }
}
