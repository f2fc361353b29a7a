// Stand-in for appcompat's old ActionBarActivity, which no served appcompat still holds: it was
// AppCompatActivity under its earlier name.
package androidx.appcompat.app;

public class ActionBarActivity extends AppCompatActivity {
}
