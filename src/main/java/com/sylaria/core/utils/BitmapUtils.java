/*
 * Static helpers: a placeholder image drawn from a text's first letter and colour, a resolver from
 * file and content URIs to paths, and a reader that turns a URI's content into base64 for
 * attachments. Each method opens and releases its own resources. On a read failure the two URI
 * helpers return a fallback value instead of throwing.
 */
package com.sylaria.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bitmap and file helpers: letter images for rows without a picture, and URI conversions for
 * attachments.
 */
public final class BitmapUtils {

    /**
     * Side of the letter image in dp, converted to pixels through the screen density.
     */
    private static final int ALPHABET_IMAGE_DP = 48;

    private BitmapUtils() {
    }

    /**
     * A square image of the text's first letter, white on the text's colour (OStringColorUtil).
     */
    public static Bitmap getAlphabetImage(Context context, String text) {
        // For example, at density 2.0 the bitmap is 96 by 96 pixels.
        int size = (int) (ALPHABET_IMAGE_DP * context.getResources().getDisplayMetrics().density);
        // Null, blank or "false" text shows "?"; otherwise " bob" gives "B" after trimming.
        String letter = (text == null || text.trim().length() == 0 || text.equals("false"))
                ? "?" : text.trim().substring(0, 1).toUpperCase();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The colour comes from the untrimmed text, so " bob" and "bob" can get different
        // backgrounds.
        canvas.drawColor(OStringColorUtil.getStringColor(context, text));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The text size is 55% of the side, so at 96 px it is about 52.8 px.
        paint.setTextSize(size * 0.55f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), bounds);
        // Puts the baseline half a glyph height below the centre so the letter appears vertically
        // centred.
        canvas.drawText(letter, size / 2f, size / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }

    /**
     * The file system path of a file:// or content:// URI (MediaStore DATA column). Any other
     * text is returned as it is, so a plain path stays a path.
     */
    public static String getRealPathFromURI(String uri, ContentResolver resolver) {
        Uri parsed = Uri.parse(uri);
        if ("file".equals(parsed.getScheme()))
            return parsed.getPath();
        if ("content".equals(parsed.getScheme())) {
            Cursor cursor = null;
            try {
                // Queries only the DATA column; if the provider gives no row, the original URI
                // text is returned.
                cursor = resolver.query(parsed, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(0);
            } catch (Exception e) {
                // A failing query is printed and falls through to returning the input unchanged.
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return uri;
    }

    /**
     * Reads the content behind the URI and returns it as base64 text, or null when it cannot be
     * read. Images and other files alike are encoded byte for byte, so the attachment keeps its
     * own format and mimetype.
     */
    public static String uriToBase64(Uri uri, ContentResolver resolver, boolean isImage) {
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 8 KB chunks into memory, so the whole content is held as bytes and then
            // again as base64 text, which is about 4/3 the size.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // NO_WRAP keeps the base64 output on one line with no newlines.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any exception while opening or reading gives null after the stack trace is printed.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // A failure to close is ignored because the result has already been decided.
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
