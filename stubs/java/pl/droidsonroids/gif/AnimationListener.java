// Stand-in for android-gif-drawable's AnimationListener: told each time a GifDrawable ends a loop.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
