package com.dranorix.finance.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loops the decoded movie centered on the canvas and redraws itself each frame.
 */
public class CustomLoadingView extends View {
    private Movie movie;

    private long movieStart;

    public CustomLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovieResource(R.drawable.customloadingflag);
    }

    /**
     * Decodes the given raw resource into the movie that this view draws.
     */
    public void setMovieResource(int movieResId) {
        try (InputStream stream = getResources().openRawResource(movieResId)) {
            movie = Movie.decodeStream(stream);
        } catch (IOException ignored) {
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int movieWidth = movie.width();
        int movieHeight = movie.height();

        int offsetx = (canvas.getWidth() - movieWidth) / 2;
        int offsety = (canvas.getHeight() - movieHeight) / 2;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) { // first time
            movieStart = now;
        }
        if (movie != null) {
            int dur = movie.duration();
            // Elapsed time wraps at the movie duration so the animation repeats. For example, 2350
            // ms elapsed with a 1000 ms movie draws frame time 350. A movie without a duration, such
            // as a single frame, stays at time 0.
            int relTime = dur > 0 ? (int) ((now - movieStart) % dur) : 0;
            movie.setTime(relTime);
            movie.draw(canvas, offsetx, offsety);
            // Asking for another draw keeps the animation running.
            invalidate();
        }
        super.onDraw(canvas);
    }
}
