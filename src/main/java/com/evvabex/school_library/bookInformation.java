/*
 * Shows title, author, publisher and year for one book. onCreate reads the region code and at once
 * runs loadHtml. loadHtml fetches the detail page for the static bookCode on a new thread, without
 * a cookie, and posts the parsing to the main thread.
 */
package com.evvabex.school_library;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class bookInformation extends AppCompatActivity {
    /**
     * Set by the opening screen before startActivity and read when the fetch starts, so it must be
     * set first; the test also sets it before building this activity.
     */
    public static String bookCode;

    Handler handler = new Handler();

    String locationCode;

    /**
     * The order fixes the display order, and each label must equal a <th> cell's text exactly to
     * be found.
     */
    String[] infoName = {"서명","저자","출판사","발행년도"};

    TextView tvBookInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_information);

        SharedPreferences spEVVABEX = getSharedPreferences("EVVABEX",MODE_PRIVATE);
        locationCode = spEVVABEX.getString("locationCode","null");

        tvBookInfo = findViewById(R.id.tvBookInfo);

        loadHtml();
    }

    void loadHtml(){

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final String web_text = BookSearch.fetch(locationCode, "schoolBookInfo.jsp?bookCode=" + bookCode, null);

                    handler.post(new Runnable(){
                        public void run(){
                            String info = "";
                            int pos1, pos2;

                            // each row: <tr><th>NAME</th><td>VALUE</td></tr>
                            for(int count = 0; count < infoName.length; count++) {
                                pos1 = web_text.indexOf("<th>" + infoName[count] + "</th>");
                                // A missing label replaces any lines already built with the
                                // not-found message and stops; an empty 404 body fails here on the
                                // first label.
                                if (pos1 < 0) {
                                    info = "도서 정보를 찾을 수 없습니다!";
                                    break;
                                }
                                // + 4 skips <td>, so the value is the first cell after the header.
                                pos1 = web_text.indexOf("<td>", pos1) + 4;
                                pos2 = web_text.indexOf("</td>", pos1);
                                info += infoName[count] + " : " + web_text.substring(pos1, pos2) + "\n";
                            }

                            // trim drops the final \n, e.g. K0001 gives four lines from 서명 : 어린 왕자
                            // to 발행년도 : 2015.
                            tvBookInfo.setText(info.trim());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Fetch failures show the shared load-error toast and leave the text empty.
                    BookSearch.showLoadError(getApplicationContext(), handler);
                }
            }
        });

        t.start();
    }
}
