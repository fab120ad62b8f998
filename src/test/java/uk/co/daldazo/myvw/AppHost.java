/*
 * Drives the app under Robolectric with its own back stack of ActivityControllers, because
 * Robolectric only records the activities the app starts and does not run them. settle() is the
 * central loop. It idles the paused main looper, turns recorded starts into launches and finishing
 * activities into pops with their results delivered, and keeps going while Volley requests or
 * AsyncTask work are pending. The screen actions (tap, type, select, check, back) look up views by
 * id name or text, in the showing dialog first and then in the top activity, act on them, and then
 * settle. Intents that resolve outside the app are kept as text, and an http view intent becomes
 * the browser URL that signIn follows through ApiServer.call.
 */
package uk.co.daldazo.myvw;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.daldazo.myvw.rest.NetworkManager;
import uk.co.daldazo.myvw.ui.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric, as Android would: launches the launcher
 * activity, starts the activities the app asks for (with their flags and launch modes), delivers
 * results and new intents, plays the browser for the VW ID page, and reads the screen.
 */
public class AppHost {

    /**
     * One activity on the stack. A requestCode of -1 means it was not started for a result. The
     * requester is the entry that was on top when it was started, and it receives onActivityResult
     * when this one finishes.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        Entry requester;
    }

    /**
     * Ordered bottom to top; the last entry is the activity on screen.
     */
    private final List<Entry> mStack = new ArrayList<>();
    private final List<String> mOutside = new ArrayList<>();
    /**
     * Volley requests queued but not yet finished, counted by the listener in listenToNetwork;
     * settle waits while this is above zero.
     */
    private final AtomicInteger mInFlight = new AtomicInteger();
    /**
     * The activity whose for-result starts handleStarts reads; it is refreshed from top() only
     * while the stack is non-empty.
     */
    private Activity mLastActivity;
    /**
     * Last http(s) URL the app asked to view outside itself; signIn consumes it and sets it back
     * to null.
     */
    private String mBrowserUrl;
    /**
     * Compared by identity in settle, so only a newly shown toast replaces it; describe prints it
     * until then.
     */
    private CharSequence mLastToast;
    private boolean mListening;
    /**
     * Set by home() so the next launch does not pause and stop an activity that is already
     * stopped.
     */
    private boolean mInBackground;
    private final List<String> mRequests = new ArrayList<>();

    /** Starts the app as the launcher does. */
    public AppHost launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // The launch goes through the same path as any other intent: it has no request code and no
        // requester.
        return start(intent);
    }

    /** Starts an intent as Android would (from a notification, a browser, or the launcher). */
    public AppHost start(Intent intent) {
        // -1 and null: a start from outside the app is never a start for a result.
        launch(intent, -1, null);
        settle();
        return this;
    }

    public Activity top() {
        // Null before launch or after the last activity has finished and been removed.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity activity = top();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the screen is " + describe());
        }
        return (T) activity;
    }

    /** Intents for other apps (browser, dialer, calendar, store) that the app started, as text. */
    public List<String> outside() {
        // The live list, which keeps growing as later settles record more outside starts.
        return mOutside;
    }

    /** Runs the main looper, the network and the activity starts until the app is quiet. */
    public AppHost settle() {
        // The listener is only added on the first settle of this host.
        listenToNetwork();
        // A round idles 100 ms of main-looper time, then handles starts and finishes. settle
        // returns after three rounds in a row with no change and nothing in flight, or after 30 s
        // of wall time even if still busy. Example: a click queues one request, so each round is
        // busy and resets quiet to 0. Once the response is delivered and counted finished, three
        // quiet rounds of about 130 ms each end the loop.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Non-short-circuit |, so finishes are still handled in a round where starts changed
            // the stack.
            boolean changed = handleStarts() | handleFinishes();
            boolean busy = mInFlight.get() > 0 || backgroundBusy();
            if (changed || busy) {
                quiet = 0;
                if (busy) {
                    sleep(20);
                }
            } else {
                quiet++;
                sleep(30); // a task just handed to a new background thread is not counted until the thread runs it
            }
        }
        // Robolectric keeps the latest toast across settles; only a different object counts as
        // new.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != mLastToast) {
            mLastToast = toast;
        }
        return this;
    }

    /** Taps the visible view (or list row) whose text or id name is the given one. */
    public AppHost tap(String textOrId) {
        // A row the list has not laid out cannot be found, so the list is scrolled to it and
        // settled to lay it out, then searched again.
        View view = find(textOrId);
        if (view == null && scrollTo(textOrId, top() == null ? null : top().getWindow().getDecorView())) {
            view = settle().find(textOrId);
        }
        if (view == null) {
            throw new AssertionError("nothing to tap named '" + textOrId + "' on " + describe());
        }
        // Climbs from the found view through its parents. Inside an AdapterView (other than a
        // Spinner), the child becomes an item click at its position. Otherwise the first
        // clickable, enabled ancestor gets the click. Spinners are left to the click path so
        // tapping one opens it.
        View target = view;
        while (target != null) {
            if (target.getParent() instanceof AdapterView && !(target.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return settle();
            }
            if (target.isClickable() && target.isEnabled()) {
                target.performClick();
                return settle();
            }
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        // No clickable ancestor was found, so the found view itself gets performClick.
        view.performClick();
        return settle();
    }

    /** Settles until the view with that text or id name shows (after work the host does not follow, such as image loading), at most 10 s. */
    public AppHost waitFor(String textOrId) {
        // Returns silently after 10 s even if the view never showed, so the caller must still
        // check the screen.
        long end = System.currentTimeMillis() + 10000;
        while (find(textOrId) == null && System.currentTimeMillis() < end) {
            sleep(50);
            settle();
        }
        return this;
    }

    /** Taps the item row (not a header or footer) with that text in the list with that id name. */
    public AppHost tapRow(String listId, String text) {
        View view = find(listId);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Headers take the first positions and footers the last. Example: 1 header, 5 items, 1
            // footer gives getCount 7; item positions are 1 to 5, and 0 and 6 are skipped.
            int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
            int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
            // Only the rows the list has laid out as children are searched.
            for (int i = 0; i < list.getChildCount(); i++) {
                // A child index maps to an adapter position offset by the first visible position,
                // e.g. child 2 with first visible 10 is position 12.
                int position = list.getFirstVisiblePosition() + i;
                if (position >= headers && position < list.getCount() - footers && find(list.getChildAt(i), text) != null) {
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    return settle();
                }
            }
        }
        throw new AssertionError("no row '" + text + "' in list " + listId + " on " + describe());
    }

    /**
     * Types into the EditText with that id name, or the first EditText inside the view with that id name,
     * or the form field whose label has that text (the nearest enclosing view holding an EditText).
     */
    public AppHost type(String id, String text) {
        View view = find(id);
        EditText edit = null;
        // Tries the found view's own subtree, then each parent's, so a label TextView finds the
        // EditText next to it under their common parent. If nothing was found, the loop never runs
        // and the AssertionError below follows.
        for (View v = view; v != null && edit == null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            edit = firstOf(v, EditText.class);
        }
        if (edit == null) {
            throw new AssertionError("no text field '" + id + "' on " + describe());
        }
        // Set directly, with no key events; TextWatchers still run, as setText notifies them.
        edit.setText(text);
        return settle();
    }

    /** Picks the item with that text in the spinner with that id name (or inside the view with that id name). */
    public AppHost select(String id, String item) {
        View view = find(id);
        Spinner spinner = view == null ? null : firstOf(view, Spinner.class);
        if (spinner == null) {
            throw new AssertionError("no spinner '" + id + "' on " + describe());
        }
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared by their string form, ignoring case; the first match wins.
            if (String.valueOf(spinner.getItemAtPosition(i)).equalsIgnoreCase(item)) {
                spinner.setSelection(i);
                return settle();
            }
        }
        throw new AssertionError("no item '" + item + "' in spinner " + id);
    }

    /** Sets the switch or check box with that id name (or inside the view with that id name). */
    public AppHost check(String id, boolean checked) {
        View view = find(id);
        CompoundButton button = view == null ? null : firstOf(view, CompoundButton.class);
        if (button == null) {
            throw new AssertionError("no switch '" + id + "' on " + describe());
        }
        // Clicks only when the state differs, so the app's listeners run as for a real tap, and a
        // switch already in the wanted state is left alone.
        if (button.isChecked() != checked) {
            button.performClick();
        }
        return settle();
    }

    public AppHost back() {
        // A showing dialog takes the back press before the activity, as on a device.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        return settle();
    }

    /** Plays the browser on the VW ID page that the app opened: signs in with that e-mail and follows the redirect. */
    public AppHost signIn(String email) throws Exception {
        if (mBrowserUrl == null) {
            throw new AssertionError("no VW ID page is open; the screen is " + describe());
        }
        // Only the path and query are sent, so the request goes to ApiServer on localhost whatever
        // host the page URL names; the e-mail is added as one more query parameter.
        Uri page = Uri.parse(mBrowserUrl).buildUpon().appendQueryParameter("email", email).build();
        // ApiServer.call returns the Location header for a 3xx response; that redirect target is
        // what the app receives.
        String location = ApiServer.call("GET", page.getEncodedPath() + "?" + page.getEncodedQuery(), null, null);
        mBrowserUrl = null;
        // BROWSABLE, as a browser sends when following a link, so launch resolves it through the
        // package manager to the app's activity.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** The Home button: the app goes to the background (its top activity is paused and stopped). */
    public AppHost home() {
        // Only the top activity is paused and stopped. Repeated home() calls do nothing until a
        // launch clears mInBackground.
        if (!mStack.isEmpty() && !mInBackground) {
            mStack.get(mStack.size() - 1).controller.pause().stop();
            mInBackground = true;
        }
        return settle();
    }

    /** The URLs of the requests the app has sent so far, in order. */
    public List<String> requests() {
        // Live list; URLs are added when queued, including requests that later fail.
        return mRequests;
    }

    public String browserUrl() {
        return mBrowserUrl;
    }

    /** The screen: activity, title, visible texts, and any dialog or toast. */
    public String describe() {
        // Example output: "[B] stack: A > B (browser: URL) title: T", then one line per visible
        // text.
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append("[").append(activity == null ? "no activity" : activity.getClass().getSimpleName()).append("]");
        for (Entry entry : mStack) {
            out.append(entry == mStack.get(0) ? " stack: " : " > ").append(entry.controller.get().getClass().getSimpleName());
        }
        if (mBrowserUrl != null) {
            out.append(" (browser: ").append(mBrowserUrl).append(")");
        }
        if (activity != null) {
            out.append(" title: ").append(activity.getTitle()).append('\n');
            texts(activity.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("DIALOG:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (mLastToast != null) {
            out.append("TOAST: ").append(mLastToast).append('\n');
        }
        return out.toString();
    }

    /** Whether the visible screen (or its dialog) shows that text. */
    public boolean shows(String text) {
        // A substring test on describe(), so class names, the stack, the title, the browser URL
        // and the toast can match as well as visible texts.
        return describe().contains(text);
    }

    // ------------------------------------------------------------------ activity manager

    private void listenToNetwork() {
        if (!mListening) {
            mListening = true;
            // Registered on the queue of the NetworkManager singleton. Each queued request is
            // recorded and counted in flight; each finished one is counted out.
            NetworkManager.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    mRequests.add(request.getUrl());
                    mInFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    mInFlight.decrementAndGet();
                }
            });
        }
    }

    /** Whether the app's AsyncTasks (database queries) are still running or queued. */
    private static boolean backgroundBusy() {
        // The cast relies on AsyncTask's pool being a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTaskPending();
    }

    /**
     * Whether AsyncTask.execute() has a task queued or running: a task handed to the pool but not yet
     * picked up by a thread is not in the pool's counts, the serial executor's current task is.
     */
    private static boolean serialTaskPending() {
        try {
            // Reads SerialExecutor's private mActive by reflection; if the field is missing, only
            // the pool's counts are used.
            java.lang.reflect.Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            // SerialExecutor's own methods synchronize on the executor, so reading under its lock
            // sees a consistent mActive.
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private boolean handleStarts() {
        // Taken before any new launch. With an empty stack it keeps the previous activity, so the
        // for-result starts of an activity that just finished are still read.
        if (!mStack.isEmpty()) {
            mLastActivity = top();
        }
        // Robolectric records every start, newest first; starts from an activity also with their request code
        List<Intent> starts = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Inserting at 0 reverses the recorded order, so the starts are launched oldest first.
            starts.add(0, intent);
        }
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while (mLastActivity != null && (started = shadowOf(mLastActivity).getNextStartedActivityForResult()) != null) {
            forResult.add(started);
        }
        // All starts in one round share this requester, even when an earlier start in the same
        // batch pushes a new top.
        Entry requester = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        for (Intent start : starts) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult result : forResult) {
                // Matched by identity: the same Intent object is in both records. A start with no
                // match keeps -1 and gets no result.
                if (result.intent == start) {
                    requestCode = result.requestCode;
                }
            }
            launch(start, requestCode, requester);
        }
        return !starts.isEmpty();
    }

    private boolean handleFinishes() {
        boolean changed = false;
        // Walks top down, so removing an entry does not shift the indices still to visit.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            Activity activity = entry.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                // Taken before the removal, since afterwards the index no longer shows whether the
                // entry was on top.
                boolean wasTop = i == mStack.size() - 1;
                mStack.remove(i);
                destroy(entry);
                // Delivered only for a start for result whose requester is still on the stack,
                // using the result code and intent the finished activity set; this happens before
                // the new top is resumed.
                if (entry.requester != null && entry.requestCode >= 0 && mStack.contains(entry.requester)) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(entry.requester.controller.get()).callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (wasTop && !mStack.isEmpty()) {
                    Entry below = mStack.get(mStack.size() - 1);
                    // Brings back the activity that was stopped when the finished one launched
                    // over it. Example: A starts B with code 7, and B sets its result and
                    // finishes. A then gets onActivityResult(7, code, data) and is restarted and
                    // resumed.
                    below.controller.restart().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    private void launch(Intent intent, int requestCode, Entry requester) {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved through the package manager.
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // The intent does not resolve or belongs to another package, so it is kept as "action
            // data", e.g. "android.intent.action.DIAL tel:...", and nothing is launched.
            if (info == null || info.activityInfo == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                String data = intent.getDataString();
                // Only VIEW intents on http or https become the browser page for signIn.
                if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && data.startsWith("http")) {
                    mBrowserUrl = data;
                }
                mOutside.add(intent.getAction() + " " + data);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            // The intent gets the resolved component, so later component comparisons and
            // buildActivity use it.
            intent.setComponent(component);
        }
        int launchMode = launchMode(component);
        int flags = intent.getFlags();
        // Both flags together empty the whole stack, as a new task replacing the old one would.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!mStack.isEmpty()) {
                destroy(mStack.remove(mStack.size() - 1));
            }
        }
        int existing = -1;
        // Finds the topmost instance of the same activity.
        for (int i = mStack.size() - 1; i >= 0 && existing < 0; i--) {
            if (mStack.get(i).controller.get().getComponentName().equals(component)) {
                existing = i;
            }
        }
        // singleTask is handled as singleTop plus clearTop within this single stack.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        // Example: stack A B C and a start of B with CLEAR_TOP only destroys C and B and pushes a
        // new B. With SINGLE_TOP as well, only C is destroyed and B gets the intent through
        // onNewIntent.
        if (existing >= 0 && clearTop) {
            while (mStack.size() > existing + 1) {
                destroy(mStack.remove(mStack.size() - 1));
            }
            if (!singleTop) {
                destroy(mStack.remove(existing));
                existing = -1;
            }
        }
        // Reused only when the match is on top and not finishing. A finishing top gets a new
        // instance pushed above it, and handleFinishes removes the old one later.
        if (existing >= 0 && existing == mStack.size() - 1 && singleTop) {
            Entry entry = mStack.get(existing);
            if (entry.controller.get().isFinishing()) {
                existing = -1;
            } else {
                // Pause, onNewIntent, resume, the order a device uses for a single-top delivery.
                entry.controller.pause().newIntent(intent).resume();
                return;
            }
        }
        // The old top is paused and stopped here unless home() already did so.
        if (!mStack.isEmpty() && !mInBackground) {
            Entry below = mStack.get(mStack.size() - 1);
            below.controller.pause().stop();
        }
        mInBackground = false;
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.requester = requester;
        // setup() runs create, start, postCreate, resume and visible before the next settle round.
        entry.controller = Robolectric.buildActivity(activityClass(component), intent);
        // Lets the new activity's getCallingActivity name its requester.
        if (requester != null && requestCode >= 0) {
            // started for a result: the new activity knows who called it, as on a device
            shadowOf(entry.controller.get()).setCallingActivity(requester.controller.get().getComponentName());
        }
        mStack.add(entry);
        entry.controller.setup();
    }

    /**
     * Already destroyed activities are skipped. pause and stop throw when the activity is not in
     * the state they need, which is ignored, and destroy always runs.
     */
    private static void destroy(Entry entry) {
        Activity activity = entry.controller.get();
        if (activity.isDestroyed()) {
            return;
        }
        try {
            entry.controller.pause();
        } catch (RuntimeException ignored) {
            // not resumed
        }
        try {
            entry.controller.stop();
        } catch (RuntimeException ignored) {
            // not started
        }
        entry.controller.destroy();
    }

    /**
     * The launch mode comes from the manifest; any lookup failure counts as standard.
     */
    private static int launchMode(ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (Exception e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + component.getClassName(), e);
        }
    }

    // ------------------------------------------------------------------ views

    /** "outer > inner" finds inner (text or id name) inside the view found for outer. */
    private View find(String textOrId) {
        // Splits at the last " > ", so "a > b > c" first finds "a > b" (recursively) and then
        // searches inside it for c.
        int inside = textOrId.lastIndexOf(" > ");
        if (inside > 0) {
            View outer = find(textOrId.substring(0, inside));
            return outer == null ? null : find(outer, textOrId.substring(inside + 3));
        }
        // A showing dialog is searched before the activity, as it covers the screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            found = find(dialog.getWindow().getDecorView(), textOrId);
        }
        if (found == null && top() != null) {
            found = find(top().getWindow().getDecorView(), textOrId);
        }
        return found;
    }

    private View find(View view, String textOrId) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Id names must match exactly. Texts are trimmed, newlines become spaces and case is
        // ignored, so "Sign\nin " matches "sign in". EditTexts are left out so typed text is never
        // matched.
        if (textOrId.equals(idName(view))) {
            return view;
        }
        if (view instanceof TextView && !(view instanceof EditText)
                && String.valueOf(((TextView) view).getText()).trim().replace('\n', ' ').equalsIgnoreCase(textOrId)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // a FrameLayout's children overlap (stacked fragments): the last one is on top, search it first
            boolean topFirst = view instanceof android.widget.FrameLayout;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(topFirst ? group.getChildCount() - 1 - i : i), textOrId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the list whose adapter holds an item with that text (a row not laid out yet) to that item. */
    private boolean scrollTo(String text, View view) {
        // Searches the whole tree for the first AdapterView with an adapter, other than a Spinner,
        // whose adapter builds a matching row.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView && !(view instanceof Spinner) && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Asks the adapter for a fresh row with no convert view; a row with no parent is
                // one the list has not laid out.
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                if (row != null && row.getParent() == null && find(row, text) != null) {
                    // setSelection scrolls to the position; the caller settles so the row gets
                    // laid out.
                    list.setSelection(i);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(text, ((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first, starting with the view itself and ignoring visibility.
     */
    private static <T> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstOf(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        // A view with no id has no name.
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Ids without a resource entry throw and count as having no name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * EditTexts are printed even when empty, as "  field = 'text'" with any error appended. Other
     * TextViews are printed only when they have text, and switches and check boxes add [on] or
     * [off].
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String id = idName(view);
            if (view instanceof EditText) {
                out.append("  ").append(id).append(" = '").append(text).append("'");
                CharSequence error = ((EditText) view).getError();
                out.append(error == null ? "" : " (error: " + error + ")").append('\n');
            } else if (text != null && text.toString().trim().length() > 0) {
                out.append("  ").append(text.toString().trim().replace('\n', ' '));
                if (view instanceof CompoundButton) {
                    out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
                }
                out.append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Restores the interrupt flag rather than throwing; the loops in settle and waitFor still run
     * to their end.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
