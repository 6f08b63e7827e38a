/*
 * Draws the latest frame letterboxed in the view, with 1x–5x zoom and pan, and turns touches into
 * client pointer calls whose coordinates are fractions (0–1) of the drawn image. With one finger,
 * a tap becomes a left click, a tap followed by a quick second press becomes a held left-button
 * drag, a long press becomes a right click, and movement becomes moves. With two fingers, a pinch
 * or an already-zoomed view pans and zooms; otherwise vertical movement becomes wheel steps.
 * scaleFactor and the pan offsets feed updateRects, whose imageRect is shared by drawing and
 * coordinate mapping. Touches are ignored until a client is set and reports accepted.
 */
package com.alvara.kingdesk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class RemoteView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * imageRect is the on-screen frame at the current zoom and pan; baseRect is the same frame
     * fitted at scale 1.
     */
    private final RectF imageRect = new RectF();
    private final RectF baseRect = new RectF();
    private final float touchSlop;
    private final float doubleTapDistance;
    private final long doubleTapTimeout;
    private final GestureDetector gestures;

    private Bitmap bitmap;
    private KingDeskClient client;

    /**
     * panX and panY offset the image centre from the view centre, in pixels, and are kept within
     * clampPan's bounds.
     */
    private float scaleFactor = 1f;
    private float panX = 0f, panY = 0f;

    private boolean twoFingerGesture;
    private float gestureStartSpan;
    private float gestureStartScale;
    private float gestureAnchorX, gestureAnchorY;
    /**
     * Snapshot taken at gesture start, so zooming stays anchored to the image point first under
     * the fingers.
     */
    private float gestureStartImageLeft, gestureStartImageTop, gestureStartImageWidth, gestureStartImageHeight;
    private float gestureLastFocusX, gestureLastFocusY;
    /**
     * Collects vertical focus movement between wheel steps.
     */
    private float wheelRemainderY;

    private float downX, downY;
    private boolean movedSinceDown;
    private boolean longPressTriggered;
    private boolean doubleTapDrag;
    private long lastTapUpTime = 0;
    private float lastTapX, lastTapY;

    public RemoteView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(16, 19, 26));
        setFocusable(true);
        setFocusableInTouchMode(true);

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        doubleTapDistance = dp(48);
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true lets the detector keep tracking the sequence so it can report a
                // long press.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Sets longPressTriggered so the finger lift that follows does not also send a
                // left click.
                if (twoFingerGesture || doubleTapDrag) return;
                float[] p = normalized(e.getX(), e.getY());
                if (p != null && client != null && client.isAccepted()) {
                    longPressTriggered = true;
                    client.mouseDown("R", p[0], p[1]);
                    client.mouseUp("R", p[0], p[1]);
                }
            }
        });
    }

    public void setClient(KingDeskClient client) { this.client = client; }

    public void setFrame(Bitmap frame) {
        bitmap = frame;
        // The view keeps only a reference and draws whatever bitmap it last received; the posted
        // invalidate lets frames arrive from other threads.
        postInvalidateOnAnimation();
    }

    public void resetZoom() {
        scaleFactor = 1f;
        panX = 0f;
        panY = 0f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Unzoomed pan is recentred; a zoomed pan is re-clamped by the next updateRects.
        if (scaleFactor <= 1.001f) {
            panX = 0f;
            panY = 0f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        updateRects();
        canvas.drawBitmap(bitmap, null, imageRect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while ignoring input still claims the touch stream.
        if (client == null || !client.isAccepted()) return true;

        int action = event.getActionMasked();
        // Once a two-finger gesture starts, every event goes to handleTwoFinger until it ends,
        // even after one finger lifts.
        if (event.getPointerCount() >= 2 || twoFingerGesture) {
            handleTwoFinger(event);
            return true;
        }

        gestures.onTouchEvent(event);
        // p is null when the finger is outside the drawn image, for example on the letterbox bars.
        float[] p = normalized(event.getX(), event.getY());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                downX = event.getX();
                downY = event.getY();
                movedSinceDown = false;
                longPressTriggered = false;
                long now = SystemClock.uptimeMillis();
                // A press counts as the start of a drag only if it comes within the system
                // double-tap timeout of the last tap's lift, within 48dp of it, and on the image.
                boolean tapTiming = lastTapUpTime > 0 && now - lastTapUpTime <= doubleTapTimeout;
                boolean tapPlace = tapTiming && distance(event.getX(), event.getY(), lastTapX, lastTapY) <= doubleTapDistance;
                doubleTapDrag = tapPlace && p != null;
                if (doubleTapDrag) {
                    client.mouseDown("L", p[0], p[1]);
                    // Zeroing the tap time stops a third quick tap from starting another drag.
                    lastTapUpTime = 0;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (p == null) return true;
                // Passing the slop only keeps the lift from counting as a click; moves are sent
                // even inside the slop.
                if (!movedSinceDown && distance(event.getX(), event.getY(), downX, downY) > touchSlop) {
                    movedSinceDown = true;
                }
                client.move(p[0], p[1]);
                return true;
            case MotionEvent.ACTION_UP:
                if (p != null) {
                    if (doubleTapDrag) {
                        client.mouseUp("L", p[0], p[1]);
                    } else if (!movedSinceDown && !longPressTriggered) {
                        client.mouseDown("L", p[0], p[1]);
                        client.mouseUp("L", p[0], p[1]);
                        lastTapUpTime = SystemClock.uptimeMillis();
                        lastTapX = event.getX();
                        lastTapY = event.getY();
                    }
                }
                doubleTapDrag = false;
                movedSinceDown = false;
                longPressTriggered = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still releases the left button so it is not left held.
                if (doubleTapDrag && p != null) client.mouseUp("L", p[0], p[1]);
                doubleTapDrag = false;
                movedSinceDown = false;
                longPressTriggered = false;
                return true;
        }
        return true;
    }

    private void handleTwoFinger(MotionEvent e) {
        int action = e.getActionMasked();
        // The first event with two pointers only records the start state; scaling begins with the
        // next move.
        if (!twoFingerGesture && e.getPointerCount() >= 2) {
            // A drag lock is released immediately when the second finger appears.
            if (doubleTapDrag) {
                float[] p = normalized(e.getX(0), e.getY(0));
                if (p != null) client.mouseUp("L", p[0], p[1]);
                doubleTapDrag = false;
            }
            beginTwoFinger(e);
            return;
        }
        if (!twoFingerGesture) return;

        if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() >= 2) {
            float fx = focusX(e), fy = focusY(e);
            float span = span(e);
            // With a start span of 200px at scale 1 and a current span of 300px, the new scale is
            // 1.5, clamped to 1–5.
            float spanRatio = gestureStartSpan > 1f ? span / gestureStartSpan : 1f;
            float newScale = clamp(gestureStartScale * spanRatio, 1f, 5f);
            boolean pinching = Math.abs(newScale - gestureStartScale) > 0.015f;
            // When the view is already zoomed, two fingers always pan and zoom, so wheel scrolling
            // only happens at scale 1.
            boolean zooming = pinching || gestureStartScale > 1.01f || newScale > 1.01f;

            if (zooming) {
                scaleFactor = newScale;
                ensureBaseRect();
                // relX and relY are the fractions of the start image under the anchor; targetLeft
                // puts that same fraction under the current focus. With relX 0.25, a drawn width
                // of 1500 and focus 600, targetLeft is 600 − 375 = 225.
                float relX = gestureStartImageWidth > 0 ? (gestureAnchorX - gestureStartImageLeft) / gestureStartImageWidth : .5f;
                float relY = gestureStartImageHeight > 0 ? (gestureAnchorY - gestureStartImageTop) / gestureStartImageHeight : .5f;
                float drawWidth = baseRect.width() * scaleFactor;
                float drawHeight = baseRect.height() * scaleFactor;
                float baseLeft = (getWidth() - drawWidth) / 2f;
                float baseTop = (getHeight() - drawHeight) / 2f;
                float targetLeft = fx - relX * drawWidth;
                float targetTop = fy - relY * drawHeight;
                panX = targetLeft - baseLeft;
                panY = targetTop - baseTop;
                // Scales within 0.001 of 1 snap to exactly 1 with no pan.
                if (scaleFactor <= 1.001f) { scaleFactor = 1f; panX = 0f; panY = 0f; }
                else clampPan();
                invalidate();
            } else {
                // Two-finger vertical movement without a meaningful pinch becomes wheel.
                float dy = fy - gestureLastFocusY;
                wheelRemainderY += dy;
                if (Math.abs(wheelRemainderY) >= dp(18)) {
                    float[] p = normalized(fx, fy);
                    if (p != null) {
                        // Each move sends at most one ±120 step, with the sign set by the drag
                        // direction. A 40dp remainder gives delta 2, sends one +120, and leaves
                        // 4dp.
                        int delta = (int) (wheelRemainderY / dp(18));
                        client.wheel(delta > 0 ? 120 : -120, p[0], p[1]);
                        wheelRemainderY -= delta * dp(18);
                    }
                }
            }
            gestureLastFocusX = fx;
            gestureLastFocusY = fy;
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The gesture ends when the first finger lifts. The remaining finger then goes through
            // the one-finger path.
            twoFingerGesture = false;
            wheelRemainderY = 0f;
        }
    }

    private void beginTwoFinger(MotionEvent e) {
        // Refreshes imageRect so the snapshot reflects the current zoom and pan.
        updateRects();
        twoFingerGesture = true;
        // A floor of 1 keeps the span ratio from dividing by nearly zero.
        gestureStartSpan = Math.max(1f, span(e));
        gestureStartScale = scaleFactor;
        gestureAnchorX = focusX(e);
        gestureAnchorY = focusY(e);
        gestureLastFocusX = gestureAnchorX;
        gestureLastFocusY = gestureAnchorY;
        gestureStartImageLeft = imageRect.left;
        gestureStartImageTop = imageRect.top;
        gestureStartImageWidth = imageRect.width();
        gestureStartImageHeight = imageRect.height();
        wheelRemainderY = 0f;
        // Clearing the pending tap keeps a tap followed by two fingers from starting a drag, and
        // marking the touch as moved keeps the last finger's lift from being a click.
        lastTapUpTime = 0;
        movedSinceDown = true;
    }

    /**
     * The fitted rect is scaled, centred in the view and then offset by the clamped pan; nothing
     * is updated before a frame and a size exist.
     */
    private void updateRects() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        ensureBaseRect();
        float w = baseRect.width() * scaleFactor;
        float h = baseRect.height() * scaleFactor;
        clampPan();
        float left = (getWidth() - w) / 2f + panX;
        float top = (getHeight() - h) / 2f + panY;
        imageRect.set(left, top, left + w, top + h);
    }

    private void ensureBaseRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float viewW = getWidth(), viewH = getHeight();
        float imageW = bitmap.getWidth(), imageH = bitmap.getHeight();
        // A 1920x1080 frame in a 1080x1920 view gives s = min(0.5625, 1.78) = 0.5625, or
        // 1080x607.5 with top 656.25.
        float s = Math.min(viewW / imageW, viewH / imageH);
        float w = imageW * s, h = imageH * s;
        float left = (viewW - w) / 2f, top = (viewH - h) / 2f;
        baseRect.set(left, top, left + w, top + h);
    }

    private void clampPan() {
        if (bitmap == null) return;
        ensureBaseRect();
        float w = baseRect.width() * scaleFactor;
        float h = baseRect.height() * scaleFactor;
        // The allowed pan is half the overflow: a drawn width of 2160 in a 1080 view allows ±540,
        // which keeps image edges from moving inside the view edges. An image smaller than the
        // view gets 0 and stays centred.
        float maxX = Math.max(0f, (w - getWidth()) / 2f);
        float maxY = Math.max(0f, (h - getHeight()) / 2f);
        panX = clamp(panX, -maxX, maxX);
        panY = clamp(panY, -maxY, maxY);
    }

    private float[] normalized(float x, float y) {
        updateRects();
        // Touches outside the drawn image return null; inside it, the clamp keeps edge rounding
        // within 0–1.
        if (imageRect.width() <= 0 || imageRect.height() <= 0 || !imageRect.contains(x, y)) return null;
        return new float[]{
                clamp((x - imageRect.left) / imageRect.width(), 0f, 1f),
                clamp((y - imageRect.top) / imageRect.height(), 0f, 1f)
        };
    }

    /**
     * Only the first two pointers count toward focus and span.
     */
    private float focusX(MotionEvent e) { return e.getPointerCount() < 2 ? e.getX() : (e.getX(0) + e.getX(1)) * 0.5f; }
    private float focusY(MotionEvent e) { return e.getPointerCount() < 2 ? e.getY() : (e.getY(0) + e.getY(1)) * 0.5f; }
    private float span(MotionEvent e) {
        if (e.getPointerCount() < 2) return 1f;
        return distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
    }
    private float distance(float x1, float y1, float x2, float y2) { return (float) Math.hypot(x1 - x2, y1 - y2); }
    /**
     * Converts density-independent pixels to pixels using the display density.
     */
    private float dp(float valueDp) { return valueDp * getResources().getDisplayMetrics().density; }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
}
