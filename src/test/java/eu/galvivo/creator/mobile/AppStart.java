package eu.galvivo.creator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Stubs;

/**
 * The start command (README), not a test of the suite: runs the stand-ins of stubs/ with the
 * options in the file -Dstubs.file (one "--name value" a line), starts the activity named by -Dstart.activity with the extras
 * -Dstart.extra.N=key=value, lets it work for -Dstart.seconds, then writes target/start/ACTIVITY.png
 * and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        java.util.List<String> args = new java.util.ArrayList<>();
        // Each kept line becomes at most two arguments, split at the first space of the trimmed
        // line, so "--title My app" gives "--title" and "My app"; a line with no space adds one
        // argument.
        for (String line : java.nio.file.Files.readAllLines(new File(System.getProperty("stubs.file", "stubs/start.args")).toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            args.addAll(java.util.Arrays.asList(line.trim().split(" ", 2)));
        }
        try (Stubs stubs = Stubs.start(args.toArray(new String[0]))) {
            show();
        }
    }

    private void show() throws Exception {
        String name = System.getProperty("start.activity", "MainActivity");
        // The name is resolved in this class's own package, so -Dstart.activity takes a simple
        // class name; a class that isn't an Activity fails at asSubclass.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        TreeMap<Integer, String> extras = new TreeMap<>();
        // The TreeMap orders extras by the number after the 12-character "start.extra." prefix,
        // compared as numbers, so start.extra.10 comes after start.extra.2.
        System.getProperties().stringPropertyNames().stream().filter(key -> key.matches("start\\.extra\\.\\d+"))
            .forEach(key -> extras.put(Integer.parseInt(key.substring(12)), System.getProperty(key)));
        for (String extra : extras.values()) {
            // Only the first "=" splits key from value, so "q=a=b" stores "a=b" under q; an extra
            // without "=" stores an empty string, and exactly "true" or "false" become boolean
            // extras.
            String[] pair = extra.split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            if (value.equals("true") || value.equals("false")) intent.putExtra(pair[0], Boolean.parseBoolean(value));
            else intent.putExtra(pair[0], value);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The loop runs on wall-clock time: each pass sleeps 100 ms for background threads, then
        // advances the main looper by the same 100 ms, so the default 4 seconds gives about 40
        // passes.
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("start.seconds", "4")) * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("== " + name + ": " + file.getAbsolutePath());
        texts(root);
        ComposeTree.texts(root).forEach(System.out::println);
    }

    private static void texts(View view) {
        // A view that isn't VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
