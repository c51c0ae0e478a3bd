// Stand-in for the PDF viewer (not served, and its native renderer can't run on a JVM): a View that holds the
// file it was asked to show.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {
    private File file;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public File getFile() {
        return file;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public final class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator a(int defaultPage) {
            return this;
        }

        public Configurator b(boolean flag) {
            return this;
        }

        public Configurator c(boolean flag) {
            return this;
        }

        public Configurator d(c1.a_2 scrollHandle) {
            return this;
        }

        public void e() {
            PDFView.this.file = file;
            invalidate();
        }
    }
}
