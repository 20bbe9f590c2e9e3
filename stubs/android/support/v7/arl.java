// Stand-in for the Plus PersonBuffer (shortened arl).
package android.support.v7;

public interface arl {

    /** getCount. */
    int c();

    /** get. */
    ark b(int index);

    /** release. */
    void d();
}
