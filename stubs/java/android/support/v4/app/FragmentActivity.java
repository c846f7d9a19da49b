/*
 * Stand-in for the old support library's FragmentActivity, which Glide 3.7.0's Glide.with(...) overloads name
 * and no code here uses: it lets Glide compile and answer its instanceof checks.
 */
package android.support.v4.app;

/**
 * Adds nothing to Activity, unlike the support library's FragmentActivity.
 */
public class FragmentActivity extends android.app.Activity {
}
