/*
 * Helpers for thumbnails and simple detail rows. loadImage picks a thumbnail URL from a
 * ThumbnailCache or falls back to a generated placeholder, posting the view update to the main
 * looper so it may be called from any thread. createPlaceholderBitmap insets the layer at index 1
 * of a layered drawable so that it sits centered, then renders the drawable into an RGB_565 bitmap
 * through drawToBitmap. getThumbnailWidth derives the width from ScreenUtils, and the remaining
 * methods show or hide a text view or table row depending on whether there is text.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.GUI.Components.StateIndicator;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;

public class ImageUtils {

    /**
     * Loads a thumbnail into the view on the main thread, or a placeholder bitmap
     * when no thumbnail cache is given.
     *
     * @param imageView
     *            view receiving the image
     * @param thumbnailCache
     *            cache with source thumbnail url
     * @param thumbnailWidth
     *            width of thumbnail
     * @param isSmall
     *            selects the aspect ratio used to compute thumbnail height
     */
    public static void loadImage(final Context context, final SimpleDraweeView imageView, ThumbnailCache thumbnailCache, int thumbnailWidth,
                                 boolean isSmall) {
        if (thumbnailCache != null) {
            String url = null;
            // Height follows from the cache's aspect ratio for the small or regular size and is
            // truncated to int, e.g. width 160 with ratio 2.0 gives 80; the pair then selects a
            // URL, which may be null.
            int thumbnailHeight = (int)(thumbnailWidth / thumbnailCache.getAspectRatio(isSmall));
            url = thumbnailCache.findSizeKey(thumbnailWidth, thumbnailHeight);

            final Handler handler = new Handler(Looper.getMainLooper());
            final String finalUrl = url;
            // The view is touched only inside the Runnable on the main thread; a null URL leaves
            // the view unchanged, and any failure is printed rather than thrown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        if (finalUrl != null) {
                            imageView.setImageURI(Uri.parse(finalUrl));

                        }
                    }catch (Throwable th){
                        th.printStackTrace();
                    }
                }
            });
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Placeholder height is the width divided by 1.77; for a non-positive size
                    // createPlaceholderBitmap returns null and that null is set on the view.
                    imageView.setImageBitmap(createPlaceholderBitmap(context, thumbnailWidth, (int)(thumbnailWidth/ 1.77)));
                }
            });
        }
    }

    private static void setPlaceholderImage(final ImageView imageView, final Context context, final int width, final double ratio) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A ratio of zero or below falls back to 1.77 so the height stays positive.
                imageView.setImageBitmap(createPlaceholderBitmap(context, width, (int) (width / (ratio > 0 ? ratio : 1.77))));
            }
        });

    }


    /**
     * Tablets use one eighth of the shorter screen side, other devices one fifth of the width,
     * e.g. 1080 px gives 216. If ScreenUtils throws, the channels logo dimension is used, or 70
     * when there is no application context or resources.
     */
    public static int getThumbnailWidth() {
        try {
            int thumbnailWidth = ScreenUtils.getScreenWidth();
            if (ScreenUtils.isTablet()) {
                int screenWidth = thumbnailWidth;
                int screenHeight = ScreenUtils.getScreenHeight();
                if (screenWidth >= screenHeight) {
                    thumbnailWidth = screenHeight / 8;
                } else {
                    thumbnailWidth = screenWidth / 8;
                }
            } else {
                thumbnailWidth = thumbnailWidth / 5;
            }
            return thumbnailWidth;
        } catch (Exception e) {
            AppUtils.logError("Exception during getting thumbnail width", e);
            return  CpGoProcess.getAppContext() == null ||
                    CpGoProcess.getAppContext().getResources() == null ? 70 :
                    (int)CpGoProcess.getAppContext().getResources().getDimension(R.dimen.channels_tv_guide_logo_size);
        }
    }

    /**
     * Shows the row with value when it is non-empty; for null or empty it hides the row and leaves
     * the text view's old text.
     */
    public static void setTextOrHideRow(String value, TextView textView, TableRow row) {
        if (value != null && value.length() > 0) {
            textView.setText(value);
            row.setVisibility(View.VISIBLE);
        } else {
            row.setVisibility(View.GONE);
        }
    }

    public static void setJoinedTextOrHideRow(List<String> values, TextView textView, TableRow row) {
        // The values are joined with commas by TextSpanUtils before the same empty check.
        setTextOrHideRow(TextSpanUtils.joinWithComma(values), textView, row);
    }

    public static void setIndicatorActive(boolean isActive, StateIndicator indicator, TableRow row) {
        // The row is made visible in both states; only the indicator depends on isActive.
        row.setVisibility(View.VISIBLE);
        indicator.setActive(isActive);
    }

    public static void setTextOrHide(TextView textView, String text) {
        if (text != null && text.length() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public static Bitmap createPlaceholderBitmap(Context context, int width, int height) {
        // Non-positive sizes return null before any drawable is loaded, which also keeps
        // Bitmap.createBitmap from being called with them.
        if(width <= 0 || height <=0) return null;

        LayerDrawable layer = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.loading_placeholder_layer, null);
        int side = width < height ? width : height;

        int dohodWidth = ResourcesCompat.getDrawable(context.getResources(), R.drawable.zaslepka, null).getIntrinsicWidth();
        // Height over width of the image's intrinsic size scales the vertical inset, so a
        // non-square image keeps its proportions.
        float dohodScale = (float)ResourcesCompat.getDrawable(context.getResources(), R.drawable.zaslepka, null).getIntrinsicHeight() / dohodWidth;

        // The centered image spans 0.42 of the shorter side; e.g. 200x100 with a square image
        // gives 42, left 79 and top 29.
        float dohodSideSize = 0.42f * (float)side;

        int left = (int)((float)(width / 2) - dohodSideSize / 2);
        int top = (int)((float)(height / 2) - dohodSideSize * dohodScale/ 2);

        if(layer != null) {
            // Equal insets on opposite sides center the layer within the bounds that drawToBitmap
            // sets.
            layer.setLayerInset(1, left, top, left, top);
            return drawToBitmap(layer, width, height);
        }
        return null;
    }

    private static Bitmap drawToBitmap(Drawable image, int width, int height) {
        try {
            // RGB_565 has no alpha channel, so areas not covered by the layers are not
            // transparent; any Exception or OutOfMemoryError yields null.
            Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
            image.setBounds(0, 0, width, height);
            image.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return null;
    }

}
