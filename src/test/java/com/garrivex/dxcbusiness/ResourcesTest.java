/*
 * Robolectric tests that check the app's generated resource table against the resources it names:
 * every R field resolves to an entry of the same name, and strings, colors and dimensions read
 * back. They also check that the manifest theme and the dialog style apply, that each layout
 * inflates with ids on framework views whose class fits the id's name, that drawables, animations
 * and raw files load, and that a styleable's attributes parse. setUp builds a fresh activity
 * before each test, and every test reads through that activity and its Resources.
 */
package com.garrivex.dxcbusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 29)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ResourcesTest {
    /** The framework view that an id's name calls for: the first pattern that matches the whole name. */
    private static final String[][] KINDS = {
        {"(?i).*webview", "android.webkit.WebView"},
        {".*preview_view", "android.view.SurfaceView"},
        {"(?i).*checkbox.?", "android.widget.CheckBox"},
        {".*(Progress|progress|percent)", "android.widget.ProgressBar"},
        {".*(Edit|search_query)", "android.widget.EditText"},
        {"(?i).*(list|grid)(view.?)?", "android.widget.AbsListView"},
        {".*(button.?|Btn|action_.)", "android.widget.Button"},
        {".*(text|Text|title|Title|txt|textview|Name|remark|message|catalog)", "android.widget.TextView"},
        {".*(layout|Layout.?|Container|group|frame|left_back|right_back|front|root|topbar|mainView|content_view)",
            "android.view.ViewGroup"},
    };

    private Activity activity;
    private Resources res;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so setContentView and
        // showing a dialog work on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        res = activity.getResources();
    }

    @Test
    public void everyFieldOfRNamesItsOwnResource() throws Exception {
        // Each nested class of R, such as R.string or R.id, is checked on its own, with last
        // holding the highest id seen in that class.
        for (Class<?> type : R.class.getClasses()) {
            int last = 0;
            for (Field field : type.getFields()) {
                // An int field of R.styleable is an index into the int[] named by the text before
                // its first underscore. For example, SwipeListView2_swipeMode2 splits into
                // SwipeListView2 and swipeMode2, and the attr at that index must be named
                // attr/swipeMode2.
                if (type == R.styleable.class && field.getType() == int.class) {
                    String[] parts = field.getName().split("_", 2);
                    int[] attrs = (int[]) R.styleable.class.getField(parts[0]).get(null);
                    assertEquals("attr/" + parts[1], name(attrs[field.getInt(null)]));
                } else if (type != R.styleable.class) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), name(field.getInt(null)));
                    last = Math.max(last, field.getInt(null));
                }
            }
            // Ids within a type are numbered one after another, so the id just past the highest
            // must not resolve. getResourceName's NotFoundException is the expected outcome and is
            // swallowed, while fail's AssertionError is not caught. When last is 0, as for
            // R.styleable, the check is skipped.
            if (last != 0) {
                try {
                    fail("a resource beyond R's: " + name(last + 1));
                } catch (Resources.NotFoundException expected) {
                }
            }
        }
    }

    /**
     * getResourceName gives package:type/entry, so removing the package prefix leaves type/entry,
     * the form the test above compares against.
     */
    private String name(int id) {
        return res.getResourceName(id).replace("com.garrivex.dxcbusiness:", "");
    }

    @Test
    public void valuesReadBack() throws Exception {
        for (Field field : R.string.class.getFields()) {
            // Every string must be longer than one character.
            assertTrue(field.getName(), res.getString(field.getInt(null)).length() > 1);
        }
        assertEquals("Call work fax", res.getString(R.string.contacts_call_fax_work));
        assertEquals(Color.WHITE, res.getColor(R.color.TextColorWhite, null));
        // 0xcc000000 is black with alpha 0xcc, and as a negative int it equals getColor's packed
        // ARGB value.
        assertEquals(0xcc000000, res.getColor(R.color.ToastBgColor, null));
        for (Field field : R.dimen.class.getFields()) {
            // Every dimension must be positive.
            assertTrue(field.getName(), res.getDimension(field.getInt(null)) > 0);
        }
    }

    @Test
    public void applicationAndThemesApply() {
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
        assertEquals(R.drawable.uz_icon, activity.getApplicationInfo().icon);
        assertEquals("Business", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        // With references left unresolved, data holds the referenced resource id, so AppTheme must
        // point windowBackground at the same resource as Theme_Light.
        assertEquals(resolve(android.R.style.Theme_Light, android.R.attr.windowBackground),
                resolve(R.style.AppTheme, android.R.attr.windowBackground));
        // Resource booleans are stored as 0 for false and -1 for true.
        assertEquals(0, resolve(R.style.AppTheme, android.R.attr.windowIsFloating));
        assertEquals(-1, resolve(R.style.mo_alipay_AlertDialog, android.R.attr.windowIsFloating));

        Dialog dialog = new Dialog(activity, R.style.mo_alipay_AlertDialog);
        dialog.setContentView(R.layout.mo_alipay_dialog_alert);
        dialog.show();
        assertTrue(dialog.findViewById(R.id.mo_alipay_dialog_message) instanceof TextView);
    }

    /**
     * Resolves the attribute in a theme wrapped around the activity, fails if the theme does not
     * define it, and returns the raw data without following references.
     */
    private int resolve(int theme, int attr) {
        TypedValue value = new TypedValue();
        assertTrue(new ContextThemeWrapper(activity, theme).getTheme().resolveAttribute(attr, value, false));
        return value.data;
    }

    @Test
    public void everyLayoutInflatesWithItsViews() throws Exception {
        // Maps view id to view across all layouts. A later layout overwrites an earlier view with
        // the same id, and views without an id share the key View.NO_ID.
        Map<Integer, View> found = new HashMap<>();
        for (Field field : R.layout.class.getFields()) {
            // setContentView replaces the whole content, so the tree collected each time is that
            // layout's alone.
            activity.setContentView(field.getInt(null));
            collect(activity.findViewById(android.R.id.content), found);
        }
        for (Field field : R.id.class.getFields()) {
            // Ids numbered below R.id.rl_root are not checked.
            if (field.getInt(null) < R.id.rl_root) {
                continue;
            }
            View view = found.get(field.getInt(null));
            assertTrue(field.getName(), view != null && view.getClass().getName().startsWith("android."));
            // The first pattern that matches the whole id name decides the class, and ids matching
            // no pattern only need to exist. For example, mo_alipay_dialog_message matches none of
            // the earlier patterns but ends in message, so it must be a TextView.
            for (String[] kind : KINDS) {
                if (field.getName().matches(kind[0])) {
                    assertTrue(field.getName() + " is a " + view.getClass().getName(),
                            Class.forName(kind[1]).isInstance(view));
                    break;
                }
            }
        }
        activity.setContentView(R.layout.activity_scanner);
        assertNotNull(activity.findViewById(R.id.mo_fnscanner_preview_view));
    }

    /**
     * Walks depth-first. The instanceof test comes before the cast in the loop condition, so a
     * leaf view adds only itself.
     */
    private static void collect(View view, Map<Integer, View> found) {
        found.put(view.getId(), view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void drawablesAnimationsAndRawFilesLoad() throws Exception {
        for (Field field : R.drawable.class.getFields()) {
            // Every drawable must load as a bitmap.
            assertTrue(field.getName(), res.getDrawable(field.getInt(null), null) instanceof BitmapDrawable);
        }
        // In Matrix.getValues order, index 5 is the y translation and index 0 is the x scale. This
        // one must start 100 px down and end at 0.
        assertMoves(R.anim.slide_in_from_bottom2, TranslateAnimation.class, 5, 100, 0);
        assertMoves(R.anim.slide_in_from_top2, TranslateAnimation.class, 5, -100, 0);
        assertMoves(R.anim.slide_out_to_bottom2, TranslateAnimation.class, 5, 0, 100);
        assertMoves(R.anim.slide_out_to_top2, TranslateAnimation.class, 5, 0, -100);
        assertMoves(R.anim.unzoom_in, ScaleAnimation.class, 0, 2, 1);
        assertMoves(R.anim.unzoom_out, ScaleAnimation.class, 0, 1, 0.5f);

        // try-with-resources closes both streams, even when an assertion fails.
        try (InputStream cities = res.openRawResource(R.raw.locations);
                InputStream beep = res.openRawResource(R.raw.mo_scanner_beep)) {
            assertTrue(new String(cities.readAllBytes(), "UTF-8").startsWith("Beijing\nShanghai\n"));
            // A WAV file begins with the ASCII RIFF container tag.
            assertEquals("RIFF", new String(beep.readNBytes(4), "US-ASCII"));
        }
    }

    /** The matrix value at index, for a 100 x 100 view in a 100 x 100 parent, at the start and the end. */
    private void assertMoves(int anim, Class<?> type, int index, float from, float to) {
        Animation animation = AnimationUtils.loadAnimation(activity, anim);
        assertTrue(type.isInstance(animation));
        // The arguments are the width and height of the view and then of its parent, so percentage
        // values resolve against 100 px.
        animation.initialize(100, 100, 100, 100);
        // With the start time at 0, time 0 gives the first frame and time equal to the duration
        // gives the last.
        animation.setStartTime(0);
        float[] values = new float[9];
        Transformation t = new Transformation();
        animation.getTransformation(0, t);
        t.getMatrix().getValues(values);
        assertEquals(from, values[index], 0.01f);
        animation.getTransformation(animation.getDuration(), t);
        t.getMatrix().getValues(values);
        assertEquals(to, values[index], 0.01f);
    }

    @Test
    public void styleablesReadACustomViewsAttributes() {
        // Builds attributes as if they were parsed from XML, so enum and flag values are given by
        // their names.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.swipeOpenOnLongPress2, "true")
                .addAttribute(R.attr.swipeAnimationTime2, "250")
                .addAttribute(R.attr.swipeOffsetLeft2, "40px")
                .addAttribute(R.attr.swipeFrontView2, "@id/front")
                .addAttribute(R.attr.swipeMode2, "left2")
                .addAttribute(R.attr.swipeActionLeft2, "dismiss2")
                .addAttribute(R.attr.orientation, "1")
                .build();
        TypedArray swipe = activity.obtainStyledAttributes(attrs, R.styleable.SwipeListView2);
        assertTrue(swipe.getBoolean(R.styleable.SwipeListView2_swipeOpenOnLongPress2, false));
        assertEquals(250, swipe.getInt(R.styleable.SwipeListView2_swipeAnimationTime2, 0));
        // A px dimension is not scaled by density, so 40px reads as 40.
        assertEquals(40f, swipe.getDimension(R.styleable.SwipeListView2_swipeOffsetLeft2, 0), 0.01f);
        assertEquals(R.id.front, swipe.getResourceId(R.styleable.SwipeListView2_swipeFrontView2, 0));
        // The names left2 and dismiss2 resolve to the integers their attr definitions give, 3 and
        // 1.
        assertEquals(3, swipe.getInt(R.styleable.SwipeListView2_swipeMode2, 0));
        assertEquals(1, swipe.getInt(R.styleable.SwipeListView2_swipeActionLeft2, 0));
        // The same attribute set is read through a second styleable, which picks out only the
        // orientation attribute it lists.
        assertEquals(1, activity.obtainStyledAttributes(attrs, R.styleable.ViewfinderView)
                .getInt(R.styleable.ViewfinderView_orientation, 0));
    }
}
