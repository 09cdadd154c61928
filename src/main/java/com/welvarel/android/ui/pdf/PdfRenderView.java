/*
 * Draws a PDF file page by page into a ListView. setPath opens the file with PdfRenderer and sets
 * an adapter that renders each page to a bitmap through PDFPagerAdapter.renderPage when its row is
 * bound. The renderer is the state they share: every setPath replaces it, and it is closed when
 * the view leaves the window. Any failure to open the file or draw a page is logged and then
 * reported by onRenderFailed.
 */
package com.welvarel.android.ui.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvarel.android.utils.Loger;
import com.welvarel.android.widget.pdfview.PDFPagerAdapter;

import java.io.File;

/**
 * Shows the pages of a local PDF file stacked vertically in a scrolling list, rendered by the
 * platform PdfRenderer. When the file cannot be rendered it sends the global broadcast
 * "com.welvarel.action.PDFNATIVECRASH", on which PDFWebViewActivity falls back to its web viewer.
 */
public class PdfRenderView extends ListView {

    /**
     * Null before setPath, after a failed open and after the view is detached. The adapter reports
     * zero pages while it is null.
     */
    private PdfRenderer mRenderer;

    public PdfRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPath(String path) {
        ParcelFileDescriptor fd = null;
        try {
            // The previous document is closed before a new one is opened, so only one renderer is
            // held at a time.
            closeRenderer();
            fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(fd);
        } catch (Exception e) {
            // A PdfRenderer that was made owns the descriptor and closes it itself, so only a
            // descriptor that no renderer took is closed here.
            if (mRenderer == null && fd != null) {
                try {
                    fd.close();
                } catch (Exception ignored) {
                }
            }
            onRenderFailed(e);
            // Any old adapter stays set, but its count now reads zero because the renderer is
            // null.
            return;
        }
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mRenderer == null ? 0 : mRenderer.getPageCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, and each row that is bound renders its page again, so
                // scrolling back draws the page anew.
                ImageView image = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                image.setAdjustViewBounds(true);
                try {
                    // The width passed in is the list's width when the row is bound.
                    image.setImageBitmap(PDFPagerAdapter.renderPage(mRenderer, position, getWidth()));
                } catch (Exception e) {
                    // A page that fails keeps the row's earlier bitmap, or none, and still sends
                    // the broadcast.
                    onRenderFailed(e);
                }
                return image;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the native renderer. The adapter reports no pages from then on.
        closeRenderer();
    }

    private void closeRenderer() {
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
    }

    private void onRenderFailed(Exception e) {
        Loger.e("[pdfview]" + e);
        // setPackage limits delivery to receivers in this app.
        getContext().sendBroadcast(new Intent("com.welvarel.action.PDFNATIVECRASH").setPackage(getContext().getPackageName()));
    }
}
