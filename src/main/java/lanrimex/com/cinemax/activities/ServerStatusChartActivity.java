/*
 * Requests server statistics as a JSON array through the app's shared request queue and draws each
 * entry's success percentage in a BarView under fixed labels S1 to S10. A failed request shows a
 * toast; short or unparsable responses leave the chart unchanged.
 */
package lanrimex.com.cinemax.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import im.dacer.androidcharts.BarView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class ServerStatusChartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_status_chart);

        String url = App.freeflixServer+"/projects/scripts/movies/v2/get_servers_stats.php";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Responses shorter than 10 characters are ignored and the chart is not filled.
                if (response.length() >= 10){
                    try {
                        BarView barView = (BarView) findViewById(R.id.bar_view);
                        ArrayList<String> countryTitleList = new ArrayList<>();
                        java.util.ArrayList<Integer>  dataList = new java.util.ArrayList<Integer>();
                        // Ten labels are made whatever the array length, so they line up with the
                        // bars only when ten entries arrive.
                        for(int i=1; i <= 10; i++) {
                            countryTitleList.add("S" + i);
                        }
                        try {
                            // A JSONException stops the loop but keeps the percentages collected
                            // so far, and those are still drawn.
                            JSONArray arr = new JSONArray(response);
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                double total = obj.getInt("total_request");
                                int success = obj.getInt("success");
                                // total is a double so the division is not integer: success 45 of
                                // total 60 gives 0.75, so 75; the int cast truncates, so 2 of 3
                                // gives 66.
                                int percents = ((int) ((success / total) *100));
                                dataList.add(percents);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        barView.setBottomTextList(countryTitleList);
                        // The scale maximum of 100 matches the percentage range.
                        barView.setDataList(dataList, 100);
                    }catch (Exception ex){ex.printStackTrace();}
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(),"Couldn't get Server status!",Toast.LENGTH_LONG).show();
            }
        }
        );

        // The request is queued with this tag string through App.
        App.getInstance().addRequest(request, "MOVIES_App_" + "UpdateFFHQ_FLIXANITYADDSUCCESS");
    }
}
