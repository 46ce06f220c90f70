package nl.branotor.mocambique;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsfeed.NewsFeedServer;

/**
 * Plays the host's part for tests and the start: runs the app's activities as the system would,
 * starting each activity the app asks for and closing the ones it finishes, and lets a caller
 * read and tap what is on screen. The app reaches the stand-in news server through the JVM's
 * proxy settings.
 */
final class AppDriver {
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    NewsFeedServer server;

    /** Starts the stand-in news server and points the app's HTTP requests at it. */
    AppDriver withServer() throws java.io.IOException {
        server = NewsFeedServer.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        return this;
    }

    void close() {
        if (server != null) {
            server.stop();
        }
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity. */
    Activity launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    @SuppressWarnings("unchecked")
    Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.peek().pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            ActivityController<? extends Activity> previous = stack.peek();
            stack.push(controller);
            if (previous != null && !previous.get().isFinishing()) {
                previous.stop();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main thread until nothing is left to do, following started and finished activities. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app().getPackageName())) {
                launch(shadowOf(app()).getNextStartedActivity());
                continue;
            }
            if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                continue;
            }
            return;
        }
    }

    /** Settles until the screen stays the same for a while, for work of unknown length. */
    void settleAll() {
        List<String> last = null;
        int same = 0;
        for (long end = System.currentTimeMillis() + 15000; same < 5 && System.currentTimeMillis() < end; ) {
            settle();
            List<String> now = texts();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            pause(60);
        }
    }

    /** Settles until the condition holds, for work that runs on background threads. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; on screen: " + texts());
            }
            pause(20);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The root views of all windows, the top one last. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root.isShown() && (!isActivityWindow(root) || root == current().getWindow().getDecorView())) {
                roots.add(root);
            }
        }
        // Activity windows lie below their dialogs, whatever order they were added in.
        roots.sort(java.util.Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return roots;
    }

    private boolean isActivityWindow(View root) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getWindow().getDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    /** The texts shown on screen, window by window. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts);
        }
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the topmost shown view whose text is the given one, as a user would. */
    void tap(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text);
            if (view != null) {
                tap(view);
                settle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" on screen: " + texts());
    }

    private void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("nothing to tap at \"" + view + "\"");
    }

    private View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Saves the top window as a PNG (under native graphics). */
    void screenshot(File file) throws Exception {
        List<View> roots = roots();
        View root = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Launches the app, gives consent and waits for the main screen. */
    void startToMainScreen() {
        launch();
        tap("Agree");
        waitFor(() -> current() instanceof PrimaryActivity);
    }

    /** Taps a text, then waits until the expected text is on screen. */
    void tapAndWaitFor(String text, String expected) {
        tap(text);
        waitFor(() -> texts().contains(expected));
    }

    /** Destroys the finished activities below the top one, as the system would. */
    void dropFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller != stack.peek() && controller.get().isFinishing()) {
                stack.remove(controller);
                controller.stop().destroy();
            }
        }
    }

    /** The topmost shown view whose text is the given one, or null. */
    View view(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the current screen's list to its last row, as a user's swipe would. */
    void scrollToEnd(int listId) {
        android.widget.ListView list = current().findViewById(listId);
        list.setSelection(list.getCount() - 1);
        settle();
    }
}
