package startup;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pager.PageStateListener;
import app.pager.PageSwipeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules of PageSwipeController that the swipe rests on, with the values MainActivity gives it
 * (fade from 0.2 to 0.8 of the way, select past 0.005): while a page moves the two dots cross-fade,
 * the incoming page is selected as soon as it shows and the outgoing one is deselected only once
 * it has left, in both directions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwipeDotsTest {

    /**
     * Filled by the listeners from page(), in call order, across the whole test.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void dotsCrossFadeAndPagesAreSelectedWhileInView() {
        View first = dot(), second = dot();
        // The views follow in page order, so first belongs to page 0 and second to page 1.
        PageSwipeController swipe = new PageSwipeController(2, 0, 0.2F, 0.8F, 0.005F, first, second);
        swipe.addStateListener(page(0), 0);
        swipe.addStateListener(page(1), 1);

        swipe.resetAndSelect(0);
        // After the reset only page 0's dot is lit, and "0 on" is the first event.
        assertAlphas(255, 0, first, second);

        // forwards: page 0 at the left edge, page 1 coming in
        swipe.selectPage(0);
        swipe.onPageScrolled(0.5f);
        // At offset 0.5 the fade is halfway through the 0.2 to 0.8 window, (0.5 - 0.2) / 0.6 =
        // 0.5, so the two alphas split 255 as 128 and 127; the target is already page 1.
        assertAlphas(128, 127, first, second);
        assertEquals(1, swipe.getTargetPage());
        swipe.onPageScrolled(0.999f);
        // 0.999 lies past 0.8, so the fade is complete.
        assertAlphas(0, 255, first, second);
        swipe.selectPage(1);
        swipe.onPageScrolled(0f);
        // With page 1 selected, offset 0 leaves page 1 alone in view, and the dots keep the
        // finished fade.
        assertAlphas(0, 255, first, second);

        // backwards: page 0 at the left edge again, page 1 going out
        swipe.selectPage(0);
        swipe.onPageScrolled(0.9f);
        // With page 0 selected, offsets 0.9 then 0.3 model page 0 coming back in from the left; by
        // 0.3 the target is page 0 again.
        swipe.onPageScrolled(0.3f);
        assertEquals(0, swipe.getTargetPage());
        swipe.onPageScrolled(0f);
        assertAlphas(255, 0, first, second);

        // Page 0 is selected again on the way back, and page 1 is deselected last, once offset 0
        // shows page 0 alone. Every page reports isResumed true, and no "pending" entry is
        // expected.
        assertEquals(Arrays.asList("0 on", "1 on", "0 off", "0 on", "1 off"), events);
    }

    private static View dot() {
        View dot = new View(RuntimeEnvironment.getApplication());
        dot.setBackground(new LayerDrawable(new Drawable[] { new ColorDrawable(0xff404040), new GradientDrawable() }));
        return dot;
    }

    /**
     * Only layer 1, the GradientDrawable built in dot(), is read; exactly two views must be
     * passed.
     */
    private static void assertAlphas(int first, int second, View... dots) {
        assertEquals(first, ((LayerDrawable) dots[0].getBackground()).getDrawable(1).getAlpha());
        assertEquals(second, ((LayerDrawable) dots[1].getBackground()).getDrawable(1).getAlpha());
    }

    private PageStateListener page(int index) {
        return new PageStateListener() {
            @Override
            public void onDeselected() {
                events.add(index + " off");
            }

            @Override
            public void onSelected() {
                events.add(index + " on");
            }

            @Override
            public void onPendingSelect() {
                events.add(index + " pending");
            }

            @Override
            public void setUserVisible(boolean visible) {
            }

            @Override
            public boolean isResumed() {
                return true;
            }
        };
    }
}
