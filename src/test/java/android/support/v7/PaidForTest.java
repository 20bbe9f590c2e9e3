package android.support.v7;

/** Tests only: marks products as bought in the billing stand-in, or clears them. */
public class PaidForTest {
    public static void set(String... skus) {
        gm.owned.clear();
        java.util.Collections.addAll(gm.owned, skus);
    }
}
