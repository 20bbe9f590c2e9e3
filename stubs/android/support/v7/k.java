// Stand-in for the shortened support-library Application base (android.support.v7.k) of DiaryApplication.
package android.support.v7;

import android.app.Application;

public class k extends Application {
}
