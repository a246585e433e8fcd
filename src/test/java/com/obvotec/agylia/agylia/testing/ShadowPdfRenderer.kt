/*
 * Lets Robolectric open PDFs by scanning the file's raw text instead of parsing it. The renderer's
 * constructor keeps the whole file as text, counts its page objects and builds each Page through
 * the page's own constructor. The page shadow intercepts that constructor and finds its size in
 * the same text through Shadow.extract, so a page depends on its renderer's text being already
 * read.
 */
package com.obvotec.agylia.agylia.testing

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Stands in for the device's PDF renderer, which Robolectric lacks: pages and their sizes come from the file, a page renders blank. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    var text = ""

    @Implementation protected fun __constructor__(input: ParcelFileDescriptor) {
        // ISO-8859-1 maps each byte to one char, so binary streams decode without error.
        text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF")) throw IOException("not a PDF")
    }

    /**
     * The \b keeps "/Type /Pages" tree nodes from being counted as pages.
     */
    @Implementation protected fun getPageCount() = Regex("/Type\\s*/Page\\b").findAll(text).count()

    @Implementation protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation protected fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private var size = listOf(0, 0)

    @Implementation protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        // Only boxes starting "0 0" with integer corners match; fewer matches than the index makes
        // elementAt throw.
        val box = Regex("/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)").findAll(Shadow.extract<ShadowPdfRenderer>(renderer).text).elementAt(index)
        // groupValues[0] is the whole match, so "[0 0 612 792]" leaves [612, 792].
        size = box.groupValues.drop(1).map { it.toInt() }
    }

    @Implementation protected fun getWidth() = size[0]
    @Implementation protected fun getHeight() = size[1]
    @Implementation protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = bitmap.eraseColor(Color.WHITE)
    @Implementation protected fun close() {}
}
