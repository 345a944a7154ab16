// Stand-in for appcompat's android.support.v7.app.ActionBarActivity, which no registry here
// serves: a plain Activity, whose theme gives it the action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
