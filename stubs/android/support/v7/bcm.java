// Stand-in for the ad library's in-app-purchase ad callback (shortened name bcm).
package android.support.v7;

public interface bcm {
}
