/*
 * Tests the engine's screen features under native graphics: text rendering into bitmaps, the text
 * field, message and wait dialogs, the loading bar, multi-touch input and keeping the screen on.
 * Rendered sizes are compared with sizes measured by a local TextPaint, so the expected widths and
 * heights hold only while that paint matches how the text is drawn. Touch tests build MotionEvents
 * with explicit pointer ids and read the arrays the engine receives: eight floats, an x and y for
 * each of four slots, with -1 marking an empty slot.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.InputType;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evriren.engine.ShadowAMTRoot;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest extends EngineTestCase
{
    /**
     * Shared by the helpers; height sets only the size, so it reuses the anti-alias, subpixel and
     * typeface settings from the last width call.
     */
    TextPaint paint = new TextPaint();

    @Before
    public void open()
    {
        start();
    }

    /**
     * The callback carries the bitmap, the text width and height; the bitmap width is the text
     * width rounded up to a power of two, so 100 gives highestOneBit(99) * 2 = 128 and 128 stays
     * 128.
     */
    ShadowAMTRoot.Call render(String text, int maxW, int size, int maxH, boolean center, boolean ellipsis) throws Exception
    {
        // Counting earlier callbacks lets this render's callback be picked by index.
        int before = ShadowAMTRoot.calls("onRenderTextComplete").size();
        assertTrue(AMTRoot.renderText(text.getBytes("UTF-8"), false, maxW, "none", size, 0xFFFFFF, 0, maxH, center, false, ellipsis));
        ShadowAMTRoot.Call call = ShadowAMTRoot.calls("onRenderTextComplete").get(before);
        Bitmap bitmap = (Bitmap)call.arg(0);
        assertEquals(Integer.highestOneBit((Integer)call.arg(1) - 1) * 2, bitmap.getWidth());
        return call;
    }

    int width(String text, int size)
    {
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(size);
        // Rounds the measured width up to whole pixels.
        return (int)Math.ceil(paint.measureText(text));
    }

    int height(int lines, int size)
    {
        paint.setTextSize(size);
        // Multiplies font spacing by the line count and rounds once, not per line.
        return (int)Math.ceil(lines * paint.getFontSpacing());
    }

    @Test
    public void renderTextWrapsCentersTruncatesAndShrinks() throws Exception
    {
        // One pixel less than the full width forces a wrap at the space: the result is as wide as
        // the wider word and two lines tall.
        int maxW = width("alpha beta", 20) - 1;
        ShadowAMTRoot.Call wrapped = render("alpha beta", maxW, 20, 0, true, false);
        assertEquals(Math.max(width("alpha", 20), width("beta", 20)), wrapped.arg(1));
        assertEquals(height(2, 20), wrapped.arg(2));

        // Three lines with room for two and ellipsis on: two lines high, the width matching "beta
        // gamma..." within one pixel.
        ShadowAMTRoot.Call truncated = render("alpha\nbeta gamma\ndelta", 1000, 20, height(2, 20), false, true);
        assertEquals(height(2, 20), truncated.arg(2));
        assertEquals(width("beta gamma...", 20), (Integer)truncated.arg(1), 1);

        // Size-40 text in a box one size-30 line tall is shrunk until it fits, so the width drops
        // below the size-40 width.
        ShadowAMTRoot.Call shrunk = render("alpha", 1000, 40, height(1, 30), false, false);
        assertTrue((Integer)shrunk.arg(2) <= height(1, 30));
        assertTrue((Integer)shrunk.arg(1) < width("alpha", 40));

        // Empty text is refused, and so is 130 lines of "a"; only the three renders above produced
        // callbacks.
        assertFalse(AMTRoot.renderText(new byte[0], false, 100, "none", 20, 0, 0, 0, false, false, false));
        assertFalse(AMTRoot.renderText(new String(new char[130]).replace("\0", "a\n").getBytes("UTF-8"), false, 100, "none", 20, 0, 0, 0, false, false, false));
        assertEquals(3, ShadowAMTRoot.calls("onRenderTextComplete").size());
    }

    MyTextField field(int listener)
    {
        AMTRoot.createTextField(10, 20, 200, 60, "none", 20, 0, "Hello", 0xFF000000, listener, 0, false, false, false, false);
        // Runs main-looper tasks due within the next 800 ms, so delayed work from createTextField
        // has run before the current field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return MyTextField.msCurrentTextField;
    }

    @Test
    public void textFieldReportsDoneAndBackAndIsRemovedSilently()
    {
        RelativeLayout layout = (RelativeLayout)activity.findViewById(R.id.myLayout);
        MyTextField field = field(400);
        assertEquals(layout, field.getParent());
        assertEquals(10, ((RelativeLayout.LayoutParams)field.getLayoutParams()).leftMargin);
        assertEquals("Hello", field.getText().toString());
        field.setText("Ann");
        // Done reports the typed text, listener id and true, and takes the field out of the
        // layout.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("onTextEntered[Ann, 400, true]", engine("onTextEntered").toString());
        assertNull(field.getParent());

        field = field(401);
        // Back reports the original text with false.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("onTextEntered[Hello, 401, false]", engine("onTextEntered", 2).toString());

        field = field(402);
        // Forced removal takes the field out without an onTextEntered call, so the count stays at
        // two.
        assertTrue(AMTRoot.removeTextFieldForced());
        idle();
        assertNull(field.getParent());
        assertEquals(2, ShadowAMTRoot.calls("onTextEntered").size());

        // Email (2) and URI (4) fields are text fields, so the soft keyboard types into them.
        for (int keyboardType : new int[]{2, 4})
        {
            AMTRoot.createTextField(10, 20, 200, 60, "none", 20, 0, "", 0xFF000000, 0, keyboardType, false, false, false, false);
            idle();
            assertEquals(InputType.TYPE_CLASS_TEXT, MyTextField.msCurrentTextField.getInputType() & InputType.TYPE_MASK_CLASS);
        }
    }

    @Test
    public void dialogsAndLoadingProgress()
    {
        AMTRoot.showMessageBox("Title", "Message", 410);
        idle();
        AlertDialog box = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Title", shadowOf(box).getTitle().toString());
        assertEquals("Message", shadowOf(box).getMessage().toString());
        // Clicking OK reports the box's id; a box opened with id 0 reports nothing when closed.
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(410, engine("onMessageBoxClosed").arg(0));
        AMTRoot.showMessageBox("Title", "Message", 0);
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ShadowAMTRoot.calls("onMessageBoxClosed").size());

        // The wait dialog is shown and hidden through the looper, so each change is checked after
        // idle().
        AMTRoot.setWaitDialogVisible(true);
        idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        AMTRoot.setWaitDialogVisible(false);
        idle();
        assertFalse(wait.isShowing());

        ProgressBar bar = (ProgressBar)activity.findViewById(R.id.loadingBar);
        // Progress goes straight into the bar, and completion hides it with GONE.
        AMTRoot.onInitialLoadingProgress(40);
        assertEquals(40, bar.getProgress());
        AMTRoot.onInitialLoadingComplete();
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * One pointer per x,y pair with ids counting up from firstId; for pointer actions, the index
     * in the action's upper bits names the pointer that changed.
     */
    MotionEvent touch(int action, int firstId, float... xy)
    {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerTouchAndKeepingTheScreenOn()
    {
        // Down, second finger down, move, lift finger 1: the second call holds only the changed
        // pointer in arg 0, all current pointers in arg 2, and in arg 4 0 for down, 1 for move and
        // 2 for up.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 30, 40));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 31, 41));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 31, 41));
        ShadowAMTRoot.Call down = engine("onInputEvent", 2);
        assertArrayEquals(new float[]{-1, -1, 30, 40, -1, -1, -1, -1}, (float[])down.arg(0), 0);
        assertArrayEquals(new float[]{10, 20, 30, 40, -1, -1, -1, -1}, (float[])down.arg(2), 0);
        assertEquals(0, down.arg(4));
        ShadowAMTRoot.Call move = engine("onInputEvent", 3);
        assertArrayEquals(new float[]{11, 21, 31, 41, -1, -1, -1, -1}, (float[])move.arg(0), 0);
        assertEquals(1, move.arg(4));
        ShadowAMTRoot.Call up = engine("onInputEvent", 4);
        assertArrayEquals(new float[]{-1, -1, 31, 41, -1, -1, -1, -1}, (float[])up.arg(0), 0);
        assertEquals(2, up.arg(4));

        // Finger 1 comes back and finger 0 lifts: finger 1 stays in its own slot of the current list.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 50, 60));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 11, 21, 50, 60));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 51, 61));
        assertArrayEquals(new float[]{-1, -1, 51, 61, -1, -1, -1, -1}, (float[])engine("onInputEvent", 7).arg(2), 0);

        // A cancel with two fingers down ends the gesture: a new touch sees only itself.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 0, 1, 2, 51, 61));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 1, 2, 51, 61));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 5, 6));
        assertArrayEquals(new float[]{5, 6, -1, -1, -1, -1, -1, -1}, (float[])engine("onInputEvent", 10).arg(2), 0);

        // false sets FLAG_KEEP_SCREEN_ON and true clears it; each flag is checked after idle() has
        // run the posted change.
        AMTRoot.deviceBGModeEnable(false);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AMTRoot.deviceBGModeEnable(true);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
