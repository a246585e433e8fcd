// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc:android-pdf-viewer): not served by
// the registries here. A plain view that draws no pages; load() counts the pages with the
// device's PdfRenderer and tells the onLoad listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(null, bytes);
    }

    public interface OnLoadCompleteListener {
        void loadComplete(int nbPages);
    }

    /** One document to load: a file, or bytes. */
    public class Configurator {
        private final File file;
        private final byte[] bytes;
        private OnLoadCompleteListener onLoad;

        private Configurator(File file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        /** A document that cannot be read is logged, and the listener is not called. */
        public void load() {
            if (onLoad == null) return;
            File source = file;
            try {
                if (bytes != null) {
                    source = File.createTempFile("pdf", null, getContext().getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(source)) {
                        out.write(bytes);
                    }
                }
                int pages;
                try (PdfRenderer renderer = new PdfRenderer(
                        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY))) {
                    pages = renderer.getPageCount();
                }
                onLoad.loadComplete(pages);
            } catch (IOException | RuntimeException e) {
                Log.e("PDFView", "load pdf error", e);
            } finally {
                if (bytes != null && source != null) source.delete();
            }
        }
    }
}
