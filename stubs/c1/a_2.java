// Stand-in for the PDF viewer's scroll handle (the PDF library is not served): it belongs to one PDFView.
package c1;

import com.github.barteksc.pdfviewer.PDFView;

public final class a_2 {
    public final PDFView pdfView;

    public a_2(PDFView pdfView) {
        this.pdfView = pdfView;
    }
}
