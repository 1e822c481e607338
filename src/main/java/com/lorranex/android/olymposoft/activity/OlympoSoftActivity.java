/*
 * Base activity that the app's screens extend. Its onCreate colours the status bar and installs a
 * crash handler that writes each uncaught stack trace to a timestamped file on external storage
 * before passing the crash on. Its setContentView wires the layout's toolbar with an up arrow that
 * acts as back. It also offers show/hide pairs that switch shared view ids (content, fab,
 * progress, failure panels, splash) on and off, skipping any id the current layout lacks. Two
 * AsyncTasks show the progress view for about two seconds and then call back an
 * interfaceProgressTime, and small helpers check the camera permission, refresh the token and test
 * connectivity.
 */
package com.lorranex.android.olymposoft.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.service.TokenService;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import retrofit2.Callback;

public class OlympoSoftActivity extends AppCompatActivity {

    /**
     * The handler that was the default before any screen's crash handler; each crash handler
     * hands the crash on to it once the log is written.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Every subclass reaches this window setup and the crash handler through its
     * super.onCreate call.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();

        // The window only paints a custom status bar colour when it draws the system bar
        // backgrounds itself and the status bar is not translucent, so both flags are set before
        // the colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // setStatusBarColor exists only from API 21; older devices get the flags but keep the
        // theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
        }

        // Each screen's onCreate installs a fresh handler that replaces the last one, but every
        // one of them forwards to the same saved default.
        this.listenUncaughtError();
    }

    @Override
    public void setContentView(final int id_layout) {
        super.setContentView(id_layout);

        // The toolbar is looked up only after the layout is inflated. Only this int overload is
        // overridden, so screens that pass a View to setContentView skip the toolbar setup.
        this.configToolbar();
    }

    private void configToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // A subclass opts out by overriding enableToolbar to return false. A layout with no
        // toolbar view leaves the action bar untouched.
        if (enableToolbar() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    public boolean enableToolbar(){
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // android.R.id.home is the up arrow's id. Mapping it to onBackPressed makes up behave
            // exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                result=true;
                break;
            default:
                result=super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Captor of any error on the device and obtain information in a log file
     */
    private void listenUncaughtError() {
        // This replaces the process-wide default handler on each call. It writes the stack trace
        // and then hands the crash on to the platform's handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                final Writer writer = new StringWriter();
                writer.toString();
                try {
                    // The name is the external storage root plus "olymposoft.", the current
                    // milliseconds and ".log", so a crash at 123456 ms writes
                    // olymposoft.123456.log. If the file can't be opened, the IOException is
                    // caught and the crash is still forwarded below.
                    final PrintWriter printWriter = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/" + "olymposoft" + "." + System.currentTimeMillis() + ".log", true));
                    throwable.printStackTrace(printWriter);
                    printWriter.flush();
                    printWriter.close();
                } catch (final IOException e) {
                    e.getCause();
                }
                // If no default handler existed when this class loaded, nothing is passed on once
                // the log is written.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Shows only the app-failure panel: content, fab and progress are hidden.
     */
    public void showFailApp(){
        View view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.contentFailApp);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.progress);
        if (view!=null) view.setVisibility(View.GONE);
    }

    /**
     * Same as showFailApp but reveals the no-internet panel.
     */
    public void showInternet(){
        View view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.contentInternet);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.progress);
        if (view!=null) view.setVisibility(View.GONE);
    }

    /**
     * This also makes the progress view visible, so the spinner stays on until hideProgress is
     * called.
     */
    public void hideFailApp(){
        View view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.progress);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.contentFailApp);
        if (view!=null) view.setVisibility(View.GONE);
    }

    /**
     * Like hideFailApp, it leaves the progress view visible.
     */
    public void hideInternet(){
        View view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.progress);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.contentInternet);
        if (view!=null) view.setVisibility(View.GONE);
    }

    /**
     * Failure panels and splash are left as they are.
     */
    public void showProgress(){
        View view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.progress);
        if (view!=null) view.setVisibility(View.VISIBLE);
    }

    public void hideProgress(){
        View view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.progress);
        if (view!=null) view.setVisibility(View.GONE);
    }

    /**
     * This pair works on the view pager container and its own progress view id rather than content
     * and progress.
     */
    public void showProgressCase(){
        View view = findViewById(R.id.containerViewPager);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.progress_view_case);
        if (view!=null) view.setVisibility(View.VISIBLE);
    }

    public void hideProgressCase(){
        View view = findViewById(R.id.containerViewPager);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.progress_view_case);
        if (view!=null) view.setVisibility(View.GONE);
    }

    /**
     * The progress view is not touched here.
     */
    public void showSplash(){
        View view = findViewById(R.id.splash);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.GONE);
    }

    public void hideSplash(){
        View view = findViewById(R.id.splash);
        if (view!=null) view.setVisibility(View.GONE);

        view = findViewById(R.id.content);
        if (view!=null) view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.fab);
        if (view!=null) view.setVisibility(View.VISIBLE);
    }

    /**
     * Non-static inner class, so its callbacks can call the enclosing activity's showProgress and
     * hideProgress. onPreExecute and onPostExecute run on the main thread, and doInBackground runs
     * on a worker thread.
     */
    public class progressTimeFailApp extends AsyncTask<Void, Void, Void> {
        private interfaceProgressTime interfaceProgressTime;
        public progressTimeFailApp(interfaceProgressTime interfaceProgressTime){
            this.interfaceProgressTime = interfaceProgressTime;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int cont = 0;
            // Two passes of 1000 ms give about two seconds. An interrupt only cuts one sleep
            // short, because the loop still counts that pass.
            while (cont < 2) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                cont++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgress();
            // The callback runs after the views are restored, so it may change them again.
            this.interfaceProgressTime.onPostTimeFailApp();
        }
    }

    /**
     * Identical timing to progressTimeFailApp, but it ends with onPostTimeFailInternet.
     */
    public class progressTimeFailInternet extends AsyncTask<Void, Void, Void> {
        private interfaceProgressTime interfaceProgressTime;
        public progressTimeFailInternet(interfaceProgressTime interfaceProgressTime){
            this.interfaceProgressTime = interfaceProgressTime;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int cont = 0;
            while (cont < 2) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                cont++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgress();
            this.interfaceProgressTime.onPostTimeFailInternet();
        }
    }
    protected boolean hasPermissions() {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return true;

        // The request is asynchronous: the user's answer arrives later in
        // onRequestPermissionsResult with request code 1, so callers get false now and must act on
        // that answer.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        return false;
    }
    public void requestToken(Callback<TokenResult> callback){
        // Hands the callback straight through; the token result is delivered to that callback.
        TokenService.TokenRequestService.refreshToken(callback);
    }

    public boolean isNetDisponible() {
        // getActiveNetworkInfo returns null when no network is active, which is why the null check
        // comes before isConnected. The check is on the link state only, not on whether a server
        // can be reached.
        ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    public void executeProgressTimeFailInternet(interfaceProgressTime interfaceProgressTime){
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        progressTimeFailInternet progressTimeFailInternet = new progressTimeFailInternet(interfaceProgressTime);
        progressTimeFailInternet.execute();
    }

    public void executeProgressTimeFailApp(interfaceProgressTime interfaceProgressTime){
        progressTimeFailApp progressTimeFailApp = new progressTimeFailApp(interfaceProgressTime);
        progressTimeFailApp.execute();
    }
}
