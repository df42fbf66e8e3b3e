/*
 * Shows up to ten of the selected school's most borrowed books, fetched from the regional reading
 * site in two chained requests. onCreate sends the user to LocationSelect when no school code is
 * saved; otherwise it calls loadHtml(0), which requests the school-setting page on a worker thread
 * to get a session cookie. The posted handler code then cuts the session value out of that cookie
 * and calls loadHtml(1), which sends the value back as JSESSIONID to fetch the best-book table.
 * String searches cut the table rows apart into the parallel arrays, and tapping a row passes that
 * row's book code to bookInformation through its static field.
 */
package com.evvabex.school_library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookBest extends AppCompatActivity {
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread, where the adapter and toasts may be touched.
     */
    Handler handler = new Handler();
    /**
     * cookie holds the raw Set-Cookie header captured by loadHtml(0); cookieResult is the bare
     * session value cut out of it and sent by loadHtml(1).
     */
    String cookieResult, cookie;
    /**
     * Written by the worker thread: urlAddress is rebuilt for each request, and web_text holds the
     * last response body once the result is posted to the UI thread.
     */
    String urlAddress, web_text;

    SharedPreferences spEVVABEX;

    String locationCode;
    String schoolCode;

    /**
     * Parallel arrays indexed by row; their length of 10 matches the parse loop's cap, so the loop
     * index, the list position and rank minus one all refer to the same book.
     */
    String[] bestInfo = new String[10];
    String[] bookCode = new String[10];
    String[] bookCount = new String[10], bookRentCount = new String[10];
    String[] bookTitle = new String[10], bookPublisher, bookYear, bookWriter = new String[10];

    ListView listBest;

    public ArrayAdapter<Object> bestAdapter;

    /**
     * Set to false only when the table has no first row; a tap then shows a toast instead of
     * opening the placeholder row.
     */
    boolean isSuccess = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_best);

        spEVVABEX = getSharedPreferences("EVVABEX",MODE_PRIVATE);
        // The string "null" marks an unset school. In that case the user picks a region first, and
        // return is needed because finish() does not stop the rest of onCreate from binding views
        // and loading.
        schoolCode = spEVVABEX.getString("schoolCode","null");
        if(schoolCode.equals("null")) {
            startActivity(new Intent(getApplicationContext(),LocationSelect.class));
            finish();
            return;
        }

        listBest = findViewById(R.id.listBest);

        bestAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1);

        listBest.setAdapter(bestAdapter);

        listBest.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code is stored before the success check; when isSuccess is false this is
                // bookCode[0], which is still null, but no activity is started.
                bookInformation.bookCode = bookCode[position];

                if(isSuccess == true) {
                    startActivity(new Intent(getApplicationContext(), bookInformation.class));
                }else{
                    Toast.makeText(getApplicationContext(),"인기 도서가 없습니다!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Read before loadHtml(0) because every URL built there is chosen and prefixed by this
        // region code.
        locationCode = spEVVABEX.getString("locationCode","null");

        loadHtml(0);
    }

    /**
     * menu picks the request: 0 fetches the school-setting page and captures its cookie, and 1
     * fetches the best-book table with that cookie; the same number later picks the parsing
     * branch.
     */
    void loadHtml(final int menu){

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Filled on the worker thread and read only inside the posted runnable, after all
                // appending is done.
                final StringBuffer sb = new StringBuffer();
                
                try {
                    switch (menu){
                        case 0:
                            // Two region codes use the "book." host and all others use "reading.";
                            // the path and query are the same in both branches.
                            if(locationCode.equals("gen.go.kr") || locationCode.equals("ice.go.kr")) {
                                urlAddress = "http://book." + locationCode + "/r/reading/search/schoolCodeSetting.jsp?schoolCode=" + schoolCode;
                            }else{
                                urlAddress = "http://reading." + locationCode + "/r/reading/search/schoolCodeSetting.jsp?schoolCode=" + schoolCode;
                            }
                            break;
                        case 1:
                            if(locationCode.equals("gen.go.kr") || locationCode.equals("ice.go.kr")) {
                                urlAddress = "http://book." + locationCode + "/r/reading/search/schoolBestBookData.jsp?";
                            }else{
                                urlAddress = "http://reading." + locationCode + "/r/reading/search/schoolBestBookData.jsp?";
                            }
                            break;
                    }

                    URL url = new URL(urlAddress);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    if (conn != null) {
                        // Only the connect phase is limited, to 2000 ms; reading the body has no
                        // timeout set here.
                        conn.setConnectTimeout(2000);

                        // Only request 1 sends the session value obtained by request 0; request 0
                        // goes out without a cookie.
                        if (menu != 0) {
                            String myCookies = "JSESSIONID=" + cookieResult;
                            conn.setRequestProperty("Cookie", myCookies);
                        }

                        // On any other status the body stays empty. Case 1 then treats this as no
                        // books, and case 0 uses only the cookie.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                            while (true) {

                                String line = br.readLine();
                                if (line == null) break;
                                // readLine strips line ends, so a newline is added back; bestInfo
                                // removes them again later.
                                sb.append(line + "\n");
                            }

                            br.close();
                        }

                        if (menu == 0) {
                            Map<String, List<String>> m = conn.getHeaderFields();
                            // When several Set-Cookie headers arrive, the loop keeps only the last
                            // one.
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
                            int pos1, pos2;

                            switch (menu){
                                case 0:
                                    // With no cookie, the session value cannot be cut out, so the
                                    // error is shown and loadHtml(1) is never called.
                                    if (cookie == null) {
                                        BookSearch.showLoadError(getApplicationContext(), handler);
                                        break;
                                    }
                                    // The session value is the text between the first "=" and the
                                    // first ";", e.g. "JSESSIONID=AB12; Path=/" gives "AB12".
                                    pos1 = cookie.indexOf("=");
                                    pos2 = cookie.indexOf(";");
                                    cookie = cookie.substring(pos1+1,pos2);
                                    cookieResult = cookie;

                                    loadHtml(1);
                                    break;
                                case 1:
                                    String temp = web_text;

                                    pos1 = temp.indexOf("<tbody>");
                                    pos2 = temp.indexOf("</tbody>") + 8;

                                    // each pass cuts one table row off the front of temp
                                    for(int count = 0; count < 10; count++) {
                                        // indexOf returns -1 when no "<td>" is left, and -1 + 4
                                        // gives 3, which is the test below for the end of the
                                        // rows.
                                        pos1 = temp.indexOf("<td>") + 4;
                                        pos2 = temp.indexOf("</td>");

                                        // A missing first row means an empty table or empty body,
                                        // so one placeholder row is added and taps are disabled; a
                                        // row missing later just ends the list early.
                                        if (pos1 == 3){
                                            if (count == 0) {
                                                bestAdapter.add("인기 도서가 없습니다!");
                                                isSuccess = false;
                                            }
                                            break;
                                        }

                                        bookCount[count] = temp.substring(pos1, pos2);

                                        pos1 = pos2 + 4;
                                        pos2 = temp.indexOf("</tbody>") + 8;
                                        // Each cut keeps the rest of the text up to and including
                                        // "</tbody>", so the next search starts after the field
                                        // just read.
                                        temp = temp.substring(pos1, pos2);

                                        pos1 = temp.indexOf("('") + 2;
                                        pos2 = temp.indexOf("')");

                                        // The book code is the quoted text between "('" and "')",
                                        // the argument of the first parenthesised call left in the
                                        // row.
                                        bookCode[count] = temp.substring(pos1, pos2);

                                        pos1 = pos2 + 2;
                                        pos2 = temp.indexOf("</tbody>") + 8;
                                        temp = temp.substring(pos1, pos2);

                                        pos1 = temp.indexOf("\">") + 2;
                                        pos2 = temp.indexOf("<br />");

                                        // The title runs from the first "\">" after the code up to
                                        // the first "<br />".
                                        bookTitle[count] = temp.substring(pos1, pos2);

                                        pos1 = pos2 + 6;
                                        pos2 = temp.indexOf("</tbody>") + 8;
                                        temp = temp.substring(pos1, pos2);

                                        pos1 = 0;
                                        pos2 = temp.indexOf("</a>");

                                        // The text after the title's "<br />" up to "</a>" becomes
                                        // the detail line: newlines and tabs are removed and
                                        // &nbsp; becomes a space, e.g. "\n\tA&nbsp;/&nbsp;B"
                                        // becomes "A / B".
                                        bestInfo[count] = temp.substring(pos1, pos2);
                                        bestInfo[count] = bestInfo[count].replaceAll("\n", "");
                                        bestInfo[count] = bestInfo[count].replaceAll("\t", "");
                                        bestInfo[count] = bestInfo[count].replaceAll("&nbsp;", " ");

                                        pos1 = temp.indexOf("</td>") + 5;
                                        pos2 = temp.indexOf("</tbody>") + 8;
                                        temp = temp.substring(pos1, pos2);

                                        pos1 = temp.indexOf("<td>") + 4;
                                        pos2 = temp.indexOf("</td>");

                                        // After skipping past the cell that held the title, the
                                        // next cell's text is the rent count.
                                        bookRentCount[count] = temp.substring(pos1, pos2);

                                        pos1 = temp.indexOf("</td>") + 4;
                                        pos2 = temp.indexOf("</tbody>") + 8;
                                        temp = temp.substring(pos1, pos2);

                                        // Rows are labeled with rank count+1, so the first parsed
                                        // row shows rank 1.
                                        bestAdapter.add((count+1) + "위 : " +
                                                bookTitle[count] + " - " +
                                                bestInfo[count] +
                                                " [" + bookRentCount[count] + "회 대여]");
                                        if (pos1 <= 0 && pos2 <= pos1) break;
                                    }
                                    break;
                                default:break;
                            }
                        }
                    });

                } catch (Exception e) {
                    // Failures on the worker thread, such as a bad URL, a timeout or a read error,
                    // skip the post and are reported through BookSearch.showLoadError with this
                    // activity's handler.
                    e.printStackTrace();
                    BookSearch.showLoadError(getApplicationContext(), handler);
                }
            }
        });

        t.start();
    }
}
