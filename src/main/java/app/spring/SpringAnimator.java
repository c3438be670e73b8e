package app.spring;

/**
 * The spring whose start, updates, rest and cancel a SpringListener hears of. The code names it only
 * as the listener's argument, so it holds no members yet.
 */
public class SpringAnimator {
}
