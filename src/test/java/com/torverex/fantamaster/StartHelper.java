package com.torverex.fantamaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the start and its tests share: running the looper until answers show, the screen's texts, a screenshot. */
final class StartHelper {
    private StartHelper() {
    }

    /**
     * The API stand-in around a test: started on a free port with the app pointed at it and the onboarding seen (the
     * home screen stays in front); after the test the user is signed out and the stand-in stopped.
     */
    static final class StandIn extends org.junit.rules.ExternalResource {
        standin.ApiStandIn server;

        @Override
        protected void before() throws Exception {
            server = standin.ApiStandIn.start(0);
            ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
            ApiClient.setAuctionUrl("ws://127.0.0.1:" + server.auctionPort() + "/ws/livebid/");
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_new_2025", true).commit();
            forgetSharedRoots();
            // A process starts with none of what an earlier test left in the statics: the open league, a pending join, link
            // or premium screen, the purchases, the video cache (in that test's folder), a topic sync whose answers never
            // came, FantaSfiga's unlock, and the local broadcasts' receivers (the hubs of earlier tests, never destroyed).
            forget(MyApplication.class, "currentLeague", "joinLeaguePending", "joinLeagueAfterLogin", "joinLeagueId", "joinLeagueName",
                    "openLinkPending", "pendingLinkUrl", "pendingLinkApiUrl", "pendingLinkTitle", "openPremiumOnResume",
                    "consentFormRequested", "purchaseManager", "proxy");
            forget(app.notify.NotificationHelper.class, "topicSyncRunning");
            forget(LeagueRankingActivity.class, "fantaSfigaUnlocked");
            forget(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
            apiClient().setThreadPool(new RequestPool());
        }

        @Override
        protected void after() {
            try {
                // The requests still out end here, and the cache's writes land in this test's folder: neither answers in the next test.
                java.util.concurrent.ExecutorService requests = apiClient().getThreadPool();
                apiClient().setThreadPool(new RequestPool());
                requests.shutdownNow();
                requests.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
                ((java.util.concurrent.ExecutorService) staticField(cache.CacheManager.class, "worker").get(null)).submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
            server.stop();
        }
    }

    /** Puts the static fields back as a new process has them (null, false, 0). */
    private static void forget(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            java.lang.reflect.Field field = staticField(type, name);
            field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L : null);
        }
    }

    /** The client ApiClient sends every request through. */
    private static com.loopj.android.http.AsyncHttpClient apiClient() throws Exception {
        return (com.loopj.android.http.AsyncHttpClient) staticField(ApiClient.class, "client").get(null);
    }

    private static java.lang.reflect.Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * ApiClient's requests, counted from the moment each is given until it has run (its answer is then on the looper).
     * The pool's own active count misses a request handed to an idle thread that has not started it yet.
     */
    static final class RequestPool extends java.util.concurrent.ThreadPoolExecutor {
        final java.util.concurrent.atomic.AtomicInteger out = new java.util.concurrent.atomic.AtomicInteger();

        RequestPool() {
            super(0, Integer.MAX_VALUE, 60L, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue<>());
        }

        @Override
        public void execute(Runnable request) {
            out.incrementAndGet();
            super.execute(request);
        }

        @Override
        protected void afterExecute(Runnable request, Throwable thrown) {
            out.decrementAndGet();
        }
    }

    /** Runs the looper until every request the app sent has been answered and the answer handled. */
    static boolean answered(Activity activity) throws Exception {
        RequestPool requests = (RequestPool) apiClient().getThreadPool();
        boolean answered = runUntil(activity, () -> requests.out.get() == 0);
        idle(activity);
        return answered;
    }

    /** Whether the screen shows all these texts. */
    static boolean shows(Activity activity, String... texts) {
        return texts(activity).containsAll(java.util.Arrays.asList(texts));
    }

    /** The home screen after signing in (no sign-in when email is null), with what it started on its own dropped. */
    static MainActivity home(String email, String password) throws InterruptedException {
        if (email != null) signIn(new android.content.Intent(MyApplication.appContext, LoginNewActivity.class), email, password);
        MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(home);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the test's taps open counts.
        }
        return home;
    }

    /** The home's drawer: its header (sign-in, account) and its menu (settings, info...). */
    static com.google.android.material.navigation.NavigationView drawer(MainActivity home) {
        return find(home.getWindow().getDecorView(), com.google.android.material.navigation.NavigationView.class);
    }

    /** Runs the main looper (the API's answers arrive on it) until the condition holds or 30 s pass (a loaded machine answers slowly). */
    static boolean runUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            layout(activity);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs what is due on the main looper once. */
    static void idle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        layout(activity);
    }

    /** Signs in through LoginNewActivity as a user would: types the credentials and taps the button. */
    static LoginNewActivity signIn(android.content.Intent intent, String email, String password) throws InterruptedException {
        LoginNewActivity login = org.robolectric.Robolectric.buildActivity(LoginNewActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.text_email)).setText(email);
        ((TextView) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        runUntil(login, () -> login.isFinishing() || ((TextView) login.findViewById(R.id.text_error)).getText().length() > 0);
        return login;
    }

    /** On the signed-in user's home screen, taps the league as StartTest does: MyApplication.currentLeague becomes it. */
    static MainActivity openLeague(String name) throws InterruptedException {
        MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(home, () -> texts(home).contains(name.toUpperCase()));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts.
        }
        findRow(home.getWindow().getDecorView(), R.id.leagueCard, R.id.leagueName, name).performClick();
        runUntil(home, () -> shadowOf(home).peekNextStartedActivity() != null);
        return home;
    }

    /** Lays the window out at a phone's size, as a frame would, so lists bind their rows. */
    static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    /** The same for a window's decor view (a dialog's). */
    static void layout(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** The texts of the visible TextViews, in the order they are drawn. */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The same for a view and what it holds (a dialog's or a sheet's). */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible view with this id whose TextView child (id textId) shows the text. */
    static View findRow(View root, int id, int textId, String text) {
        if (root.getId() == id) {
            TextView label = root.findViewById(textId);
            if (label != null && label.getText().toString().equalsIgnoreCase(text)) return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findRow(((ViewGroup) root).getChildAt(i), id, textId, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Starts the chat server once for this JVM (tools/xmpp-server.sh: prosody with the project's config, its data in
     * target/prosody) on free local ports, and points ChatManager at it.
     */
    static synchronized void startChatServer() throws Exception {
        if (System.getProperty("test.xmpp.port") == null) {
            int port = freePort();
            Process server = new ProcessBuilder("tools/xmpp-server.sh", String.valueOf(port), String.valueOf(freePort()))
                    .redirectErrorStream(true).redirectOutput(new File("target/prosody-console.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException notYet) {
                    if (!server.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("prosody did not start: target/prosody-console.log");
                    Thread.sleep(100);
                }
            }
            // The client trusts the server's self-signed certificate, as a device would once it is installed.
            java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            try (java.io.InputStream cert = new java.io.FileInputStream("target/prosody/certs/xmpp.example.crt")) {
                trust.setCertificateEntry("xmpp.example", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(cert));
            }
            try (FileOutputStream out = new FileOutputStream("target/prosody-trust.p12")) {
                trust.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", new File("target/prosody-trust.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("test.xmpp.port", String.valueOf(port));
        }
        ChatManager.setServer("127.0.0.1", Integer.getInteger("test.xmpp.port"));
    }

    private static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Signs in, opens the home screen and taps the league's card: the hub it opens (LeagueActivity). */
    static LeagueActivity openLeague(String email, String password, String leagueName) throws InterruptedException {
        signIn(new android.content.Intent(MyApplication.appContext, LoginNewActivity.class), email, password);
        return started(openLeague(leagueName), LeagueActivity.class);
    }

    /** The screen the activity started last, opened with its intent as the system would; it must be of this class. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        idle(activity);
        return activity;
    }

    /** Taps the visible view showing this text (or the nearest clickable view holding it) in the root. */
    static void tap(View root, String text) {
        View view = findText(root, text);
        org.junit.Assert.assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equalsIgnoreCase(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lets a screen share an image as on a device: grants the storage permissions, and forgets the roots FileProvider
     * cached for an earlier test (Robolectric gives each test its own files directory; the static cache outlives it).
     */
    static void allowSharing() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        forgetSharedRoots();
    }

    private static void forgetSharedRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the looper until the dialog shown last (a request's progress dialog) is closed. */
    static boolean untilDialogCloses(Activity activity) throws InterruptedException {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return runUntil(activity, () -> dialog == null || !dialog.isShowing());
    }

    /** Taps the row showing this text in the list of the dialog shown last (the app's pickers). */
    static void pick(String text) {
        pick(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class), text);
    }

    /** Taps the list's row that shows this text. */
    static void pick(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** In the open bottom sheet: taps the rows that show these texts (the first row for a null text), then OK. */
    static void pick(Activity activity, String... texts) {
        View sheet = activity.findViewById(R.id.bottomsheet);
        for (String text : texts) {
            layout(activity);
            View row = text == null ? sheet.findViewById(R.id.layoutContainer) : findRow(sheet, R.id.layoutContainer, R.id.labelTitle, text);
            row.performClick();
        }
        layout(activity);
        sheet.findViewById(R.id.okButton).performClick();
        idle(activity);
    }

    /** What the stand-in keeps at the path (a test's own setup reads it over HTTP, as the app would). */
    static org.json.JSONObject stored(standin.ApiStandIn server, String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + server.port() + "/" + path).openStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Puts the JSON at the path of the stand-in (a test's own setup, before the app reads it). */
    static void store(standin.ApiStandIn server, String path, Object json) throws Exception {
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (java.io.OutputStream out = put.getOutputStream()) {
            out.write(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        org.junit.Assert.assertEquals(200, put.getResponseCode());
    }

    /** Taps the visible text (its nearest clickable view) and runs the looper until the activity starts another screen. */
    static android.content.Intent tapAndFollow(Activity activity, String text) throws InterruptedException {
        tap(activity.getWindow().getDecorView(), text);
        runUntil(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity an intent of the app names, as the system would, and runs what is due. */
    static <T extends Activity> T start(Class<T> type, android.content.Intent intent) {
        T activity = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        idle(activity);
        return activity;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the alert dialog shown last, and runs what it posts. */
    static void answer(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list item (a RecyclerView's or ListView's child) that shows this text. */
    static View item(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView || view.getParent() instanceof android.widget.AbsListView)) {
            view = (View) view.getParent();
        }
        if (view == null) throw new AssertionError("No item shows " + text + " in " + texts(activity));
        return view;
    }

    /** Every visible view of this type under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static void screenshot(Activity activity, String name) throws Exception {
        layout(activity);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The next intent that from started, once the looper has brought it. */
    static android.content.Intent nextIntent(Activity from) throws InterruptedException {
        runUntil(from, () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Taps a view of the home screen (a tool, a menu row) and starts the screen it opens. */
    static <T extends Activity> T fromHome(int viewId, Class<T> type) throws InterruptedException {
        MainActivity home = home(null, null);
        org.junit.Assert.assertTrue(runUntil(home, () -> home.findViewById(viewId) != null));
        home.findViewById(viewId).performClick();
        return next(home, type);
    }

    /** As started, once the looper has brought the screen's intent (a tap that waits for an answer first). */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        runUntil(from, () -> shadowOf(from).peekNextStartedActivity() != null);
        return started(from, type);
    }
}
