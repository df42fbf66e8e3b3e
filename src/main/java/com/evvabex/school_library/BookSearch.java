/*
 * Searches the chosen school's library catalogue for a keyword and lists the matching books.
 * onCreate sends the user to region selection when no school is saved; otherwise it wires the list
 * and reads the region code and session cookie from the EVVABEX preferences. onClick runs
 * loadHtml, which fetches the result page on a new thread and posts the parsing back to the
 * handler, where bookAdapter and bookCode are refilled together. Tapping a row passes its code
 * through the static bookInformation.bookCode and opens that screen. fetch and showLoadError are
 * reused by bookInformation.
 */
package com.evvabex.school_library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BookSearch extends AppCompatActivity {
    /**
     * Created with the activity, so its runnables run on the main thread; every adapter change
     * goes through it because the fetch runs on another thread.
     */
    Handler handler = new Handler();

    SharedPreferences spEVVABEX;

    String locationCode;
    String schoolCode;
    String cookieResult;

    /**
     * Parallel to bookAdapter: the code at index i belongs to row i, so both lists are cleared and
     * appended in step.
     */
    ArrayList<String> bookCode = new ArrayList<String>();

    EditText editBook;
    ListView listBook;

    public ArrayAdapter<Object> bookAdapter;

    /**
     * False when the last search found nothing and the only row is the message, so a tap on that
     * row must not index the empty bookCode.
     */
    boolean isSuccess = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_search);

        spEVVABEX = getSharedPreferences("EVVABEX",MODE_PRIVATE);
        schoolCode = spEVVABEX.getString("schoolCode","null");
        // The string "null" is the default for a missing key, so it means no school is saved;
        // return skips the view setup of an activity that is finishing.
        if(schoolCode.equals("null")) {
            startActivity(new Intent(getApplicationContext(),LocationSelect.class));
            finish();
            return;
        }

        editBook = findViewById(R.id.editBook);
        listBook = findViewById(R.id.listBook);

        bookAdapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1);

        listBook.setAdapter(bookAdapter);

        listBook.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isSuccess == true) {
                    bookInformation.bookCode = bookCode.get(position);
                    startActivity(new Intent(getApplicationContext(), bookInformation.class));
                }else{
                    Toast.makeText(getApplicationContext(),"검색된 도서가 없습니다!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        locationCode = spEVVABEX.getString("locationCode","null");
        cookieResult = spEVVABEX.getString("schoolCookie","null");
    }

    static String fetch(String locationCode, String page, String cookie) throws IOException {
        // The region codes gen.go.kr and ice.go.kr are served under a book. host and every other
        // region under reading.
        String site = (locationCode.equals("gen.go.kr") || locationCode.equals("ice.go.kr")) ? "http://book." : "http://reading.";
        HttpURLConnection conn = (HttpURLConnection) new URL(site + locationCode + "/r/reading/search/" + page).openConnection();
        conn.setConnectTimeout(2000);
        // A Java null sends no Cookie header, as the detail screen does; any other value, even the
        // string "null", is sent as the session id.
        if (cookie != null) conn.setRequestProperty("Cookie", "JSESSIONID=" + cookie);

        StringBuffer sb = new StringBuffer();
        // A non-200 status leaves sb empty, so callers get "" instead of an exception; for a
        // search this yields the no-results row. Connect failures after 2 seconds throw
        // IOException to the caller's catch instead.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // readLine strips line ends, so each is restored as \n; the parsers only search for
            // tags and do not depend on line breaks.
            for (String line = br.readLine(); line != null; line = br.readLine()) sb.append(line + "\n");
            br.close();
        }
        conn.disconnect();
        return sb.toString();
    }

    /** Tells the user, on the screen's thread, that a page of the library site could not be loaded. */
    static void showLoadError(final Context context, Handler handler) {
        handler.post(new Runnable(){
            public void run(){
                Toast.makeText(context,"서버에서 정보를 불러오지 못했습니다!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    void loadHtml(){
        // The keyword is read here on the main thread, because the EditText must not be touched
        // from the worker; each call starts its own thread.
        final String keyword = editBook.getText().toString();

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The keyword is URL-encoded as UTF-8 so spaces and Korean text survive in the
                    // query.
                    final String web_text = fetch(locationCode, "schoolSearchResult.jsp?&dataType=ALL&division1=ALL&connect1=A&searchCon1="
                            + URLEncoder.encode(keyword, "UTF-8"), cookieResult);

                    handler.post(new Runnable(){
                        public void run(){
                            // The code search starts at <tbody>, skipping anything before the
                            // table; if there is no <tbody>, indexOf gives -1 and the search
                            // starts from 0.
                            int pos1, pos2 = web_text.indexOf("<tbody>");

                            bookAdapter.clear();
                            bookCode.clear();

                            // each row: <a href="javascript:...('CODE')">TITLE<br />INFO</a>
                            while ((pos1 = web_text.indexOf("('", pos2)) >= 0) {
                                pos2 = web_text.indexOf("')", pos1);
                                // pos1 + 2 skips the opening (' so only the code is taken, e.g.
                                // ('K0003') gives K0003.
                                bookCode.add(web_text.substring(pos1 + 2, pos2));

                                // + 2 skips the "> that ends the anchor tag, so the title starts
                                // right after it.
                                pos1 = web_text.indexOf("\">", pos2) + 2;
                                pos2 = web_text.indexOf("<br />", pos1);
                                String title = web_text.substring(pos1, pos2);

                                // 6 is the length of <br />; the text up to </a> is the author and
                                // publisher, e.g. the second row becomes 80일간의 세계 일주 - 쥘 베른 / 푸른책,
                                // with K0003 at bookCode index 1.
                                pos1 = pos2 + 6;
                                pos2 = web_text.indexOf("</a>", pos1);
                                bookAdapter.add(title + " - " + web_text.substring(pos1, pos2));
                            }

                            // The message row keeps the list non-empty while isSuccess blocks it
                            // from opening a book.
                            isSuccess = !bookCode.isEmpty();
                            if (!isSuccess) bookAdapter.add("검색된 도서가 없습니다!");
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed fetch leaves the previous list unchanged and only shows a toast.
                    showLoadError(getApplicationContext(), handler);
                }
            }
        });

        t.start();
    }

    /**
     * Target of the search button's click; each press re-runs the search with the current text.
     */
    public void onClick(View v) {
        loadHtml();
    }
}
