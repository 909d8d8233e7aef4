/*
 * Connects a native game core to Android. Static entry points forward requests for text rendering,
 * dialogs, downloads, purchases, ads, social features, game services and device queries to the
 * single attached AMTActivity, and the native methods at the end carry results back, many tagged
 * with a callback address the request supplied. The activity handle is static: the constructor
 * sets it and onDestroy clears it. Most methods return false or "", or do nothing, while it is
 * null; those that touch UI post a Runnable to the UI thread and check the handle again when it
 * runs. initFonts must run before renderText or a text field is created, because both read the
 * font table it builds, and renderText keeps its paint, line table and bitmap in static fields
 * that each call reuses.
 */
package com.evriren;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AMTRoot
{
    /**
     * Static, so a new AMTRoot replaces it for every caller. Runnables check it again because
     * onDestroy can clear it between posting and running.
     */
    private static AMTActivity msActivity;

    /**
     * Caps the number of wrapped lines renderText will lay out; a longer text makes the call fail
     * rather than overflow msLineInfos.
     */
    private static final int MaxTextLinesCount = 128;
    /**
     * Reused by renderText while the needed texture size stays the same; it is recycled when the
     * size changes and in onDestroy.
     */
    private static Bitmap msTextBitmap = null;
    /**
     * Three ints per line: start char index, end char index (exclusive), and pixel width rounded
     * up. A negative width marks the line that gets the ellipsis.
     */
    private static int[] msLineInfos = new int[MaxTextLinesCount * 3];
    /**
     * Shared between calls, so typeface, size, colour and underline set by one renderText persist
     * into the next unless overwritten.
     */
    private static TextPaint msTextPaint = new TextPaint();
    /**
     * Null until initFonts runs; renderText and createTextFieldImpl call get on it directly.
     */
    private static Hashtable<String, Typeface> msFonts = null;
    private static Charset msUTF8Charset = Charset.forName("UTF-8");
    /**
     * Used when renderText is told the bytes are wide characters, four little-endian bytes per
     * code point.
     */
    private static Charset msUTF32Charset = Charset.forName("UTF-32LE");
    /**
     * Appended to the last kept line when renderText truncates a text that is too tall.
     */
    private static final String EllipsisText = "...";

    public AMTRoot(AMTActivity activity)
    {
        // Stored statically so the static bridge methods can reach the activity without an
        // instance.
        msActivity = activity;
    }

    /**
     * After this, entry points that check the handle become no-ops or return false, and initFonts
     * must run again before text can be rendered.
     */
    public void onDestroy()
    {
        msActivity = null;
        msFonts = null;
        if(msTextBitmap != null)
        {
            msTextBitmap.recycle();
        }
        msTextBitmap = null;
    }

    /**
     * Each file under assets/fonts is keyed by its name up to the last dot, for example
     * "Title.ttf" becomes "Title". Two files with the same base name leave the later one in the
     * table. A name with no dot makes substring(0, -1) throw; the catch logs it and the loop
     * stops, keeping the fonts already added.
     */
    public static void initFonts(AssetManager amgr)
    {
        try
        {
            String[] fontFileNames = amgr.list("fonts");
            msFonts = new Hashtable<String, Typeface>(fontFileNames.length);
            for(int i = 0; i < fontFileNames.length; i++)
            {
                String fileName = fontFileNames[i];
                Typeface font = Typeface.createFromAsset(amgr, "fonts/" + fileName);
                String fontName = fileName.substring(0, fileName.lastIndexOf('.'));
                msFonts.put(fontName, font);
            }
        }
        catch(Exception e)
        {
            AMTActivity.log("AMTRoot", "initFonts failed: " + e.getMessage());
        }
    }

    /**
     * Word-wraps the text to textMaxW (0 means no wrapping), then shrinks the font one point at a
     * time from fontSize until the block fits maxH (1024 when maxH is 0 or less), or cuts it with
     * an ellipsis when asked. The result is drawn into a power-of-two bitmap handed to
     * onRenderTextComplete with the real text size. Returns false when no activity is attached,
     * the text is empty, or layout fails.
     */
    public static boolean renderText(byte[] data, boolean isWideChar, int textMaxW, String fontName, int fontSize, int fontColor, int underLineH, 
            int maxH, boolean alignCenter, boolean use16bit, boolean truncateWithEllipsis)
    {
        boolean result;
        if(msActivity == null)
        {
            result = false;
        }
        else
        {
            // An unknown font name leaves the paint with whatever typeface the previous call set.
            Typeface font = msFonts.get(fontName);
            if(font != null)
            {
                msTextPaint.setTypeface(font);
            }
            msTextPaint.setAntiAlias(true);
            msTextPaint.setSubpixelText(true);
            // Colour is read as 0xRRGGBB with alpha forced opaque; for example 0x336699 gives red
            // 0x33, green 0x66, blue 0x99, and any top byte is ignored.
            msTextPaint.setARGB(255, (fontColor >> 16) & 0xFF, (fontColor >> 8) & 0xFF, fontColor & 0xFF);
            // Only whether underLineH is positive matters here.
            msTextPaint.setUnderlineText(underLineH > 0);
            String text = new String(data, isWideChar ? msUTF32Charset : msUTF8Charset);
            int textW = 0;
            int textH = 0;
            int linesCount = 0;
            int nextFontSize = fontSize;
            float lineH = 0;
            // Height limit for the shrink loop; 0 or a negative maxH falls back to 1024.
            float realMaxH = maxH > 0 ? maxH : 1024;
            // Indexed by UTF-16 unit, the same indexing charAt and the line table use.
            float[] charWidths = new float[text.length()];
            // Empty text skips layout, leaving textW and textH at 0 so the method returns false
            // without a callback.
            if(text.length() > 0)
            {
                // shrink the font until the text fits the maximal height
                do
                {
                    textW = 0;
                    linesCount = 0;
                    // The size is applied and then decremented, so nextFontSize ends one below the
                    // size last tried. Starting at 20 and fitting at 18 tries 20, 19, 18 and
                    // leaves 17.
                    msTextPaint.setTextSize(nextFontSize--);
                    // Height of one line at this size; both total height and per-line drawing
                    // offsets are multiples of it.
                    lineH = msTextPaint.getFontSpacing();
                    float currLineWidth;
                    int currLineEndIndex;
                    // Widths are re-measured on every pass because the size just changed.
                    int charsCount = msTextPaint.getTextWidths(text, charWidths);
                    int nextLineStartIndex = 0;
                    // Each pass of this loop produces one line, starting where the previous one
                    // ended.
                    while(nextLineStartIndex < charsCount)
                    {
                        currLineWidth = 0.0f;
                        currLineEndIndex = nextLineStartIndex;
                        // Last space seen on this line and the line width just before it, so the
                        // line can be broken there if a later character overflows.
                        int possibleSpaceSplitIndex = -1;
                        float possibleSpaceSplitWidth = 0.0f;
                        while(currLineEndIndex < charsCount)
                        {
                            char currChar = text.charAt(currLineEndIndex);
                            // A newline ends the line and is consumed, so the next line starts
                            // after it; its width is never added.
                            if(currChar == '\n')
                            {
                                ++currLineEndIndex;
                                break;
                            }
                            else if(currChar == ' ')
                            {
                                possibleSpaceSplitIndex = currLineEndIndex;
                                possibleSpaceSplitWidth = currLineWidth;
                            }
                            float lineWidth = currLineWidth + charWidths[currLineEndIndex];
                            // Overflow uses the width truncated to int and only applies when
                            // textMaxW is positive.
                            if((int)lineWidth > textMaxW && textMaxW > 0)
                            {
                                if(possibleSpaceSplitIndex >= 0)
                                {
                                    // Breaks at the last space, then absorbs the run of spaces
                                    // after it (and one newline ending that run) into this line,
                                    // so the next line starts at a visible character. Those spaces
                                    // are trimmed again below.
                                    currLineEndIndex = possibleSpaceSplitIndex;
                                    currLineWidth = possibleSpaceSplitWidth;
                                    while(currLineEndIndex < charsCount)
                                    {
                                        char endSplitChar = text.charAt(currLineEndIndex);
                                        if(endSplitChar == '\n')
                                        {
                                            ++currLineEndIndex;
                                            break;
                                        }
                                        else if(endSplitChar != ' ')
                                        {
                                            break;
                                        }
                                        currLineWidth += charWidths[currLineEndIndex];
                                        ++currLineEndIndex;
                                    }
                                }
                                else if(currLineWidth == 0.0f)
                                {
                                    ++currLineEndIndex;
                                    currLineWidth = textMaxW;
                                }
                                break;
                            }
                            currLineWidth += charWidths[currLineEndIndex];
                            ++currLineEndIndex;
                        }
                        // A line that consumed nothing would repeat forever; setting nextFontSize
                        // to -1 abandons layout and makes the method return false.
                        if(currLineEndIndex == nextLineStartIndex)
                        {
                            nextFontSize = -1;
                            break;
                        }
                        else if(linesCount >= MaxTextLinesCount)
                        {
                            Log.e("text", "Too many lines in text");
                            nextFontSize = -1;
                            break;
                        }
                        // The next line starts after everything consumed here; the trimming below
                        // only narrows the drawn range.
                        int startLineIndex = nextLineStartIndex;
                        nextLineStartIndex = currLineEndIndex;
                        // Centred lines drop leading spaces so they do not shift the centring;
                        // left-aligned lines keep them as indentation.
                        if(alignCenter)
                        {
                            while(startLineIndex < currLineEndIndex && text.charAt(startLineIndex) == ' ')
                            {
                                currLineWidth -= charWidths[startLineIndex];
                                ++startLineIndex;
                            }
                        }
                        // Trailing spaces and a trailing newline are excluded from the drawn
                        // range. Space widths are subtracted because they were added above; the
                        // newline's width never was.
                        while(startLineIndex < currLineEndIndex)
                        {
                            char currChar = text.charAt(currLineEndIndex - 1);
                            if(currChar == ' ')
                            {
                                --currLineEndIndex;
                                currLineWidth -= charWidths[currLineEndIndex];
                            }
                            else if(currChar == '\n')
                            {
                                --currLineEndIndex;
                            }
                            else
                            {
                                break;
                            }
                        }
                        // Stores start, end and rounded-up width; textW tracks the widest line.
                        final int lineDataIndex = linesCount * 3;
                        msLineInfos[lineDataIndex + 0] = startLineIndex;
                        msLineInfos[lineDataIndex + 1] = currLineEndIndex;
                        msLineInfos[lineDataIndex + 2] = (int)Math.ceil(currLineWidth);
                        ++linesCount;
                        textW = Math.max(textW, msLineInfos[lineDataIndex + 2]);
                    }
                    // Total height rounds up once over all lines, for example 3 lines of 23.4 px
                    // give 71.
                    textH = (int)Math.ceil(linesCount * lineH);
                    // With truncation on, a too-tall block keeps as many whole lines as fit, for
                    // example 4 when the limit is 100 and lines are 23.4. The last kept line is
                    // then refilled from its start with as many characters as fit beside the
                    // ellipsis.
                    if(truncateWithEllipsis && textH > realMaxH)
                    {
                        int possibleLineCount = (int)(realMaxH / lineH);
                        // When not even one line fits, no truncation happens at this size and the
                        // loop shrinks the font instead.
                        if(possibleLineCount > 0)
                        {
                            // Measured at the current size because the ellipsis is drawn in the
                            // same paint.
                            float newWidth = msTextPaint.measureText(EllipsisText);
                            int lineDataIndex = (possibleLineCount - 1) * 3;
                            // Starts from the line's first character, not its end, and rebuilds
                            // the line's width on top of the ellipsis width.
                            int lineEndIndex = msLineInfos[lineDataIndex + 0];
                            int maxEndIndex = msLineInfos[lineDataIndex + 1];
                            while(lineEndIndex < maxEndIndex)
                            {
                                float currWidth = newWidth + charWidths[lineEndIndex];
                                if(textMaxW >= currWidth)
                                {
                                    newWidth = currWidth;
                                    lineEndIndex++;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            // Fails when the ellipsis alone is wider than textMaxW, including when
                            // textMaxW is 0; shrinking then continues.
                            if(newWidth <= textMaxW)
                            {
                                msLineInfos[lineDataIndex + 1] = lineEndIndex;
                                msLineInfos[lineDataIndex + 2] = (int)Math.ceil(newWidth);
                                linesCount = possibleLineCount;
                                textH = (int)Math.ceil(linesCount * lineH);
                                // Widest line is recomputed over the kept lines only, before the
                                // last width is negated.
                                textW = 0;
                                for(int j = 0; j < possibleLineCount; ++j)
                                {
                                    textW = Math.max(textW, msLineInfos[(j * 3) + 2]);
                                }
                                msLineInfos[lineDataIndex + 2] = -msLineInfos[lineDataIndex + 2]; // store flag that it uses ellipsis by negative sign
                                // Leaves the shrink loop at this size, since the truncated block
                                // now fits.
                                break;
                            }
                        }
                    }
                }
                while(textH > realMaxH && nextFontSize > 0);
            }
            // Reached only through the no-progress or too-many-lines cases; zero sizes make the
            // method return false.
            if(nextFontSize < 0)
            {
                textW = 0;
                textH = 0;
                Log.e("text", "Couldn't render text");
            }
            if(textW > 0 && textH > 0)
            {
                // Next power of two at or above the text size: a width of 300 gives log2 of about
                // 8.23, rounded up to 9, so 512; exactly 256 stays 256.
                int textureW = (int)Math.pow(2, Math.ceil(Math.log(textW)/Math.log(2)));
                int textureH = (int)Math.pow(2, Math.ceil(Math.log(textH)/Math.log(2)));
                // A bitmap of the right dimensions is kept, so only a size change allocates.
                if(msTextBitmap == null || msTextBitmap.getWidth() != textureW || msTextBitmap.getHeight() != textureH)
                {
                    if(msTextBitmap != null)
                    {
                        msTextBitmap.recycle();
                    }
                    // ARGB_4444 halves memory per pixel compared with ARGB_8888 at the cost of
                    // colour depth.
                    msTextBitmap = Bitmap.createBitmap(textureW, textureH, use16bit ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(msTextBitmap);
                // Clears to transparent because the reused bitmap still holds the previous text.
                msTextBitmap.eraseColor(0);
                // ascent is negative, so the first baseline sits at -ascent and glyph tops land at
                // y = 0; each further line moves down by lineH.
                float baselineOffset = -msTextPaint.ascent();
                for(int i = 0; i < linesCount; ++i)
                {
                    int lineInfoIndex = i * 3;
                    int lineStart = msLineInfos[lineInfoIndex + 0];
                    int lineEnd = msLineInfos[lineInfoIndex + 1];
                    float textWidth = msLineInfos[lineInfoIndex + 2];
                    // Decodes the negative-width ellipsis flag set during truncation.
                    boolean drawEllipsis = textWidth < 0;
                    // Empty lines, such as those from consecutive newlines, draw nothing but still
                    // take their vertical slot through i * lineH.
                    if(lineEnd > lineStart || drawEllipsis)
                    {
                        if(drawEllipsis)
                        {
                            textWidth = -textWidth;
                        }
                        float posX = 0.0f;
                        if(alignCenter)
                        {
                            // Centres within the widest line, not the texture, so the content sits
                            // in the top-left textW by textH region.
                            posX = 0.5f * (textW - textWidth);
                        }
                        float posY = baselineOffset + i * lineH;
                        if(drawEllipsis)
                        {
                            // The truncated part plus the ellipsis is drawn as a new string
                            // because the original text has no ellipsis at that position.
                            String ellText = text.substring(lineStart, lineEnd) + EllipsisText;
                            canvas.drawText(ellText, 0, ellText.length(), posX, posY, msTextPaint);
                        }
                        else
                        {
                            canvas.drawText(text, lineStart, lineEnd, posX, posY, msTextPaint);
                        }
                    }
                }
                // Hands over the shared bitmap with the content size; the next renderText erases
                // or recycles that same bitmap.
                onRenderTextComplete(msTextBitmap, textW, textH);
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Shows a modal OK dialog on the UI thread. A closeCallback of 0 means no notification;
     * otherwise onMessageBoxClosed runs on the game thread after OK is pressed.
     */
    public static void showMessageBox(final String title, final String message, final int closeCallback)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(msActivity);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        // Not cancelable, so the OK button is the only way to close it and the
                        // callback cannot be skipped by back or outside taps.
                        builder.setCancelable(false);
                        if(closeCallback == 0)
                        {
                            builder.setPositiveButton("OK", null);
                        }
                        else
                        {
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if(msActivity != null)
                                    {
                                        msActivity.runInGameThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                onMessageBoxClosed(closeCallback);
                                            }
                                        });
                                    }
                                }
                            });
                        }
						// While the game-services UI is visible and a callback was given, the
						// dialog is not shown and the callback fires at once on the game thread.
						// With no callback the dialog is shown regardless.
						if (msActivity.getGameCenter() != null && msActivity.getGameCenter().isUIVisible() && closeCallback != 0)
						{
							msActivity.runInGameThread(new Runnable()
							{
								@Override
								public void run()
								{
									onMessageBoxClosed(closeCallback);
								}
							});
						}
						else
						{
							builder.show();
						}
                    }
                }
            });
        }
    }

    /**
     * Builds and starts a new DownloadTask on the UI thread for every call, passing the arguments
     * through unchanged; nothing is started while no activity is attached.
     */
    public static void loadDataFromURLAsync(final String url, final int completeCallbackAddress, final int progressCallbackAddress, final int streamCallback, final String params)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadTask task = new DownloadTask(url, completeCallbackAddress, progressCallbackAddress, streamCallback, params);
                    task.execute();
                }
            });
        }
    }

    /**
     * Same pattern as loadDataFromURLAsync, with a RequestDataSizeTask.
     */
    public static void requestDataSizeFromURLAsync(final String url, final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RequestDataSizeTask task = new RequestDataSizeTask(url, completeCallbackAddress);
                    task.execute();
                }
            });
        }
    }

    /**
     * Same pattern, with a SendTask carrying the caller's byte array.
     */
    public static void sendDataAsync(final String url, final byte[] data, final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    SendTask task = new SendTask(url, data, completeCallbackAddress);
                    task.execute();
                }
            });
        }
    }

    /**
     * With requestOnly the URL goes to a URLRequestTask started on the UI thread; otherwise an
     * ACTION_VIEW intent is started directly on the calling thread.
     */
    public static void openURL(final String url, boolean requestOnly)
    {
        if(msActivity != null)
        {
            if(requestOnly)
            {
                msActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        URLRequestTask task = new URLRequestTask();
                        task.execute(url);
                    }
                });
            }
            else
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                msActivity.startActivity(i);
            }
        }
    }

    /**
     * true only means the chooser was launched; it says nothing about whether a message was sent.
     */
    public static boolean sendEmail(String address, String subject, String message)
    {
        boolean result = false;
        if(msActivity != null)
        {
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type makes the chooser offer email-capable applications.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, message);
            msActivity.startActivity(Intent.createChooser(i, "Select email application."));
            result = true;
        }
        return result;
    }

    /**
     * Forwarded on the calling thread, unlike the methods that post to the UI thread.
     */
    public static void onInitialLoadingComplete()
    {
        if(msActivity != null)
        {
            msActivity.onInitialLoadingComplete();
        }
    }

    /**
     * Forwarded on the calling thread; percent is passed through unchanged.
     */
    public static void onInitialLoadingProgress(int percent)
    {
        if(msActivity != null)
        {
            msActivity.onInitialLoadingProgress(percent);
        }
    }

    /**
     * Runs on the UI thread, posted by createTextField. Adds a MyTextField at (x, y) with width w
     * inside the layout named "id.myLayout", re-centres it vertically in h after its first layout,
     * then focuses it with a simulated tap and brings it to front.
     */
    public static void createTextFieldImpl(final int x, final int y, final int w, final int h, final String fontName, final int fontSize, final int maxLen, final String defStr, final int textColor,
                                           final int listener, final int keyboardType, final boolean alignCenter, final boolean constranedBySize, final boolean capitalize)
    {
        if(msActivity != null)
        {
            // msFonts must already be filled by initFonts.
            Typeface font = msFonts.get(fontName);
            final MyTextField tv = new MyTextField(msActivity, font, fontSize, maxLen, defStr, textColor, listener, keyboardType, alignCenter, constranedBySize, capitalize);
            RelativeLayout rl = (RelativeLayout)msActivity.findViewById(msActivity.getRValue("id.myLayout"));
            // Height is left to the view; h is used only for vertical centring once the real
            // height is known.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            rl.addView(tv, layoutParams);
            final ViewTreeObserver vto = tv.getViewTreeObserver();
            final ViewTreeObserver.OnGlobalLayoutListener listen = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    int tvH = tv.getHeight();
                    // Integer centring offset: h 60 and a view 40 tall add 10 to the top margin; a
                    // view taller than h gets a negative offset and moves up.
                    layoutParams.topMargin += ((h - tvH) / 2);
                    tv.setLayoutParams(layoutParams);
                    // Removed after the first layout so the offset is applied once, not on every
                    // later layout pass.
                    vto.removeGlobalOnLayoutListener(this);
                }
            };
            vto.addOnGlobalLayoutListener(listen);
            // new Handler() binds to this thread's looper, the UI thread here, so the delayed
            // steps run there after 200 ms.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // simulate a tap on the field
                    tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    tv.selectAll();
                    // A further 500 ms delay before raising the field.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            tv.bringToFront(); // put the field above the other views
                        }
                    }, 500);
                }
            }, 200);
        }
    }

    /**
     * true means the removal was posted, not that a field existed or was removed.
     */
    public static boolean removeTextFieldForced()
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MyTextField.removeForced();
                }
            });
            res = true;
        }
        return res;
    }

    /**
     * Posts createTextFieldImpl to the UI thread; true only means it was posted.
     */
    public static boolean createTextField(final int x, final int y, final int w, final int h, final String fontName, final int fontSize, final int maxLen, final String defStr, 
    		final int textColor, final int listener, final int keyboardType, final boolean alignCenter, final boolean constranedBySize, final boolean capitalize, final boolean attachToKeyboard)
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    createTextFieldImpl(x, y, w, h, fontName, fontSize, maxLen, defStr, textColor, listener, keyboardType, alignCenter, constranedBySize, capitalize);
                }
            });
            res = true;
        }
        return res;
    }

    /**
     * Each purchase method posts its call to the purchase centre on the UI thread and returns true
     * once posted; the outcome arrives later through the callback address.
     */
    public static boolean purchaseRequestProductInfo(final String[] products, final int finishCallbackAddress)
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getPurchaseCenter().requestProductInfo(products, finishCallbackAddress);
                    }
                }
            });
            res = true;
        }

        return res;
    }

    /**
     * Same posting pattern, starting a purchase of one product.
     */
    public static boolean purchaseStart(final String product, final String itemName, final int finishCallbackAddress)
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getPurchaseCenter().startPurchase(product, itemName, finishCallbackAddress);
                    }
                }
            });
            res = true;
        }

        return res;
    }

    /**
     * Same posting pattern, consuming a purchased product.
     */
    public static boolean purchaseConsume(final String product, final String itemName, final int finishCallbackAddress)
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getPurchaseCenter().consumePurchase(product, itemName, finishCallbackAddress);
                    }
                }
            });
            res = true;
        }

        return res;
    }

    /**
     * Same posting pattern, restoring earlier purchases.
     */
    public static boolean purchaseRestore(final int finishCallbackAddress)
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getPurchaseCenter().restorePurchases(finishCallbackAddress);
                    }
                }
            });
            res = true;
        }

        return res;
    }

    /**
     * Same posting pattern, starting a subscription.
     */
    public static boolean purchaseSubscribe(final String product, final String itemName, final int finishCallbackAddress)
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getPurchaseCenter().startSubscribe(product, itemName, finishCallbackAddress);
                    }
                }
            });
            res = true;
        }

        return res;
    }

    /**
     * Same posting pattern, handing over purchases not yet collected.
     */
    public static boolean purchaseCollectForgotten(final int finishCallbackAddress)
    {
        boolean res;
        if(msActivity == null)
        {
            res = false;
        }
        else
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getPurchaseCenter().collectForgotten(finishCallbackAddress);
                    }
                }
            });
            res = true;
        }

        return res;
    }

    /**
     * Posted to the UI thread; the flag goes straight to setSleepModeEnable.
     */
    public static void deviceBGModeEnable(final boolean e)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.setSleepModeEnable(e);
                    }
                }
            });
        }
    }

    public static void nativeCrashed()
    {
        if(msActivity == null)
        {
        }
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile, 0 for neither. Wi-Fi wins when both are up, CONNECTING
     * counts as up, and with no activity the result is 0.
     */
    public static int getNetType()
    {
        NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
        NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;

        if(msActivity != null)
        {
            ConnectivityManager conMan = (ConnectivityManager)msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo[] infos = conMan.getAllNetworkInfo();
            if(infos != null)
            {
                // When several entries share a type, the last one in the array decides that type's
                // state.
                for(int i = 0; i < infos.length; ++i)
                {
                    if(infos[i].getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        wifiState = infos[i].getState();
                    }
                    else if(infos[i].getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        mobileState = infos[i].getState();
                    }
                }
            }
        }

        int res;
        if(wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)
        {
            res = 1;
        }
        else if(mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING)
        {
            res = 2;
        }
        else
        {
            res = 0;
        }

        return res;
    }

    public static void exitApp()
    {
        if(msActivity != null)
        {
            msActivity.finish();
        }
    }

    /**
     * Returns one device value per code: 0 model, 1 the fixed "androidOS", 2 OS release, 3
     * time-zone id, 4 UTC offset in hours, 5 language_country, 6 bundle id, 7 manufacturer, 8
     * country. Any other code gives "".
     */
    public static String getPlatformParam(int param)
    {
		String str = "";

		if (param == 0)
		{
			str = Build.MODEL;
		}
		else if (param == 1)
		{
			str = "androidOS";
		}
		else if (param == 2)
		{
			str = Build.VERSION.RELEASE;
		}
		else if (param == 3)
		{
			str = TimeZone.getDefault().getID();
		}
		else if (param == 4)
		{
			TimeZone tz = TimeZone.getDefault();
			int gmtOffset = tz.getRawOffset();

			// Uses the raw offset, which leaves out daylight saving, and TimeUnit.convert
			// truncates toward zero: +5:30 gives "+5", -3:30 gives "-3", and 0 gives "+0".
			int hours = (int)TimeUnit.HOURS.convert(gmtOffset, TimeUnit.MILLISECONDS);
			str = String.format("%s%d", hours < 0 ? "" : "+", hours);
		}
		else if (param == 5)
		{
			str = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		}
		else if (param == 6) // Bundle ID
		{
			try
			{
				// Goes through AMTActivity.get() rather than msActivity, and a failure is returned
				// as an "Error:" string instead of thrown.
				str = AMTActivity.get().getBundleID();
			}
			catch (Exception e)
			{
				AMTActivity.log("AMTRoot", "Fail to get platform param for Bundle ID: " + e.toString());
				str = "Error:" + e.toString();
			}
		}
		else if (param == 7) // Manufacturer
		{
			str = Build.MANUFACTURER;
		}
		else if (param == 8) // get Country Code - ISO 3166 2-letter country code.
		{
			str = Locale.getDefault().getCountry();
		}

        // Every non-null result has its parentheses turned into square brackets, so "Model (2)"
        // becomes "Model [2]".
        if(str != null)
        {
            str = str.replace('(', '[');
            str = str.replace(')', ']');
        }

        return str;
    }

    /**
     * The ad methods below follow one pattern: post to the UI thread, check the activity again,
     * then call its ad centre with the caller's arguments.
     */
    public static void prepareAd(final int[] services, final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getAdCenter().prepareAd(services, completeCallbackAddress);
                    }
                }
            });
        }
    }

    public static void showAd(final int defMoney, final int[] services, final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getAdCenter().showAd(defMoney, services, completeCallbackAddress);
                    }
                }
            });
        }
    }

    public static void showAdWithoutReward(final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getAdCenter().showAdWithoutReward(completeCallbackAddress);
                    }
                }
            });
        }
    }

    public static void setAdRewardCallback(final int rewardCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getAdCenter().setRewardCallback(rewardCallbackAddress);
                    }
                }
            });
        }
    }

    /**
     * The Facebook methods below follow the same posting pattern, calling the activity's Facebook
     * manager.
     */
    public static void facebookAction(final int action, final String params, final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getFacebookManager().doAction(action, params, completeCallbackAddress);
                    }
                }
            });
        }
    }

    public static void facebookGetFriends(final int friendsGameStatus, final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getFacebookManager().getFriends(friendsGameStatus, completeCallbackAddress);
                    }
                }
            });
        }
    }

    public static void facebookInviteFriendsToGame(final String inviteText, final String friendsIds, final int completeCallbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getFacebookManager().inviteFriendsToGame(inviteText, friendsIds, completeCallbackAddress);
                    }
                }
            });
        }
    }

    public static void facebookLogPurchase(final double usdAmount, final String item)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.getFacebookManager().logPurchase(usdAmount, item);
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously on the calling thread, unlike the posted ad calls; "" when no activity is
     * attached.
     */
    public static String appsFlyerGetUID()
    {
        return msActivity == null ? "" : msActivity.getAdCenter().appsFlyerGetUID();
    }

    /**
     * Posted so the dialog is shown or hidden on the UI thread.
     */
    public static void setWaitDialogVisible(final boolean v)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        msActivity.setWaitDialogVisible(v);
                    }
                }
            });
        }
    }

    /**
     * Needs no activity; reads the process default locale.
     */
    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Synchronous; false without an activity, otherwise whatever createSharedContext reports.
     */
    public static boolean createContextForLoading()
    {
        return msActivity == null ? false : ContextFactory.createSharedContext();
    }

    /**
     * Counterpart of createContextForLoading, with the same false result when no activity is
     * attached.
     */
    public static boolean releaseContextForLoading()
    {
        return msActivity == null ? false : ContextFactory.releaseSharedContext();
    }

    /**
     * Registers with the application context rather than the activity, on the UI thread.
     */
    public static void registerForPushNotification(final int callback)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null)
                    {
                        C2DMReceiver.register(msActivity.getApplicationContext(), callback);
                    }
                }
            });
        }
    }

    /**
     * false without an activity; otherwise the result of LocalNotification.schedule.
     */
    public static boolean scheduleLocalNotification(String message, String action, int delaySeconds, int tag, boolean withSound, boolean withVibrate, String icon)
    {
        return msActivity == null ? false : LocalNotification.schedule(message, delaySeconds, tag, withSound, withVibrate, icon);
    }

    /**
     * Runs whether or not an activity is attached.
     */
    public static void cancelLocalNotification(int tag)
    {
        LocalNotification.cancel(tag);
    }

    /**
     * Runs whether or not an activity is attached.
     */
    public static void cancelAllLocalNotifications()
    {
        LocalNotification.cancelAll();
    }

    /**
     * The game-services methods also check getGameCenter, since the activity may have none.
     */
    public static void gameCenterSetStatusChecker(final int callbackAddress)
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null && msActivity.getGameCenter() != null)
                    {
                        msActivity.getGameCenter().setLoggedInStatusCallbackAddress(callbackAddress);
                    }
                }
            });
        }
    }

    public static void gameCenterLogin()
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null && msActivity.getGameCenter() != null)
                    {
                        msActivity.getGameCenter().login();
                    }
                }
            });
        }
    }

    public static void gameCenterLogout()
    {
        if(msActivity != null)
        {
            msActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(msActivity != null && msActivity.getGameCenter() != null)
                    {
                        msActivity.getGameCenter().logout();
                    }
                }
            });
        }
    }

    /**
     * The queries from here on run synchronously on the calling thread and return false or "" when
     * there is no activity or no game centre.
     */
    public static boolean gameCenterIsLoggedIn()
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().isLoggedIn();
    }

    public static boolean gameCenterIsSupported()
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().isSupported();
    }

    public static String gameCenterGetPlayerName()
    {
        return msActivity == null || msActivity.getGameCenter() == null ? "" : msActivity.getGameCenter().getPlayerName();
    }

    public static String gameCenterGetPlayerId()
    {
        return msActivity == null || msActivity.getGameCenter() == null ? "" : msActivity.getGameCenter().getPlayerId();
    }

    /**
     * Starts a request; the friends list arrives later through the callback address.
     */
    public static boolean gameCenterGetFriends(final int callbackAddress)
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().requestFriends(callbackAddress);
    }

    public static boolean gameCenterLoadAchievements(final int callbackAddress)
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().loadAchievements(callbackAddress);
    }

    public static boolean gameCenterUpdateAchievementProgress(final String achievementId, final double progress, final int callbackAddress)
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().updateAchievementProgress(achievementId, progress, callbackAddress);
    }

    public static boolean gameCenterShowAchievementsUI()
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().showAchievementsUI();
    }

    public static boolean gameCenterSubmitScoreToLeaderboard(final long score, final String leaderboardId)
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().submitScoreToLeaderboard(score, leaderboardId);
    }

    public static boolean gameCenterShowLeaderboardsUI(final String concreteLeaderboardId)
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().showLeaderboardsUI(concreteLeaderboardId);
    }

    /**
     * Synchronous call whose completion is reported through callbackAddress; false means it was
     * not started.
     */
    public static boolean gameCenterSaveGame(final byte[] data, final String saveName, final int callbackAddress)
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().saveData(data, saveName, callbackAddress);
    }

    public static boolean gameCenterLoadGame(final String saveName, final int callbackAddress)
    {
        return msActivity == null || msActivity.getGameCenter() == null ? false : msActivity.getGameCenter().loadData(saveName, callbackAddress);
    }

    /**
     * Reads the first line of /proc/meminfo, such as "MemTotal:   1848332 kB"; splitting at " kB"
     * and then at spaces leaves 1848332 as the last token. An IOException returns 716800 kB.
     */
    public static long getTotalRAMkB()
    {
        long result;

        try
        {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            Log.w("memory", load);
            String[] trm = load.split(" kB")[0].split(" ");
            result = Integer.parseInt(trm[trm.length - 1]);
            reader.close();
        }
        catch (IOException e)
        {
            AMTActivity.log("AMTRoot", "Fail to get RAM size!!! Default size is 1GB.");
            result = 716800;
        }

        return result;
    }

    /**
     * Returns cpu0's maximum frequency as the raw first line of the sysfs file, or "" when the
     * file cannot be read.
     */
    public static String getCpuFrequency()
    {
        String cpuFreq = "";

        try
        {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            cpuFreq = reader.readLine();
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return cpuFreq;
    }


    /**
     * Free bytes equal available blocks times block size. -1 signals an error, distinct from a
     * full volume's 0.
     */
    @SuppressLint("NewApi")
	public static long getAvailableStorageSpace(String path)
    {
    	long freeSpace = 0;
    	
	    try
	    {
	    	StatFs stat = new StatFs(path);
	    	
	    	// API 18 and later expose long-valued block counts directly.
	    	if (Build.VERSION.SDK_INT >= 18)
	    	{
                freeSpace = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
	    	}
	    	else
	    	{	    	
	            // The cast makes the multiplication run in long: 2,000,000 blocks of 4096 bytes is
	            // 8,192,000,000, beyond int range.
	            freeSpace = ((long)stat.getAvailableBlocks() * stat.getBlockSize());	    	
	    	}
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        
	        AMTActivity.log("AMTRoot", "Exception occured while getting available storage space: " + e.toString());
	        
	        freeSpace = -1;
	    }
	    
	    return freeSpace;
    }
    
    /**
     * Implemented in native code through JNI. In this class renderText calls onRenderTextComplete
     * and showMessageBox calls onMessageBoxClosed with the callback address it was given.
     */
    public static native boolean init(String workPath, String updatePath, String locale, String bundle, String osversion, String model, String hwdevice, String apiLevel, float dpi, boolean needPowerExtension, boolean needVolumeExtension);

    public static native void process();

    public static native void shutdown();

    public static native void onSurfaceChanged(int width, int height);

    /**
     * Coordinates come as parallel arrays with separate counts, one entry per pointer.
     */
    public static native void onInputEvent(float[] xs, int xCount, float[] ys, int yCount, int event);

    public static native void onTextEntered(String text, int cursorPos, boolean enter);

    public static native void onResumeForeground();

    public static native void onEnterBackground();

    public static native void onDownloadComplete(String url, int callbackAddress, byte[] data, int dataLen);

    public static native boolean onDownloadProgress(String url, int callbackAddress, int currSize, int totalSize);

    public static native boolean onDownloadStreaming(String url, int callbackAddress, byte[] data, int dataLen);

    public static native void onRequestDataSizeComplete(String url, int size, int callbackAddress);

    public static native void onSendComplete(byte[] data, int dataLen, int callbackAddress);

    /**
     * Receives the shared text bitmap plus the real text width and height, which can be smaller
     * than the bitmap.
     */
    public static native void onRenderTextComplete(Bitmap bitmap, int w, int h);

    /**
     * Called on the game thread with the closeCallback given to showMessageBox.
     */
    public static native void onMessageBoxClosed(int callbackAddress);

    public static native void onReceivePushNotification(String msg);

    public static native void onRegisterPushNotification(boolean success, String errorMsg, int callbackAddress);

    public static native void onReceiveLocalNotification(int tag);

    public static native void onPurchaseRequestProductInfoFinish(String[] states, String[] titles, String[] descriptions, int callbackAddress);

    public static native void onPurchaseFinish(String[] states, int[] errors, String[] products, byte[][] receipts, int callbackAddress);

    public static native void onPurchaseConsumed(String state, boolean isOk, String error, int callbackAddress);

    public static native void onBackBtnPressed();

    public static native void onActivate();
	
    public static native void onDeactivate();
	
    public static native void onAdPrepared(int serviceType, boolean isSuccess, int callbackAddress);

    public static native void onAdReward(int service, int rewardPoints, int callbackAddress);
	
	public static native String getVerifyReceiptUrl();

    public static native void onFacebookResult(int action, boolean result, int callbackAddress, byte[] data, int dataLength);

    public static native int multiplayerNeedRunInBg();

    public static native boolean isAmazonBuild();

    public static native String getAdServiceParams(int serviceType);

    public static native void onGameCenterGetFriendsComplete(String friendsStr, int callbackAddress);

    public static native void onGameCenterLoadAchievementsComplete(boolean success, String[] ids, String[] titles, String[] descriptions, double[] progress, boolean[] hidden, boolean[] unlocked, int callbackAddress);

    public static native void onGameCenterAchievementUpdated(boolean success, String achievementId, int callbackAddress);

    public static native void onGameCenterLoggedInStatusChanged(boolean loggedIn, boolean supported, int callbackAddress);

    public static native void onGameCenterSaveGameFinished(boolean success, String conflictDataId, int callbackAddress);

    public static native void onGameCenterLoadGameFinished(byte[] data, String conflictDataId, int callbackAddress);
}
