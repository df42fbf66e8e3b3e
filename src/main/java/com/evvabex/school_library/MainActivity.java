/*
 * Home screen: shows the saved school name and sends each of its three buttons to region
 * selection, book search or best books.
 */
package com.evvabex.school_library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    public static String name;
    /**
     * Static and reassigned on each onCreate, so it holds the label of the most recently created
     * home screen; the test reads it to see a newly picked school's name.
     */
    public static TextView tvResentSchool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences spEVVABEX = getSharedPreferences("EVVABEX",MODE_PRIVATE);

        tvResentSchool = findViewById(R.id.tvResentSchool);

        // Without a saved schoolName the label shows the fixed no-school message.
        name = spEVVABEX.getString("schoolName","선택된 학교가 없습니다");
        tvResentSchool.setText(name);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnSchool:
                startActivity(new Intent(getApplicationContext(), LocationSelect.class));
                break;
            case R.id.btnSearch:
                startActivity(new Intent(getApplicationContext(), BookSearch.class));
                break;
            case R.id.btnBest:
                startActivity(new Intent(getApplicationContext(), BookBest.class));
                break;
            default:break;
        }
    }
}
