/*
 * Feeds a ViewPager one ImageView per page of a local PDF file. The constructor opens the file
 * read-only and builds a PdfRenderer on it; getCount reports its pages, instantiateItem renders a
 * page into a bitmap at the pager's width through renderPage, and close releases the renderer,
 * after which the adapter reports no pages.
 */
package com.welvarel.android.widget.pdfview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvarel.android.utils.Loger;

import java.io.File;
import java.io.IOException;

/**
 * Adapter of {@link PDFViewPager}: one page of a local PDF file per item, rendered by the platform
 * PdfRenderer. {@link #close()} releases the file.
 */
public class PDFPagerAdapter extends PagerAdapter {

    private Context mContext;
    private PdfRenderer mRenderer;

    public PDFPagerAdapter(Context context, String path) {
        mContext = context;
        ParcelFileDescriptor fd = null;
        try {
            fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            // On success the renderer owns the descriptor and closes it when the renderer itself
            // is closed.
            mRenderer = new PdfRenderer(fd);
        } catch (IOException e) {
            // On failure the renderer stays null, so getCount gives 0 and the pager shows nothing;
            // the descriptor is closed here because no renderer took it over.
            Loger.e("[pdfview]" + e);
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mRenderer == null ? 0 : mRenderer.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(mContext);
        // A container not yet laid out has width 0, and renderPage then falls back to the screen
        // width.
        image.setImageBitmap(renderPage(mRenderer, position, container.getWidth()));
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void close() {
        if (mRenderer != null) {
            // Clearing the field makes getCount return 0 and makes a second call to close do
            // nothing.
            mRenderer.close();
            mRenderer = null;
        }
    }

    /**
     * Renders one page on white, scaled to the given width (the screen width when it is 0).
     */
    public static Bitmap renderPage(PdfRenderer renderer, int index, int width) {
        PdfRenderer.Page page = renderer.openPage(index);
        if (width <= 0) {
            width = Resources.getSystem().getDisplayMetrics().widthPixels;
        }
        // The height keeps the page's aspect ratio with integer division: width 1080 and a 612 by
        // 792 page give 1080 * 792 / 612 = 1397 pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
        // Rendering draws only the page content onto the bitmap, so the bitmap is filled white
        // first to give the page a background.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows one open page at a time, so the page must be closed before the next
        // openPage.
        page.close();
        return bitmap;
    }
}
