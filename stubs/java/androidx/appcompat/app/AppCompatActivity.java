// Stand-in for androidx.appcompat (AppCompatActivity): a FragmentActivity without the AppCompat theme.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
