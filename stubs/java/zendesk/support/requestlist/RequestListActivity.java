// Stand-in for the Zendesk Support SDK: lists the requests the desk holds, one subject a row.
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.Support;

public class RequestListActivity extends Activity {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, RequestListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ProviderStore providers = Support.INSTANCE.provider();
        if (providers != null) {
            for (Request request : providers.requestProvider().getRequests()) {
                TextView row = new TextView(this);
                row.setText(request.getSubject());
                layout.addView(row);
            }
        }
        setContentView(layout);
    }
}
