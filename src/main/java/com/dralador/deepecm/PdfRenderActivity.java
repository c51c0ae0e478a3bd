/*
 * Shows one PDF full screen, reading the file path from the "programmaPDF" preference that
 * MainActivity writes just before starting this activity. A close button finishes the activity. A
 * share button offers the file to other apps through a FileProvider content URI with a read grant.
 */
package com.dralador.deepecm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfRenderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Requested after super.onCreate but before setContentView, since window features must be
        // set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pdf_render);
        pdfView = findViewById(R.id.pdfView);
        SharedPreferences sharedPreferencess = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentPDFpath = sharedPreferencess.getString("programmaPDF",null);
        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton shareButton = findViewById(R.id.shareButton);
        // Built once from the stored path and used by both the share button and the viewer below.
        final File file = new File(currentPDFpath);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing is offered only if the file still exists when tapped. The authority is
                // the package name plus ".provider".
                if(file.exists()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    Uri uri = FileProvider.getUriForFile(
                                    PdfRenderActivity.this,
                                    getPackageName() + ".provider",
                                    file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                    shareIntent.setType("application/pdf");
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                }

            }
        });

        pdfView.fromFile(file).a(0)
                .c(true)
                .b(true)
                .d(new c1.a_2(pdfView))
                .e();
    }


    private PDFView pdfView;


}
