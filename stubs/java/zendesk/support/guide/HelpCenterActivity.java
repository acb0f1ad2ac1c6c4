// Stand-in for the Zendesk Support SDK: the help center screen. The desk here holds no articles,
// so it says so.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class HelpCenterActivity extends Activity {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder withCategoriesCollapsed(boolean collapsed) {
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            return this;
        }

        public void show(Context context) {
            context.startActivity(new Intent(context, HelpCenterActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView empty = new TextView(this);
        empty.setText("No articles");
        setContentView(empty);
    }
}
