package nl.branotor.mocambique;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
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
    /** The intents the app started for other apps, oldest first. */
    private final Deque<Intent> outside = new ArrayDeque<>();
    NewsFeedServer server;

    /** Starts the stand-in news server and points the app's HTTP requests at it. */
    AppDriver withServer() throws java.io.IOException {
        server = NewsFeedServer.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        return this;
    }

    /** Stops the stand-in and puts back what a test may have changed in it. */
    void close() {
        if (server != null) {
            server.stop();
            NewsFeedServer.setFailing(false);
            NewsFeedServer.setSourcesVersion(null);
            NewsFeedServer.setSettingsInOneObject(false);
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
            if (previous != null) {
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
            // A frame's worth of time lets layout passes and animations run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The host draws a frame, which moves scrolls and drawer slides along.
            View decor = stack.isEmpty() ? null : current().getWindow().getDecorView();
            if (decor != null && decor.getWidth() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app().getPackageName())) {
                launch(next);
                continue;
            }
            if (next != null) {
                outside.add(next);
                continue;
            }
            ActivityController<? extends Activity> finished = null;
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().isFinishing()) {
                    finished = controller;
                    break;
                }
            }
            if (finished != null) {
                boolean top = finished == stack.peek();
                stack.remove(finished);
                if (top) {
                    finished.pause().stop();
                }
                finished.destroy();
                if (top && !stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                continue;
            }
            return;
        }
    }

    /** Settles until no task runs and the screen stays the same for a while. */
    void settleAll() {
        List<String> last = null;
        int same = 0;
        for (long end = System.currentTimeMillis() + 15000; same < 20 && System.currentTimeMillis() < end; ) {
            settle();
            List<String> now = texts();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            same = now.equals(last) && !busy ? same + 1 : 0;
            last = now;
            pause(30);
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

    /** Taps the topmost shown view whose text or description is the given one, as a user would. */
    void tap(String text) {
        settle();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text);
            if (view != null) {
                tap(view);
                settle();
                return;
            }
        }
        if (scrollTo(text)) {
            tap(text);
            return;
        }
        if (!tapMenuItem(text)) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        }
        settle();
    }

    /** Scrolls a list to its item of that text, as a user would before tapping it. */
    private boolean scrollTo(String text) {
        for (View root : roots()) {
            for (View view : root.getTouchables()) {
                for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                    if (v.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        for (int i = 0; i < list.getCount(); i++) {
                            if (text.equals(String.valueOf(list.getItemAtPosition(i))) && list.getSelectedItemPosition() != i) {
                                list.setSelection(i);
                                settle();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Taps the current activity's options menu item of that title, as the action bar would. */
    private boolean tapMenuItem(String text) {
        Activity activity = current();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && text.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return true;
            }
        }
        return false;
    }

    /** Presses Back: the top dialog gets it if one shows, else the current activity. */
    void back() {
        List<View> roots = roots();
        View top = roots.get(roots.size() - 1);
        if (top == current().getWindow().getDecorView()) {
            current().onBackPressed();
        } else {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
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
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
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
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Launches one of the app's own screens, as another of its screens would. */
    Activity open(Class<? extends Activity> type) {
        return launch(new Intent(app(), type));
    }

    /** Gives the device an app that takes shared text, so the app's share choosers start. */
    void acceptSharing() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "share.target";
        info.activityInfo.name = "share.target.Share";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** The next intent the app started for another app (browser, mail, share), or null. */
    Intent nextOutsideIntent() {
        settle();
        return outside.poll();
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
