/*
 * Lets the user search the chosen region's reading site for a school and pick one from the
 * results. A search (onClick, menu 0) fetches the school list and fills the parallel arrays and
 * the list. Tapping a row saves that school to preferences and to MainActivity, then calls
 * loadHtml(1), which opens a session for the school, stores its session value as "schoolCookie"
 * and moves to BookSearch. Each loadHtml call does its network work on a new thread and posts the
 * parsing back through handler, with the menu number choosing both the URL and the parsing branch.
 */
package com.evvabex.school_library;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SchoolSelect extends AppCompatActivity {
    Handler handler = new Handler();
    /**
     * Shared by the worker thread and the posted parser: cookie is the raw last Set-Cookie header,
     * and cookieResult is the session value cut from it and sent by menu 2.
     */
    String urlAddress, web_text, cookie, cookieResult;
    /**
     * Scratch text used to build a row label in menu 0 and to hold the response in menu 2.
     */
    String temp;

    SharedPreferences spEvvabex;
    SharedPreferences.Editor speEvvabex;

    /**
     * Parallel arrays indexed by result position. Each search fills at most the first 10 slots
     * because the parse loop caps count at 10, and slots from an earlier search keep their old
     * values.
     */
    String[] schoolType = new String[100];
    String[] schoolCode = new String[100];
    String[] schoolName = new String[100];
    String selectedCode;

    String locationCode;

    EditText editSchool;
    TextView tvResult;

    ListView listSchool;

    public ArrayAdapter<Object> schoolAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_select);

        editSchool = findViewById(R.id.editSchool);
        tvResult = findViewById(R.id.tvResult);
        listSchool = findViewById(R.id.listSchool);

        schoolAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1);

        listSchool.setAdapter(schoolAdapter);

        // Placeholder row; schoolType[0] is still null before any search, so a tap on it is
        // ignored.
        schoolAdapter.add("학교 검색을 해주시기 바랍니다");

        spEvvabex = getSharedPreferences("EVVABEX",MODE_PRIVATE);
        speEvvabex = spEvvabex.edit();

        listSchool.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null type means no search has filled this position, as with the initial
                // placeholder, so the tap does nothing.
                if(schoolType[position] != null) {
                    selectedCode = schoolCode[position];

                    speEvvabex.putString("schoolCode", selectedCode);
                    speEvvabex.putString("schoolName", schoolName[position]);
                    speEvvabex.putString("schoolType", schoolType[position]);

                    speEvvabex.commit();

                    // Sets MainActivity's static name and writes it into its static tvResentSchool
                    // view.
                    MainActivity.name = schoolName[position];
                    MainActivity.tvResentSchool.setText(MainActivity.name);

                    loadHtml(1);
                }
            }
        });

        // Read once here; every URL in loadHtml uses it, with the "book." host for two codes and
        // "reading." for the rest.
        locationCode = spEvvabex.getString("locationCode","null");
    }

    /**
     * Shows a dialog whose only button dismisses it; menu 2 uses it to display the raw response.
     */
    private void onAlert(String title,String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setTitle(title);
        alert.setMessage(msg);
        alert.show();
    }

    /**
     * menu 0 searches schools by the text in editSchool, 1 registers selectedCode and captures the
     * session cookie, and 2 runs a fixed search with that cookie.
     */
    void loadHtml(final int menu){

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                final StringBuffer sb = new StringBuffer();

                try {
                    switch (menu){
                        case 0:
                            if(locationCode.equals("gen.go.kr") || locationCode.equals("ice.go.kr")) {
                                // The search text is URL-encoded as UTF-8 so that non-ASCII school
                                // names stay intact in the query string.
                                urlAddress = "http://book." + locationCode + "/r/reading/search/schoolListData.jsp?schoolSearch=" + URLEncoder.encode(editSchool.getText().toString(), "UTF-8");
                            }else{
                                urlAddress = "http://reading." + locationCode + "/r/reading/search/schoolListData.jsp?schoolSearch=" + URLEncoder.encode(editSchool.getText().toString(), "UTF-8");
                            }
                            break;
                        case 1:
                            if(locationCode.equals("gen.go.kr") || locationCode.equals("ice.go.kr")) {
                                urlAddress = "http://book." + locationCode + "/r/reading/search/schoolCodeSetting.jsp?schoolCode=" + selectedCode;
                            }else{
                                urlAddress = "http://reading." + locationCode + "/r/reading/search/schoolCodeSetting.jsp?schoolCode=" + selectedCode;
                            }
                            break;
                        case 2:
                            if(locationCode.equals("gen.go.kr") || locationCode.equals("ice.go.kr")) {
                                // A fixed, already percent-encoded query; it uses the session from
                                // menu 1 rather than anything the user typed.
                                urlAddress = "http://book." + locationCode + "/r/reading/search/schoolSearchResult.jsp?&dataType=ALL&division1=ALL&connect1=A&searchCon1=C%EC%96%B8%EC%96%B4";
                            }else{
                                urlAddress = "http://reading." + locationCode + "/r/reading/search/schoolSearchResult.jsp?&dataType=ALL&division1=ALL&connect1=A&searchCon1=C%EC%96%B8%EC%96%B4";
                            }
                            break;
                    }

                    URL url = new URL(urlAddress);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    if (conn != null) {
                        conn.setConnectTimeout(2000);

                        // Only menu 2 sends the session value; menus 0 and 1 go out without a
                        // cookie.
                        if (menu == 2) {
                            String myCookies = "JSESSIONID=" + cookieResult;
                            conn.setRequestProperty("Cookie", myCookies);
                        }

                        // A non-200 response leaves the body empty; menu 0 then finds no "guide"
                        // marker and shows the load error.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                            while (true) {

                                String line = br.readLine();
                                if (line == null) break;
                                sb.append(line + "\n");
                            }

                            br.close();
                        }

                        // Only the school-setting request keeps a cookie; with several Set-Cookie
                        // headers, the last one wins.
                        if (menu == 1) {
                            Map<String, List<String>> m = conn.getHeaderFields();
                            if (m.containsKey("Set-Cookie")) {
                                Collection<String> c = m.get("Set-Cookie");
                                Iterator<String> i = c.iterator();
                                while (i.hasNext()) cookie = i.next();
                            }
                        }

                        conn.disconnect();
                    }

                    handler.post(new Runnable(){
                        public void run(){
                            web_text = sb.toString();

                            int pos1, pos2, count;

                            switch (menu){
                                case 0:
                                    String text = web_text;

                                    // The result block runs from the first "guide" to the first
                                    // "</table>", and the 8 characters of that tag are kept so
                                    // later searches for it still succeed.
                                    pos1 = text.indexOf("guide");
                                    pos2 = text.indexOf("</table>");
                                    if (pos1 < 0 || pos2 < 0) {
                                        BookSearch.showLoadError(getApplicationContext(), handler);
                                        break;
                                    }
                                    text = text.substring(pos1,pos2+8);

                                    pos1 = text.indexOf("color\">");
                                    pos2 = text.indexOf("</span");
                                    // The hit count is the number between "color\">" and "</span",
                                    // e.g. "color\">23</span" gives 23; non-numeric text makes
                                    // parseInt throw.
                                    count = Integer.parseInt(text.substring(pos1+7,pos2));

                                    tvResult.setText(Integer.toString(count) + "개의 " + editSchool.getText().toString() + " 검색 결과");

                                    schoolAdapter.clear();

                                    // More than 10 hits are cut to 10, with a toast asking for the
                                    // full name; 23 hits show only the first 10 rows.
                                    if(count > 10){
                                        Toast.makeText(SchoolSelect.this,
                                                "검색결과가 매우 많으므로 학교명을 모두 입력해주세요!",Toast.LENGTH_SHORT).show();
                                        count = 10;
                                    }

                                    for(int i = 0; i < count; i++) {
                                        pos1 = text.indexOf("<td>");
                                        pos2 = text.indexOf("</td>");

                                        // The first cell left in the text is this row's school
                                        // type, later used as the label suffix.
                                        schoolType[i] = text.substring(pos1+4,pos2);

                                        temp = schoolType[i];

                                        pos1 = text.indexOf("schoolCode=");
                                        pos2 = text.indexOf("</table>") + 8;

                                        // Drops everything before this row's link so that the
                                        // following searches find this row's code and name.
                                        text = text.substring(pos1,pos2);

                                        pos1 = text.indexOf("schoolCode=") + 11;
                                        pos2 = text.indexOf("\">");

                                        // If the text up to "\">" is longer than 5 characters, the
                                        // code ends at "&return" instead:
                                        // "schoolCode=12345&return=x\">" gives "12345", as does
                                        // "schoolCode=12345\">".
                                        if(text.substring(pos1,pos2).length() > 5){
                                            pos2 = text.indexOf("&return");
                                        }

                                        schoolCode[i] = text.substring(pos1,pos2);

                                        // The first quote after the code closes the link's href,
                                        // and +2 skips the quote and ">", so the name is the link
                                        // text up to "</a>".
                                        pos1 = text.indexOf("\"") + 2;
                                        pos2 = text.indexOf("</a>");

                                        schoolName[i] = text.substring(pos1,pos2);

                                        // The list label reads "name - type".
                                        temp = schoolName[i] + " - " + temp;

                                        // move on to the next table row
                                        pos1 = text.indexOf("</tr>");
                                        text = text.substring(pos1, text.indexOf("</table>") + 8);

                                        schoolAdapter.add(temp);
                                    }
                                    break;
                                case 1:
                                    if (cookie == null) {
                                        BookSearch.showLoadError(getApplicationContext(), handler);
                                        break;
                                    }
                                    pos1 = cookie.indexOf("=");
                                    pos2 = cookie.indexOf(";");
                                    cookie = cookie.substring(pos1+1,pos2);
                                    cookieResult = cookie;
                                    // The session value is also saved as "schoolCookie", so it
                                    // outlives this activity, which finishes below.
                                    speEvvabex.putString("schoolCookie", cookieResult).commit();

                                    startActivity(new Intent(getApplicationContext(), BookSearch.class));

                                    finish();
                                    break;
                                case 2:
                                    temp = web_text;

                                    // The whole response body is shown as the dialog message,
                                    // without any parsing.
                                    onAlert("검색 결과",temp);
                                    break;
                                default:break;
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures on the worker thread, such as a bad URL or a timeout, skip the post
                    // and are reported through BookSearch.showLoadError.
                    BookSearch.showLoadError(getApplicationContext(), handler);
                }
            }
        });

        t.start();
    }

    /**
     * Starts a school search with the current text of editSchool; the view parameter is not read.
     */
    public void onClick(View v) {
        loadHtml(0);
    }

    /**
     * Returns value from the first x up to and including the first character of the first y, e.g.
     * copyData("a<b>c", "<", ">") gives "<b>"; a missing y gives an end index of 0.
     */
    public String copyData(String value, String x, String y) {
        int pos1 = value.indexOf(x);
        int pos2 = value.indexOf(y) + 1;

        return value.substring(pos1,pos2);
    }
}
