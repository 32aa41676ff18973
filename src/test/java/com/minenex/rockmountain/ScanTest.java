/*
 * Runs the code-scan path of the points screen end to end, from the scan button through
 * TextDetector2Activity and back into a code field. Gallery is registered under the gallery.test
 * authority and answers every image query with one row holding the static path, so whatever uri is
 * picked resolves to the PNG that picture drew. scan sets that path first, then builds the points
 * screen, opens its popup menu and picks the second item. It forwards the started intent to the
 * detector, feeds the detector the picked uri, waits for recognized lines and taps the view. Last,
 * it hands the detector's result code and intent back to the points screen as the answer to the
 * original request.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends AppTestBase {

    /** The gallery: every picked image is the file in path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself and the test can't reach that
         * instance; the test writes it and query reads it, so it must be set before each pick.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it holds no state to prepare.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One DATA column and exactly one row, whatever the uri, projection or selection, so
            // any image id maps to the same file; a null path still yields a row, holding null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports PNG, which matches the format picture writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes have no part in this gallery: insert gives no uri, and delete and update
            // report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void logIn() {
        login("rocky@rock.example", "rock1234");
        // Set on the shared RMApi instance before any test builds a CollectPointActivity.
        RMApi.GetApi().m_firstCollectPoint = false;
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
    }

    private static String picture(String text) throws Exception {
        // A 900 by 300 white canvas with bold black sans-serif text at size 110, baseline at y
        // 190, gives the recognizer one high-contrast line; an empty string leaves a plain white
        // image.
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(110);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText(text, 40, 190, paint);
        // The temp file is removed when the JVM exits; its path string becomes Gallery.path.
        File file = File.createTempFile("cap", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Depth-first search that returns the first ListView it reaches, or null if there is none; any
     * view on the way that isn't a ListView is treated as a ViewGroup.
     */
    private static ListView menuList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView list = menuList(group.getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /** Scans a picked picture into code field 4 (index 3) and returns the points screen. */
    private static CollectPointActivity scan(String text) throws Exception {
        Gallery.path = picture(text);
        CollectPointActivity points = Robolectric.setupActivity(CollectPointActivity.class);
        ((EditText) points.findViewById(R.id.text_code4)).setText("OLD");
        points.findViewById(R.id.btn_scan4).performClick();
        // The scan button opens a popup window, read back from the application's shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = menuList(menu.getContentView());
        // Checks that position 1 is the expected menu item before the click below depends on that
        // position.
        assertEquals("เลือกรูป", ((MenuItem) items.getAdapter().getItem(1)).getTitle().toString());
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Intent scan = shadowOf(points).getNextStartedActivityForResult().intent;
        // Code field 4 is index 3 because the text_id extra counts from zero.
        assertEquals(3, scan.getIntExtra("text_id", -1));

        // The detector is built from the very intent the points screen started, so it gets the
        // same text_id extra.
        TextDetector2Activity detector = Robolectric.buildActivity(TextDetector2Activity.class, scan).setup().get();
        Intent pick = shadowOf(detector).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned uri goes through Gallery.query, which yields the PNG that picture wrote.
        shadowOf(detector).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        TextDetector2View view = detector.findViewById(R.id.game);
        ArrayList<String> lines = field(view, "m_res_str");
        // A blank image gives no lines to wait for, so a fixed three-second pause stands in for
        // the wait.
        if (text.isEmpty()) {
            sleep(3000);
        } else {
            waitFor("the recognized text", () -> !lines.isEmpty());
        }
        float w = field(view, "m_w"), h = field(view, "m_h");
        // Taps the horizontal centre, 55 dp above the view's bottom edge; the result code and
        // intent this tap leaves on the detector are read on the next line.
        tap(view, w / 2, h - dp(view, 55));
        shadowOf(points).receiveResult(scan, shadowOf(detector).getResultCode(), shadowOf(detector).getResultIntent());
        return points;
    }

    @Test
    public void aScannedCodeLandsInItsFieldAndIsCredited() throws Exception {
        CollectPointActivity points = scan("AB12CD34");
        assertEquals("AB12CD34", ((EditText) points.findViewById(R.id.text_code4)).getText().toString());

        points.findViewById(R.id.btn_send).performClick();
        // StartTest shows this user with 100 points after login, so 110 means this scan credited
        // 10, both on screen and in the server's first user.
        waitFor("the credit", () -> "110".equals(((TextView) points.findViewById(R.id.txt_points)).getText().toString()));
        assertEquals(110, server.state().getJSONArray("users").getJSONObject(0).getInt("point"));
    }

    @Test
    public void aPhotoOrAPickedPictureThatCannotBeReadLeavesTheScreenAsACancelDoes() throws Exception {
        // With no extras the detector asks for a camera capture.
        TextDetector2Activity camera = Robolectric.buildActivity(TextDetector2Activity.class, new Intent()).setup().get();
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // An OK result arrives while nothing was written to the EXTRA_OUTPUT file, so there is no
        // photo and m_bitmap must stay null.
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, new Intent());
        assertFalse(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).exists());
        assertNull(field(camera.findViewById(R.id.game), "m_bitmap"));

        // This file name under the temp directory is never created, so the picked uri resolves to
        // a file that doesn't exist.
        Gallery.path = new File(System.getProperty("java.io.tmpdir"), "gone.png").getPath();
        TextDetector2Activity picker = Robolectric.buildActivity(TextDetector2Activity.class,
                new Intent().putExtra("use_camera", false)).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        assertNull(field(picker.findViewById(R.id.game), "m_bitmap"));
    }

    @Test
    public void aBlankPictureLeavesTheFieldAsItWas() throws Exception {
        CollectPointActivity points = scan("");
        assertEquals("OLD", ((EditText) points.findViewById(R.id.text_code4)).getText().toString());
    }
}
