// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX is not served here): the app uses no fragments,
// only the activity-result API of ComponentActivity.
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity()
