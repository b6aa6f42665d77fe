package com.dranorix.finance.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loops the decoded movie centered on the canvas and redraws itself each frame.
 */
public class CustomLoadingView extends View {
    private Movie movie;

    private long movieStart;

    public CustomLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        movie = Movie.decodeStream(getResources().openRawResource(R.drawable.customloadingflag));
    }

    /**
     * Decodes the given raw resource into the movie that this view draws.
     */
    public void setMovieResource(int movieResId) {
        movie = Movie.decodeStream(getResources().openRawResource(movieResId));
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
            // ms elapsed with a 1000 ms movie draws frame time 350.
            int relTime = (int) ((now - movieStart) % dur);
            movie.setTime(relTime);
            movie.draw(canvas, offsetx, offsety);
            // Asking for another draw keeps the animation running.
            invalidate();
        }
        super.onDraw(canvas);
    }
}
