// Stand-in for android-gif-drawable's GifDrawable (the real one decodes in a native library).
// It reads the GIF resource's size, frame count, first frame delay and loop count from the file's
// blocks, shows the first frame (as Android decodes it), and steps a frame counter on a Handler at
// that delay; each time the last frame passes it tells the AnimationListeners the loop number, and
// stops after the loop count (0 = endless).
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GifDrawable extends Drawable implements Animatable {
    private static final int DEFAULT_DELAY_MS = 100;
    private static final int PLACEHOLDER_COLOR = 0xFFCCCCCC;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int width;
    private final int height;
    private final int frameCount;
    private final int frameDelayMs;
    private int loopCount;
    private float speed = 1f;
    private int frame;
    private int loopsDone;
    private boolean running;
    private boolean recycled;
    private Bitmap firstFrame;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (frame + 1 < frameCount) {
                frame++;
            } else {
                int finishedLoop = loopsDone++;
                boolean last = loopCount != 0 && loopsDone >= loopCount;
                if (last) {
                    running = false;
                } else {
                    frame = 0;
                }
                for (AnimationListener listener : listeners) {
                    listener.onAnimationCompleted(finishedLoop);
                }
            }
            invalidateSelf();
            if (running) {
                schedule();
            }
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        byte[] data = read(res.openRawResource(id));
        GifInfo info = new GifInfo(data);
        width = info.width;
        height = info.height;
        frameCount = Math.max(1, info.frames);
        // One delay serves every frame here, unlike the real drawable, which uses each frame's own
        // delay.
        frameDelayMs = info.delayCs * 10 >= 20 ? info.delayCs * 10 : DEFAULT_DELAY_MS;
        loopCount = info.loops;
        firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
        start();
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean removeAnimationListener(AnimationListener listener) {
        return listeners.remove(listener);
    }

    /** Stops for good and frees the frame. */
    public void recycle() {
        stop();
        recycled = true;
        if (firstFrame != null) {
            firstFrame.recycle();
            firstFrame = null;
        }
    }

    /** Loops to play (0 = endless); counting starts again. */
    public void setLoopCount(int loops) {
        loopCount = loops;
        loopsDone = 0;
    }

    /** 2 plays twice as fast, 0.5 half as fast. */
    public void setSpeed(float factor) {
        if (factor <= 0) {
            throw new IllegalArgumentException("speed factor must be positive");
        }
        speed = factor;
    }

    /** Shows the given frame (clamped to the frames there are). */
    public void seekToFrame(int index) {
        // Out-of-range indexes are clamped here, unlike the real drawable, which throws
        // IndexOutOfBoundsException for a negative index.
        frame = Math.max(0, Math.min(frameCount - 1, index));
        invalidateSelf();
    }

    /** Plays again from the first frame. */
    public void reset() {
        frame = 0;
        loopsDone = 0;
        invalidateSelf();
        start();
    }

    @Override
    public void start() {
        if (!running && !recycled) {
            running = true;
            schedule();
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void schedule() {
        handler.removeCallbacks(step);
        handler.postDelayed(step, (long) (frameDelayMs / speed));
    }

    @Override
    public void draw(Canvas canvas) {
        if (firstFrame != null && !firstFrame.isRecycled()) {
            // Always draws the first frame, whatever the frame counter says, unlike the real
            // drawable, which shows the current frame.
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        } else if (!recycled) {
            paint.setColor(PLACEHOLDER_COLOR);
            canvas.drawRect(getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Walks the GIF's blocks: logical screen, extensions (graphic control, NETSCAPE loop) and images. */
    private static final class GifInfo {
        int width;
        int height;
        int frames;
        int delayCs = -1;
        int loops = 1;
        private final byte[] d;
        private int p;

        GifInfo(byte[] data) throws IOException {
            d = data;
            if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
                throw new IOException("not a GIF");
            }
            width = u16(6);
            height = u16(8);
            int packed = u8(10);
            p = 13 + colorTable(packed);
            while (p < d.length) {
                int block = u8(p++);
                if (block == 0x2C) {
                    frames++;
                    int imagePacked = u8(p + 8);
                    p += 9 + colorTable(imagePacked);
                    p++; // LZW minimum code size
                    skipSubBlocks();
                } else if (block == 0x21) {
                    int label = u8(p++);
                    if (label == 0xF9 && delayCs < 0 && p + 3 < d.length) {
                        delayCs = u16(p + 2);
                    } else if (label == 0xFF && p + 15 < d.length && new String(d, p + 1, 11, "US-ASCII").equals("NETSCAPE2.0")
                            && u8(p + 13) == 1) {
                        loops = u16(p + 14);
                    }
                    skipSubBlocks();
                } else {
                    break; // 0x3B trailer, or data that is no block
                }
            }
            if (delayCs < 0) {
                delayCs = 0;
            }
        }

        private int colorTable(int packed) {
            return (packed & 0x80) != 0 ? 3 * (1 << ((packed & 7) + 1)) : 0;
        }

        private void skipSubBlocks() {
            while (p < d.length) {
                int size = u8(p++);
                if (size == 0) {
                    return;
                }
                p += size;
            }
        }

        private int u8(int at) {
            return at < d.length ? d[at] & 0xFF : 0;
        }

        private int u16(int at) {
            return u8(at) | (u8(at + 1) << 8);
        }
    }
}
