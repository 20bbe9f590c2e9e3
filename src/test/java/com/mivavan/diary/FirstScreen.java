package com.mivavan.diary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivavan.diary.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Starts the app as its host does (README: "Start"), with the backend replacement running and the API
 * setting pointed at it; prints the first screen's visible texts and draws it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {
    @Test
    public void show() throws Exception {
        Backend.get();
        MainActivity main = AppStartTest.start();
        View root = main.getWindow().getDecorView();
        System.out.println("First screen: " + AppStartTest.texts(root, new ArrayList<String>()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/first-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
