/* Stand-in for the platform's android.graphics.pdf.PdfDocument, which does not work under Robolectric (not part of the app):
 * each page is drawn into a bitmap (native graphics) and the document is written as a plain PDF of page images. */
package com.mitazo.mubr01.stub;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/** Pages are drawn at SCALE pixels per point; each becomes one Flate-compressed RGB image filling its page. */
@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
    private static final int SCALE = 2;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected Page startPage(PageInfo info)
    {
        // Each page is drawn into a bitmap at SCALE pixels per point and written as an image,
        // where the platform class writes vector PDF content; an unfinished page is not refused
        // here, as it is by the platform.
        current = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(current);
        Rect content = info.getContentRect();
        canvas.scale(SCALE, SCALE);
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        return ReflectionHelpers.callConstructor(Page.class, from(Canvas.class, canvas), from(PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(Page page)
    {
        // The page argument is ignored and the open bitmap is kept, while the platform throws when
        // the page is not the current, unfinished one.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException
    {
        // Unlike the platform, writing checks neither that the document is still open nor that
        // every page has been finished.
        Pdf pdf = new Pdf();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++)
            kids.append(3 + 3 * i).append(" 0 R ");
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>", null);
        pdf.object("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", null);
        for (int i = 0; i < n; i++)
        {
            Bitmap b = pages.get(i);
            int w = b.getWidth(), h = b.getHeight(), pw = w / SCALE, ph = h / SCALE;
            pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph + "] /Resources << /XObject << /P " +
                    (4 + 3 * i) + " 0 R >> >> /Contents " + (5 + 3 * i) + " 0 R >>", null);
            pdf.object("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h +
                    " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb(b));
            pdf.object("<<", ("q " + pw + " 0 0 " + ph + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII));
        }
        out.write(pdf.end());
    }

    @Implementation
    protected void close()
    {
        for (Bitmap b : pages)
            b.recycle();
        pages.clear();
    }

    private static byte[] rgb(Bitmap b)
    {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w];
        byte[] line = new byte[w * 3];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes))
        {
            for (int y = 0; y < h; y++)
            {
                b.getPixels(px, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++)
                {
                    line[3 * x] = (byte) (px[x] >> 16);
                    line[3 * x + 1] = (byte) (px[x] >> 8);
                    line[3 * x + 2] = (byte) px[x];
                }
                z.write(line);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The file's objects, numbered from 1 in the order written, then its cross-reference table. */
    private static final class Pdf
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        Pdf()
        {
            text("%PDF-1.4\n");
        }

        /** A dictionary (left open when it has a stream, which adds /Length) and its stream, if any. */
        void object(String dict, byte[] stream)
        {
            offsets.add(out.size());
            text((offsets.size()) + " 0 obj\n" + dict);
            if (stream != null)
            {
                text(" /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                text("\nendstream");
            }
            text("\nendobj\n");
        }

        byte[] end()
        {
            int xref = out.size();
            text("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int o : offsets)
                text(String.format("%010d 00000 n \n", o));
            text("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            return out.toByteArray();
        }

        private void text(String s)
        {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            out.write(b, 0, b.length);
        }
    }
}
