/*
 * Receives files shared from other apps and uploads each one to a destination the user picks.
 * onCreate gathers the shared URIs and builds the screen in code. If the app is paired and there
 * are items, it starts loadTargets, which fetches the destination list on a worker thread and
 * fills the spinner. Tapping send runs upload on another worker thread, which calls send once per
 * URI. Results are posted back to the main thread through the ui handler. The sent list lets a
 * retry skip items that already reached the chosen destination.
 */
package net.nordatro.arkisscan;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share sheet target: items shared from other apps are picked up from
 * content:// URIs and uploaded to one Arkis destination, chosen at the
 * moment of sending.
 */
public class ShareActivity extends AppCompatActivity {
    private TextView status;
    private Spinner where;
    private EditText note;
    private Button send;
    private final List<Uri> uris = new ArrayList<>();
    /**
     * Kept in step with the spinner's adapter, so the selected position indexes straight into it.
     */
    private final List<String> ids = new ArrayList<>();   // spinner index → target id
    /**
     * Keys are the target id, a space, then the URI string; upload adds to it and checks it.
     */
    private final List<String> sent = new ArrayList<>();  // target id + item, once delivered
    private String base;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(R.string.share_title);
        // A missing server URL means the app was never paired; the screen then shows only the
        // not-paired message.
        base = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString(MainActivity.KEY_URL, null);
        collect(getIntent());

        // 20 density-independent pixels converted to physical pixels, e.g. 60 px at density 3.0.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);

        status = new TextView(this);
        status.setTextSize(16);
        status.setTextColor(ContextCompat.getColor(this, R.color.arkis_text));
        col.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        where = new Spinner(this);
        col.addView(where, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        note = new EditText(this);
        note.setHint(R.string.share_note);
        col.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        send = new Button(this);
        send.setText(R.string.share_send);
        send.setAllCaps(false);
        send.setTextColor(ContextCompat.getColor(this, R.color.white));
        send.setBackgroundColor(ContextCompat.getColor(this, R.color.arkis_green));
        // Stays disabled until loadTargets has filled ids with at least one destination.
        send.setEnabled(false);
        send.setOnClickListener(v -> upload());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = pad;
        col.addView(send, sp);

        ScrollView root = new ScrollView(this);
        root.addView(col);
        setContentView(root);

        if (base == null) {
            status.setText(R.string.share_not_paired);
            where.setVisibility(View.GONE);
            note.setVisibility(View.GONE);
            send.setVisibility(View.GONE);
        } else if (uris.isEmpty()) {
            status.setText(R.string.share_nothing);
            send.setVisibility(View.GONE);
        } else {
            status.setText(getResources().getQuantityString(
                    R.plurals.share_count, uris.size(), uris.size()));
            // Targets are fetched only when there is both a server and something to send.
            loadTargets();
        }
    }

    /** Pull every shared item out of the intent, single or multiple. */
    private void collect(Intent intent) {
        if (intent == null) return;
        Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (one != null) uris.add(one);
        ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Duplicates of the single EXTRA_STREAM item are skipped, so one URI never uploads twice.
        if (many != null) for (Uri u : many) if (u != null && !uris.contains(u)) uris.add(u);
        ClipData clip = intent.getClipData();
        // Clip data is read only as a fallback when neither EXTRA_STREAM form yielded a URI.
        if (uris.isEmpty() && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        }
    }

    private void loadTargets() {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/targets").openConnection();
                String body;
                try {
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(8000);
                    // Any non-200 reply throws, and the catch below turns it into the error text
                    // with send left disabled.
                    if (c.getResponseCode() != 200) throw new IllegalStateException("http " + c.getResponseCode());
                    body = readAll(c.getInputStream());
                } finally {
                    c.disconnect();
                }
                JSONArray arr = new JSONArray(body);
                List<String> labels = new ArrayList<>();
                List<String> targetIds = new ArrayList<>();
                int preselect = 0;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // A current entry with ref "A12" and name "Office" is shown as "★ A12 ·
                    // Office"; without a ref, only the name follows the star.
                    String ref = o.optString("ref", "");
                    labels.add((o.optBoolean("current") ? "★ " : "")
                            + (ref.isEmpty() ? "" : ref + " · ")
                            + o.optString("name"));
                    targetIds.add(o.getString("id"));
                    // If several entries are marked current, the last one wins.
                    if (o.optBoolean("current")) preselect = i;   // preselect the current target
                }
                final int fpre = preselect;
                // ids and the adapter are replaced together on the main thread so spinner
                // positions and ids never disagree.
                ui.post(() -> {
                    ids.clear();
                    ids.addAll(targetIds);
                    where.setAdapter(new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_dropdown_item, labels));
                    where.setSelection(fpre);
                    send.setEnabled(!targetIds.isEmpty());
                });
            } catch (Exception e) {
                ui.post(() -> status.setText(R.string.error_text));
            }
        }).start();
    }

    private void upload() {
        int i = where.getSelectedItemPosition();
        // Guards against no selection (-1) or a selection outside the loaded ids.
        if (i < 0 || i >= ids.size()) return;
        String target = ids.get(i);
        String text = note.getText().toString().trim();
        // Disabled while sending so a second tap cannot start a parallel upload.
        send.setEnabled(false);
        status.setText(R.string.share_sending);
        new Thread(() -> {
            int done = 0;
            String lastError = null;
            for (Uri uri : uris) {
                // An item already delivered to this target on an earlier tap is not sent again.
                if (sent.contains(target + " " + uri)) { done++; continue; }
                // An item is marked sent only after send returns without throwing; a failed item
                // is retried on the next tap.
                try { send(uri, target, text); sent.add(target + " " + uri); done++; }
                catch (Exception e) { lastError = e.getMessage(); }
            }
            final int fdone = done;
            final String ferr = lastError;
            ui.post(() -> {
                // Success means no item failed in this pass; then a toast reports the count and
                // the screen closes.
                if (ferr == null) {
                    Toast.makeText(this, getResources().getQuantityString(
                            R.plurals.share_done, fdone, fdone), Toast.LENGTH_LONG).show();
                    finish();   // everything sent
                } else {
                    // Only the last failure's message is shown, alongside how many of all items
                    // got through.
                    status.setText(getString(R.string.share_failed, fdone, uris.size(), ferr));
                    // Re-enabled for a retry, which skips items already in sent for this target.
                    send.setEnabled(true);
                }
            });
        }).start();
    }

    /** Streams one shared item to /file with raw-body headers. */
    private void send(Uri uri, String target, String text) throws Exception {
        ContentResolver cr = getContentResolver();
        // Falls back to a generic binary type when the provider reports none.
        String type = cr.getType(uri);
        if (type == null) type = "application/octet-stream";
        String name = "file";
        // The display name is looked up from the provider; "file" stays if the query returns
        // nothing.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (col >= 0 && c.getString(col) != null) name = c.getString(col);
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/file?to="
                + URLEncoder.encode(target, "UTF-8")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(8000);
        c.setReadTimeout(60000);
        // Chunked streaming sends the body as it is read instead of buffering the whole file in
        // memory.
        c.setChunkedStreamingMode(0);
        c.setRequestProperty("Content-Type", type);
        c.setRequestProperty("X-File-Name",
                URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
        if (!text.isEmpty())
            c.setRequestProperty("X-Caption",
                    URLEncoder.encode(text, "UTF-8").replace("+", "%20"));
        // Both streams close when this block ends, which finishes the request body before the
        // response is read.
        try (InputStream in = cr.openInputStream(uri);
             OutputStream out = c.getOutputStream()) {
            if (in == null) throw new IllegalStateException("cannot read " + name);
            byte[] b = new byte[32 * 1024];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        try {
            int code = c.getResponseCode();
            if (code != 200) {
                InputStream es = c.getErrorStream();
                // The server's error body becomes the exception message that upload shows to the
                // user.
                throw new IllegalStateException(es == null ? "error " + code : readAll(es));
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads until read returns zero or less, closes the stream and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

}
