/*
 * Lists the regions and, when one is tapped, saves its name and site code to the EVVABEX
 * preferences, then opens SchoolSelect and closes. The rows are added in array order, so a row's
 * position indexes both parallel arrays.
 */
package com.evvabex.school_library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LocationSelect extends AppCompatActivity {
    /**
     * Display names. locationName and locationCode are parallel with 17 entries each, so an entry
     * added to one must go at the same index in the other.
     */
    String[] locationName = {"강원도","경기도","경상남도","경상북도","광주","대구",
                             "대전","부산","서울","세종","울산","인천","전라남도",
                             "전라북도","충청남도","충청북도","제주도"};
    /**
     * Site domain for each region; BookBest and SchoolSelect prefix it with "book." or "reading."
     * to form request hosts.
     */
    String[] locationCode = {"gweduone.net","gglec.go.kr","gnedu.net","gyo6.net","gen.go.kr","edunavi.kr",
                             "edurang.net","busanedu.net","ssem.or.kr","sje.go.kr","ulsanedu.kr","ice.go.kr","jnei.or.kr",
                             "jbedu.kr","edus.or.kr","cbe.go.kr","jje.go.kr"};

    public ArrayAdapter<Object> locationAdapter;

    ListView listLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_select);

        final SharedPreferences spEVVABEX = getSharedPreferences("EVVABEX",MODE_PRIVATE);

        listLocation = findViewById(R.id.listLocation);

        locationAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1);

        listLocation.setAdapter(locationAdapter);

        listLocation.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor speEVVABEX = spEVVABEX.edit();

                speEVVABEX.putString("locationName",locationName[position]);
                speEVVABEX.putString("locationCode",locationCode[position]);

                // commit writes synchronously, so the code is stored before SchoolSelect reads it
                // in its onCreate.
                speEVVABEX.commit();

                startActivity(new Intent(getApplicationContext(), SchoolSelect.class));
                finish();
            }
        });

        addLocationList();
    }

    private void addLocationList(){
        for(int count = 0; count < locationName.length; count++){
            locationAdapter.add(locationName[count]);
        }
    }
}
