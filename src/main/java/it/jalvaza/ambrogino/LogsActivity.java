/*
 * Shows the stored log lines in a list, newest first. The adapter is rebuilt from DbHandler when
 * the screen is created, on each swipe-to-refresh, and after the delete button empties the table.
 */
package it.jalvaza.ambrogino;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class LogsActivity extends AppCompatActivity {
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logs_layout);
        populateListView();

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateListView();
                // The reload runs synchronously, so the spinner can be stopped right after it;
                // without this call the indicator keeps spinning.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void populateListView() {
        DbHandler db = new DbHandler(this);

        ArrayList<HashMap<String, String>> logList = db.GetLogs();
        ListView lv = findViewById(R.id.list);
        // Only the "timestamp" and "message" entries are bound, to tvZona and durata in each row;
        // the "id" entry is ignored.
        ListAdapter adapter = new SimpleAdapter(LogsActivity.this, logList, R.layout.log_list_row, new String[]{"timestamp", "message"}, new int[]{R.id.tvZona, R.id.durata});
        lv.setAdapter(adapter);
    }

    /**
     * Called from the layout by name, so it must stay public and take a single View; it clears
     * every row, then reloads so the list shows empty.
     */
    public void btnDEleteLogsHandler(View v) {
        DbHandler db = new DbHandler(this);
        db.DeleteAllLogs();
        populateListView();
    }

}
