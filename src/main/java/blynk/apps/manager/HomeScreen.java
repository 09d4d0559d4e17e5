/*
 * Shows each activity that answers a main intent in the launcher category as a grid cell with its
 * icon and label, and starts the activity of the tapped cell. onCreate queries the package manager
 * once and keeps the result in apps. The adapter and the click listener both read that one list,
 * so a cell's position is its index in apps.
 */
package blynk.apps.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlazo.home.R;

import java.util.List;

public class HomeScreen extends Activity {

    private String TAG = "HomeScreen";
    private List<ResolveInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homescreen);
        final PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The list is filled once per onCreate, so an app installed while this screen is up
        // appears only after the activity is created again.
        apps = pm.queryIntentActivities(mainIntent, 0);
        Log.d(TAG, "Launchable apps " + apps.size());

        GridView appsGrid = findViewById(R.id.apps_grid);
        appsGrid.setAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.list_item_icon_text, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Only a null convertView is inflated; a recycled cell keeps its views and
                    // only gets a new icon and label. attachToRoot is false because the grid adds
                    // the cell itself.
                    convertView = getLayoutInflater().inflate(R.layout.list_item_icon_text, parent, false);
                }
                ResolveInfo ri = getItem(position);
                ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(ri.loadIcon(pm));
                ((TextView) convertView.findViewById(R.id.text)).setText(ri.loadLabel(pm));
                return convertView;
            }
        });
        appsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes apps directly, which holds because the adapter was given
                // this same list with no filtering.
                ResolveInfo ri = apps.get(position);
                Log.d(TAG, "Starting " + ri.activityInfo.packageName);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The package and class from the query name that exact activity, so the intent is
                // not resolved again.
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }
}
