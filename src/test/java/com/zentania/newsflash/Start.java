package com.zentania.newsflash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.PicassoProvider;
import com.zentania.stubs.server.HostsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, with Robolectric as its host and the replacement web hosts
 * running: MainApplication, then the screen asked for. Not a test: run by
 * {@code mvn -q test-compile exec:exec@start -Dstart.args="SCREEN [URL] [FOLDER]"}, where SCREEN is
 * main (the default), providers, settings or reader (with the URL to open). It prints the texts the
 * screen shows and saves PNGs of it, and of a dialog on top, in FOLDER (default target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").split("\n");
        String screen = args[0].isEmpty() ? "main" : args[0];
        int next = screen.equals("reader") ? 2 : 1;
        File folder = new File(args.length > next ? args[next] : "target/screens");
        folder.mkdirs();
        HostsServer.start();
        // Android installs the manifest's content providers with the application; Robolectric doesn't
        Robolectric.setupContentProvider(PicassoProvider.class);

        Activity activity;
        if (screen.equals("settings")) {
            activity = Robolectric.buildActivity(Settings.class).setup().get();
        } else if (screen.equals("reader")) {
            Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("url", args[1]);
            activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainScreen.class).setup().get();
            // A first run asks for the sources, with the defaults chosen
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            if (screen.equals("main")) {
                System.out.println("The first run asks for the sources; the user saves the defaults.");
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AdapterView<?> list = findList(activity.getWindow().getDecorView());
                waitFor(() -> list.getCount() > 0);
            }
        }
        // Pictures arrive a moment later
        waitFor(() -> false, 2000);
        show(screen + ": " + activity.getTitle(), activity.getWindow().getDecorView(), new File(folder, screen + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("dialog on top", dialog.getWindow().getDecorView(), new File(folder, screen + "-dialog.png"));
        }
    }

    private static void show(String name, View root, File png) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String prefix = view instanceof Button ? "[" : "";
            System.out.println(prefix + ((TextView) view).getText().toString().replace('\n', ' ') + (prefix.isEmpty() ? "" : "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main thread's tasks as Android's main loop would, its clock going on with the wall's,
     * until the condition holds (30 s at most).
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 30000);
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long i = 0; i < millis / 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
