/*
 * Prints an activity's visible text to standard output and draws its decor view into a 1920x1080
 * PNG. show first walks the view tree through texts, then measures, lays out and draws the root at
 * that fixed size, so the picture does not depend on the window size the activity was given. The
 * file is written to target/start-<name>.png, relative to the working directory.
 */
package support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;

/** Start helper: prints what an activity's screen shows and writes a PNG of it under target/. */
public final class Screen {
    private Screen() {}

    public static void show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder("== " + a.getClass().getName() + " ==\n");
        texts(root, sb);
        System.out.println(sb);
        int w = 1920, h = 1080;
        // EXACTLY specs force the whole tree to the TV's pixel size. Without this measure and
        // layout pass, draw would use whatever sizes the last pass left.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File out = new File("target", "start-" + name + ".png");
        // PNG is lossless, so the quality of 100 is ignored. try-with-resources closes the stream
        // even if compress throws.
        try (FileOutputStream o = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screen written to " + out.getAbsolutePath());
    }

    /**
     * Walks depth first and skips any view that is not VISIBLE, together with its whole subtree. A
     * TextView with text prints it on one line, with newlines turned into spaces. An empty
     * TextView prints its hint in brackets, so an empty login field shows as its hint, such as
     * [User].
     */
    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) sb.append("  ").append(t.toString().replace('\n', ' ')).append('\n');
            else if (((TextView) v).getHint() != null) sb.append("  [").append(((TextView) v).getHint()).append("]\n");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
