/*
 * Pages through product images, one page per entry of a JSON array, and loads each with Picasso.
 * Each image gets a touch listener that feeds every event into viewTransformation. A two-finger
 * pinch scales the image up to MAX_ZOOM, and a one-finger drag moves it once it is scaled. Gesture
 * state lives in instance fields shared by all pages: ACTION_DOWN and ACTION_POINTER_DOWN set the
 * mode and baselines, ACTION_MOVE applies them, and ACTION_UP or ACTION_POINTER_UP end the
 * gesture.
 */
package app.lorvetra.melker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.lorvetra.melker.R;

import com.google.gson.JsonArray;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class ProductPicturesAdapter extends PagerAdapter {
    Context context;

    /**
     * Values for mode: NONE ignores moves, DRAG moves a scaled view, ZOOM scales on two-finger
     * moves.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    float originalScaleX, originalScaleY;
    float originalXCoOrdinate, originalYCoOrdinate;
    /**
     * Bounds for the dragged view's x and y; for example, a drag target of x = 1500 is clamped to
     * 1200, and y = -350 is clamped to -200.
     */
    private static final float MIN_Y = -200f;
    private static final float MAX_Y = 1200f;
    private static final float MIN_X = -200f;
    private static final float MAX_X = 1200f;
    private static final float MAX_ZOOM = 2.5f;
    float[] lastEvent = null;
    private final JsonArray imagesLink;
    ImageView imageView;
    float d = 0f;
    float newRot = 0f;
    private boolean isZoomAndRotate;
    private boolean isOutSide;
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    float oldDist = 1f;
    private float xCoOrdinate, yCoOrdinate;
    private boolean isZoomingIn;

    public ProductPicturesAdapter(Context context, JsonArray imagesLink) {
        this.context = context;
        this.imagesLink = imagesLink;
    }

    @Override
    public int getCount() {
        // A null array gives zero pages.
        return imagesLink == null ? 0 : imagesLink.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated view itself as the page key, so an identity check
        // is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.product_pictures_item, container, false);

        // This field is overwritten by every page instantiated; the touch listener uses its own
        // touched argument, so each page transforms its own image.
        imageView = view.findViewById(R.id.image_product);
        Log.i("test-picture", "viewTransformation: originalX: " + imageView.getX() + "\toriginalY: " + imageView.getY());

        Picasso.get().load(imagesLink.get(position).getAsString())
                .into(imageView);

        // bringToFront keeps a scaled image drawn above its siblings; returning true consumes
        // ACTION_DOWN, which is what lets the listener receive the MOVE and UP events that follow.
        imageView.setOnTouchListener((touched, event) -> {
            touched.bringToFront();
            viewTransformation(touched, event);
         return true;
        });

        // The page view must be added to the container here, because the pager only gets back the
        // key object.
        Objects.requireNonNull(container).addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the view returned by instantiateItem for this position.
        container.removeView((View) object);
    }


    /**
     * This method handles PinchToZoom Feature:
     *
     * @param view  The touching view.
     * @param event The motion event
     */
    @SuppressLint("ClickableViewAccessibility")
    private void viewTransformation(View view, MotionEvent event) {
        // "Original" is the touched view untransformed: scale 1 at its own layout position.
        originalScaleX = 1f;
        originalScaleY = 1f;
        originalXCoOrdinate = view.getLeft();
        originalYCoOrdinate = view.getTop();

        // Masking drops the pointer index bits, so a second finger's ACTION_POINTER_DOWN matches
        // its case whichever pointer index it has.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Log.i("test-picture", "viewTransformation: ACTION_DOWN");

                // These store the offset from the finger to the view, so a later move keeps the
                // same grab point; for example, view x 100 and raw x 300 give -200, and a finger
                // at 350 puts the view at 150.
                xCoOrdinate = view.getX() - event.getRawX();
                yCoOrdinate = view.getY() - event.getRawY();


                start.set(event.getX(), event.getY());
                isOutSide = false;
                mode = DRAG;
                lastEvent = null;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Log.i("test-picture", "viewTransformation: ACTION_POINTER_UP");
                // Lifting either finger of a pinch stops both zoom and drag until a new
                // ACTION_DOWN sets DRAG again.
                mode = NONE;
                lastEvent = null;
                break;

            case MotionEvent.ACTION_OUTSIDE:
                Log.i("test-picture", "viewTransformation: ACTION_OUTSIDE");
                isOutSide = true;
                mode = NONE;
                lastEvent = null;

                break;

            case MotionEvent.ACTION_UP:
                Log.i("test-picture", "viewTransformation: ACTION_UP");
                isZoomAndRotate = false;

                // If the view ended smaller than scale 1, it animates back to it over 100 ms.
                if ((view.getScaleX() < originalScaleX) || view.getScaleY() < originalScaleY) {
                    view.animate().scaleX(originalScaleX).scaleY(originalScaleY).setDuration(100).start();
                }

                if (mode == DRAG) {
                    event.getX();
                    event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.i("test-picture", "viewTransformation: ACTION_POINTER_DOWN");
                // The finger distance at the moment the second finger lands is the baseline for
                // every later scale ratio.
                oldDist = spacing(event);

                // Zoom starts only when the fingers are more than 10 px apart, which keeps the
                // ratio below away from a near-zero divisor.
                if (oldDist > 10f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);

                break;

            case MotionEvent.ACTION_MOVE:
                Log.i("test-picture", "viewTransformation: ACTION_MOVE: pointerCount: " +
                        event.getPointerCount() + "\tmode: " + mode);
                // drag the view while it is scaled
                if (mode == DRAG && (view.getScaleX() != originalScaleX ||
                        view.getScaleY() != originalScaleY)) {
                    isZoomAndRotate = false;
                    float x = event.getRawX() + xCoOrdinate;
                    float y = event.getRawY() + yCoOrdinate;

                    // Clamps first against the maximum and then the minimum, so the result always
                    // lies within the MIN/MAX range.
                    x = Math.max(Math.min(MAX_X, x), MIN_X);
                    y = Math.max(Math.min(MAX_Y, y), MIN_Y);
                    // Duration 0 moves the view at once, so it tracks the finger without lag.
                    view.animate()
                            .x(x).y(y).setDuration(0)
                            .start();

                    Log.i("test-picture", "viewTransformation: X: " + view.getX() + "\tY: " + view.getY());
                }

                if (mode == ZOOM) {
                    // Moves with one or three or more pointers are ignored while zooming.
                    if (event.getPointerCount() == 2) {
                        float newDist = spacing(event);

                        if (newDist > 10f) {
                            // oldDist stays fixed until the next ACTION_POINTER_DOWN, so each move
                            // multiplies the current scale again; with oldDist 100 and newDist 120
                            // the scale goes 1.0, then 1.2, then 1.44, until it is capped at 2.5.
                            float scale = (newDist / oldDist) * view.getScaleX();

                            // Only an upper cap applies here; a scale below 1 is animated back to
                            // 1 on ACTION_UP.
                            if (scale > MAX_ZOOM)
                                scale = MAX_ZOOM;

                            view.setScaleX(scale);
                            view.setScaleY(scale);
                            Log.i("test-picture", "viewTransformation: scale:" + scale);

                            // When pinching in below 2x, the view slides back to its own layout
                            // position.
                            if (newDist < oldDist && scale < 2.0f) {
                                view.animate()
                                        .x(originalXCoOrdinate)
                                        .y(originalYCoOrdinate)
                                        .setDuration(100).start();
                            }
                        }
                    }
                }
                break;
        }
    }


    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers. The distance is cut to a whole number; for example, dx 3
        // and dy 4 give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (int) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Averages the first two pointers' coordinates into point, reusing the caller's PointF
        // rather than allocating one.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


}
