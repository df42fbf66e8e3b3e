/*
 * Robolectric tests that drive each screen through its real fetch code against local HTTP servers.
 * The JVM proxy properties route every plain-http request to 127.0.0.1. Requests for the library
 * hosts built in BookSearch.fetch are therefore answered by a LibraryServer reading
 * stubs/library.txt, or by an empty server that answers 404. @Before points the proxy back at
 * LibraryServer for each test. Helpers seed the shared EVVABEX preferences, click views by their
 * text, and pump the main looper until the worker's posted result appears; tests then check list
 * rows, toasts, saved preferences and the next started activity.
 */
package com.evvabex.school_library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolLibraryTest {
    static final String LOAD_ERROR = "서버에서 정보를 불러오지 못했습니다!";
    static int standInPort, failingPort;

    @BeforeClass
    public static void startStandInServer() throws Exception {
        LibraryServer server = new LibraryServer(0, "stubs/library.txt");
        Thread thread = new Thread(server);
        // Daemon, so the serving thread does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        standInPort = server.port();
        // Sends HttpURLConnection's plain-http requests for any host to this machine, so region
        // hosts need no DNS; the port is chosen per test.
        System.setProperty("http.proxyHost", "127.0.0.1");

        // a server with no pages: it answers every request 404, with no body and no cookie
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.start();
        failingPort = failing.getAddress().getPort();
    }

    @Before
    public void useStandInServer() {
        // System properties outlive a test, so this undoes a switch to failingPort made by an
        // earlier test.
        useServer(standInPort);
    }

    static void useServer(int port) {
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    static SharedPreferences preferences(String... keysAndValues) {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("EVVABEX", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Arguments alternate key and value; with none, only the preferences are returned, as the
        // asserts use it. commit writes synchronously, so the next activity built reads the
        // values.
        for (int i = 0; i < keysAndValues.length; i += 2) editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        editor.commit();
        return preferences;
    }

    /** Runs the main looper until the screen's background fetch has posted its result. */
    static void waitFor(BooleanSupplier shown) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; idle runs the runnables the worker posted with
        // handler.post.
        for (long end = System.currentTimeMillis() + 10000; !shown.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Matches any view whose text contains the string, ignoring case, and clicks the first;
        // get(0) throws if none matches.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    static List<Object> rows(ArrayAdapter<Object> adapter) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i));
        return rows;
    }

    static String nextScreen(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls report
        // successive starts, as the launcher test relies on.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static SchoolSelect searchSchools(String locationCode, String word) throws InterruptedException {
        preferences("locationCode", locationCode);
        final SchoolSelect select = Robolectric.buildActivity(SchoolSelect.class).setup().get();
        select.editSchool.setText(word);
        click(select, "검색");
        waitFor(() -> select.tvResult.length() > 0);
        return select;
    }

    static SchoolSelect pickSchool(String locationCode, String word, int position) throws InterruptedException {
        // A home screen is created first so MainActivity.tvResentSchool exists when a school is
        // picked.
        Robolectric.buildActivity(MainActivity.class).setup();
        final SchoolSelect select = searchSchools(locationCode, word);
        select.listSchool.performItemClick(null, position, position);
        // peek leaves the started intent in place so searchBooks can take it afterwards.
        waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
        return select;
    }

    static BookSearch searchBooks(String locationCode, String school, String keyword) throws InterruptedException {
        Intent opened = shadowOf(pickSchool(locationCode, school, 0)).getNextStartedActivity();
        // Built from the intent the pick started; its onCreate finds the saved schoolCode and does
        // not redirect.
        final BookSearch search = Robolectric.buildActivity(BookSearch.class, opened).setup().get();
        search.editBook.setText(keyword);
        click(search, "검색");
        // Ends on result rows or on the single no-results row, since either makes the adapter
        // non-empty.
        waitFor(() -> !search.bookAdapter.isEmpty());
        return search;
    }

    static BookBest bestBooks(String schoolCode) throws InterruptedException {
        // Seeds schoolCode directly, skipping region and school selection.
        preferences("locationCode", "ssem.or.kr", "schoolCode", schoolCode);
        final BookBest best = Robolectric.buildActivity(BookBest.class).setup().get();
        waitFor(() -> !best.bestAdapter.isEmpty());
        return best;
    }

    static String bookInformationOf(String bookCode) throws InterruptedException {
        preferences("locationCode", "ssem.or.kr");
        // Must be set before setup, because onCreate starts the fetch at once.
        bookInformation.bookCode = bookCode;
        final bookInformation information = Robolectric.buildActivity(bookInformation.class).setup().get();
        waitFor(() -> information.tvBookInfo.length() > 0);
        return information.tvBookInfo.getText().toString();
    }

    @Test
    public void launcherOpensMainActivityWithRecentSchoolAndEachScreen() {
        preferences("schoolName", "한빛초등학교");
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals("한빛초등학교", MainActivity.tvResentSchool.getText().toString());
        click(main, "학교 선택");
        assertEquals(LocationSelect.class.getName(), nextScreen(main));
        click(main, "도서 검색");
        assertEquals(BookSearch.class.getName(), nextScreen(main));
        click(main, "인기 도서");
        assertEquals(BookBest.class.getName(), nextScreen(main));
    }

    @Test
    public void regionTapSavesRegionAndOpensSchoolSelect() {
        LocationSelect select = Robolectric.buildActivity(LocationSelect.class).setup().get();
        // Index 8 of the 17 regions is 서울 with code ssem.or.kr, as the next asserts check.
        assertEquals(17, select.locationAdapter.getCount());
        select.listLocation.performItemClick(null, 8, 8);

        assertEquals("서울", preferences().getString("locationName", null));
        assertEquals("ssem.or.kr", preferences().getString("locationCode", null));
        assertEquals(SchoolSelect.class.getName(), nextScreen(select));
        assertTrue(select.isFinishing());
    }

    @Test
    public void schoolSearchListsMatches() throws Exception {
        SchoolSelect select = searchSchools("ssem.or.kr", "한빛여자");
        assertEquals("2개의 한빛여자 검색 결과", select.tvResult.getText().toString());
        assertEquals(asList("한빛여자중학교 - 중학교", "한빛여자고등학교 - 고등학교"), rows(select.schoolAdapter));
    }

    @Test
    public void schoolSearchWithMoreThanTenMatchesListsTenAndAsksForWholeName() throws Exception {
        SchoolSelect select = searchSchools("ssem.or.kr", "한빛");
        assertEquals("11개의 한빛 검색 결과", select.tvResult.getText().toString());
        // 11 matches are reported but only 10 rows are listed, the tenth being 한빛서초등학교.
        assertEquals(10, select.schoolAdapter.getCount());
        assertEquals("한빛서초등학교 - 초등학교", select.schoolAdapter.getItem(9));
        assertEquals("검색결과가 매우 많으므로 학교명을 모두 입력해주세요!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schoolPickAndSearchOnFailingServerShowMessageAndStay() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SchoolSelect select = searchSchools("ssem.or.kr", "한빛여자");
        // Switched after the school list has loaded, so only the pick and the second search reach
        // the 404 server, each adding one toast.
        useServer(failingPort);

        select.listSchool.performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        click(select, "검색");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(LOAD_ERROR, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void pickingSchoolSavesItUpdatesMainScreenAndOpensBookSearch() throws Exception {
        // Row 1 is 한빛여자고등학교, the second match of this search.
        SchoolSelect select = pickSchool("ssem.or.kr", "한빛여자", 1);

        assertEquals(BookSearch.class.getName(), nextScreen(select));
        assertTrue(select.isFinishing());
        assertEquals("B1005", preferences().getString("schoolCode", null));
        assertEquals("한빛여자고등학교", preferences().getString("schoolName", null));
        assertEquals("고등학교", preferences().getString("schoolType", null));
        // The cookie is only checked for presence.
        assertNotNull(preferences().getString("schoolCookie", null));
        assertEquals("한빛여자고등학교", MainActivity.tvResentSchool.getText().toString());
    }

    @Test
    public void bestBooksListsTheTenMostLoanedAndOpensOne() throws Exception {
        BookBest best = bestBooks("B1001");
        assertEquals(10, best.bestAdapter.getCount());
        assertEquals("1위 : 어린 왕자 - 생텍쥐페리 / 새싹 [20회 대여]", best.bestAdapter.getItem(0));
        assertEquals("10위 : 작은 아씨들 - 루이자 올콧 / 푸른책 [2회 대여]", best.bestAdapter.getItem(9));

        best.listBest.performItemClick(null, 0, 0);
        assertEquals("K0001", bookInformation.bookCode);
        assertEquals(bookInformation.class.getName(), nextScreen(best));
    }

    @Test
    public void bestBooksOfSchoolWithFewOrNoneOrNoSchoolOrFailingServer() throws Exception {
        BookBest few = bestBooks("B1002");
        assertEquals(asList("1위 : 비밀의 화원 - 프랜시스 버넷 / 새싹 [5회 대여]",
                "2위 : 키다리 아저씨 - 진 웹스터 / 푸른책 [3회 대여]"), rows(few.bestAdapter));
        few.listBest.performItemClick(null, 1, 1);
        assertEquals("K0101", bookInformation.bookCode);
        assertEquals(bookInformation.class.getName(), nextScreen(few));

        BookBest none = bestBooks("B1003");
        assertEquals(asList("인기 도서가 없습니다!"), rows(none.bestAdapter));
        // The message row is the only row; tapping it toasts and starts nothing.
        none.listBest.performItemClick(null, 0, 0);
        assertEquals("인기 도서가 없습니다!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());

        useServer(failingPort);
        // Keeps the B1003 preferences from above; against the 404 server the load-error toast is
        // expected.
        Robolectric.buildActivity(BookBest.class).setup();
        waitFor(() -> LOAD_ERROR.equals(ShadowToast.getTextOfLatestToast()));

        // With no schoolCode the screen opens region selection instead of loading.
        preferences().edit().remove("schoolCode").commit();
        assertEquals(LocationSelect.class.getName(), nextScreen(Robolectric.buildActivity(BookBest.class).setup().get()));
    }

    @Test
    public void bookSearchListsChosenSchoolsMatchesAndOpensOne() throws Exception {
        BookSearch search = searchBooks("ssem.or.kr", "한빛초등학교", "쥘 베른");
        // Each row reads title - author / publisher; position 1 maps to K0003 through bookCode.
        assertEquals(asList("해저 2만 리 - 쥘 베른 / 푸른책", "80일간의 세계 일주 - 쥘 베른 / 푸른책"), rows(search.bookAdapter));

        search.listBook.performItemClick(null, 1, 1);
        assertEquals("K0003", bookInformation.bookCode);
        assertEquals(bookInformation.class.getName(), nextScreen(search));
    }

    @Test
    public void bookSearchWithNoMatchShowsMessageRowThatOnlyToasts() throws Exception {
        BookSearch search = searchBooks("ssem.or.kr", "한빛초등학교", "비밀의 화원");
        assertEquals(asList("검색된 도서가 없습니다!"), rows(search.bookAdapter));
        search.listBook.performItemClick(null, 0, 0);
        assertEquals("검색된 도서가 없습니다!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void regionOnBookHostFindsItsSchoolAndBooks() throws Exception {
        // gen.go.kr is one of the two codes that fetch sends to the book. host instead of reading.
        BookSearch search = searchBooks("gen.go.kr", "빛고을", "정글");
        assertEquals(asList("정글북 - 러디어드 키플링 / 바다출판"), rows(search.bookAdapter));
    }

    @Test
    public void bookInformationShowsTitleWriterPublisherAndYear() throws Exception {
        assertEquals("서명 : 어린 왕자\n저자 : 생텍쥐페리\n출판사 : 새싹\n발행년도 : 2015", bookInformationOf("K0001"));
    }

    @Test
    public void bookInformationOfUnknownCodeShowsMessage() throws Exception {
        // With no 서명 header in the response, the first label lookup fails and the message is
        // shown.
        assertEquals("도서 정보를 찾을 수 없습니다!", bookInformationOf("X9999"));
    }
}
