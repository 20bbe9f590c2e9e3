package android.support.v7;

/** Tests only (sharing): marks products as bought in the billing stand-in; no argument clears them. */
public class SharePaid {
    public static void set(String... skus) {
        gm.owned.clear();
        java.util.Collections.addAll(gm.owned, skus);
    }
}
