/*
 * Robolectric tests of the app's custom views and of Glide decoding. The first test builds the
 * list screen, lays it out and then detaches it, checking the row icon's size and that the list
 * empties. The second measures AspectRatioImageView under each flag value and under a ratio
 * ancestor. The third decodes a small JPEG and checks the bitmap format. The view helper builds
 * every image view with a 200x100 drawable, and assertMeasures compares sizes as one "WxH" string
 * so a failure shows both.
 */
package com.teldeto.alikibanewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listRowsSizeTheirIconAndTheListDropsItsAdapterWhenDetached() throws Exception {
        // The host gets the screen's services before the activity is built, and the services the
        // screen started run after setup and before the list is measured.
        Host host = new Host().withScreenServices();
        Audio319270 screen = Robolectric.buildActivity(Audio319270.class).setup().get();
        host.runStartedServices();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        // A RecyclerView adds its row views only during layout, so both measure and layout must
        // run before getChildAt(0) can return a row.
        recycler.measure(exactly(480), exactly(800));
        recycler.layout(0, 0, 480, 800);

        // The row's 40dp wide icon takes its height from its square drawable.
        View icon = recycler.getChildAt(0).findViewById(R.id.track_icon);
        assertTrue(icon instanceof AspectRatioImageView);
        // 40dp is turned into pixels by rounding against the density: 1.0 gives 40 and 1.5 gives
        // 60.
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
        assertEquals(size, icon.getMeasuredWidth());
        assertEquals(size, icon.getMeasuredHeight());

        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
        assertEquals(0, recycler.getChildCount());
    }

    /**
     * The ratio attributes go in only when widthRatio is given, and then all three go in together,
     * so heightRatio must come with it. The 200x100 drawable makes every expected size follow a
     * 2:1 shape.
     */
    private AspectRatioImageView view(String flags, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags);
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.ratioParent, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static void assertMeasures(View view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        // Joining both sizes into one string makes a single assertion fail with the full measured
        // size.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFollowsItsFlagsAndRatioParent() {
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // 1: the width sets the height; padding stays outside the image.
        AspectRatioImageView view = view("1", null, null);
        view.setPadding(10, 10, 10, 10);
        // Padding of 10 on each side leaves 300 of the 320 for the image. The 2:1 shape then gives
        // an image height of 150, and adding 20 of padding gives 170.
        assertMeasures(view, exactly(320), atMost, 320, 170);
        // 2: the height sets the width.
        assertMeasures(view("2", null, null), atMost, exactly(150), 300, 150);
        // 3: the image fits inside both.
        assertMeasures(view("3", null, null), exactly(300), exactly(300), 300, 150);
        // A 600x100 box is limited by its height, so the image comes out 200 wide.
        assertMeasures(view("3", null, null), exactly(600), exactly(100), 200, 100);

        // A share of the named ancestor's size bounds the box: 400 x 0.5 wide, 400 x 0.25 high.
        FrameLayout ancestor = new FrameLayout(context);
        // The ancestor is never measured or laid out, so its 400 x 400 size comes only from its
        // layout params.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        view = view("3", "0.5", "0.25");
        parent.addView(view);
        // The 200x100 bound wins over the 1000 specs, and the 2:1 image fills it exactly.
        assertMeasures(view, exactly(1000), exactly(1000), 200, 100);
        // In a window with no such ancestor, the climb ends at the root and the specs bound the box.
        view = view("3", "0.5", "0.25");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        Host.idle();
        // With no ancestor to read, the ratios add no limit, and a 300x300 box gives 300x150 as
        // under flag 3 alone.
        assertMeasures(view, exactly(300), exactly(300), 300, 150);
    }

    @Test
    public void glideDecodesWithArgb8888() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A one-element array lets the anonymous target hand its result back, since a captured
        // local must be effectively final.
        Bitmap[] decoded = new Bitmap[1];
        // Glide reads the app's module from the manifest when it starts; a JPEG would else be RGB_565.
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(4, 4) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // The test waits here until the target's callback has stored a bitmap.
        TrackInfoTest.waitFor(() -> decoded[0] != null);
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
