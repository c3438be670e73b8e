package app.spring;

/**
 * Callbacks a SpringAnimator sends when it starts, updates, comes to rest or is cancelled.
 */
public interface SpringListener {
     void onStart(SpringAnimator spring);

     void onUpdate(SpringAnimator spring);

     void onRest(SpringAnimator spring);

     void onCancel(SpringAnimator spring);
}
