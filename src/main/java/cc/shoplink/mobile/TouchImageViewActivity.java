/*
 * Shows the image from the "imgurl" extra full screen, with pinch zoom and one-finger dragging.
 * The picture first appears with the layout's scale type. The first pinch switches the view to
 * MATRIX mode, taking the fitted matrix as the start and its scale as the least zoom. Pinches and
 * drags both change the shared matrix, which keepInView corrects before each change is applied to
 * the view.
 */
package cc.shoplink.mobile;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class TouchImageViewActivity extends AppCompatActivity {

    /**
     * The cap is relative to the fitted scale: a picture fitted at 0.5 can grow to 2.5.
     */
    private static final float MAX_ZOOM = 5.0f;

    private String logTag = "*>TouchImageViewActivity";

    private ImageView imageView;
    private ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * 0 until the first pinch, then the fitted scale, which is the least zoom allowed.
     */
    private float minScale = 0;
    private float lastX;
    private float lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.activityStack.registerActivity(this);
        setContentView(R.layout.activity_touch_image_view);

        String imgUrl = getIntent().getStringExtra("imgurl") != null ? getIntent().getStringExtra("imgurl") : "";
        Log.d(logTag, "imgurl:" + imgUrl);

        imageView = (ImageView) findViewById(R.id.screens_zoom_image);
        // Loads in the background; until the picture arrives the view has no drawable, and pinches
        // are refused.
        Glide.with(this).load(imgUrl).into(imageView);

        findViewById(R.id.screens_zoom_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (imageView.getDrawable() == null) return false;
                // Only the first pinch does this; nothing switches the view out of MATRIX mode
                // afterwards.
                if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                    // go on from the fitted picture: its matrix becomes the one we change
                    matrix.set(imageView.getImageMatrix());
                    minScale = getScale();
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    imageView.setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getScale();
                // Clamps the new scale to between minScale and five times it: with minScale 0.5,
                // current 2.0 and a gesture factor of 1.5, the 3.0 is cut to 2.5, so factor is
                // 1.25.
                float target = Math.max(minScale, Math.min(current * detector.getScaleFactor(), minScale * MAX_ZOOM));
                float factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                imageView.setImageMatrix(matrix);
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_POINTER_UP: {
                        // go on dragging with the finger that stays
                        int index = event.getActionIndex() == 0 ? 1 : 0;
                        lastX = event.getX(index);
                        lastY = event.getY(index);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        // A drag moves the picture only with one finger, outside a pinch, and
                        // after the first pinch has switched to MATRIX mode; before any zoom a
                        // drag does nothing.
                        if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()
                                && imageView.getScaleType() == ImageView.ScaleType.MATRIX) {
                            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                            keepInView();
                            imageView.setImageMatrix(matrix);
                        }
                        // Updated on every move, dragging or not, so the next drag starts from
                        // where the finger is.
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                }
                return true;
            }
        });
    }

    private float getScale() {
        matrix.getValues(matrixValues);
        // The horizontal scale stands for the zoom, as every postScale here scales both axes by
        // the same factor.
        return matrixValues[Matrix.MSCALE_X];
    }

    // centres the picture where it is smaller than the view, and keeps its edges at the view's edges where it is larger
    private void keepInView() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float viewWidth = imageView.getWidth();
        float viewHeight = imageView.getHeight();
        float dx = 0;
        float dy = 0;
        // With a view 1080 wide, a picture 800 wide at left 100 moves by 40 to be centred at 140,
        // one 1600 wide at left 50 moves by -50, and one whose right edge is at 1000 moves by 80.
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }
}
