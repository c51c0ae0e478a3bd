/*
 * Checks PdfRenderActivity under Robolectric. open stores a file's absolute path under
 * programmaPDF in the default preferences and then builds the activity, which is where the
 * activity must find it. One test expects the PDFView to show that file, the share button to start
 * a chooser wrapping an ACTION_SEND of application/pdf with a content URI from the app's provider
 * authority, and the close button to finish the activity. The other expects sharing to start
 * nothing when the file does not exist.
 */
package com.dralador.deepecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfRenderActivityTest {
    private PdfRenderActivity open(File pdf) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("programmaPDF", pdf.getAbsolutePath()).commit();
        return Robolectric.buildActivity(PdfRenderActivity.class).setup().get();
    }

    @Test
    public void showsSharesAndClosesThePdf() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "4/9/gallery/talk.pdf");
        pdf.getParentFile().mkdirs();
        // An empty file is enough, because the test checks only which file the view holds and how
        // it is shared.
        pdf.createNewFile();
        PdfRenderActivity activity = open(pdf);
        assertEquals(pdf, ((PDFView) activity.findViewById(R.id.pdfView)).getFile());

        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT, so the assertions unwrap it
        // first.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dralador.deepecm.provider", uri.getAuthority());

        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesNothingWhenTheFileIsMissing() {
        PdfRenderActivity activity = open(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.pdf"));
        activity.findViewById(R.id.shareButton).performClick();
        // getNextStartedActivity returns null when nothing was started, so this proves the share
        // was skipped.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
