/*
 * Checks ChapterParser.getChapters against small hand-made pages, one reader per site layout.
 * check puts a page on a local server under a path that names a site, builds a Manga whose link is
 * that address, and flattens the parsed chapters into title|link|date strings. Those strings are
 * compared in page order, with the path as the failure message. A path naming no known site is
 * read exactly like the manga-chapter layout before it.
 */
package com.obvelor.mangaz;

import android.app.Application;

import com.obvelor.mangaz.control.manager.ChapterParser;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Each site's reader of a chapter list, picked by the site name in the link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChapterParserTest {
    /**
     * A new server for each test, opened in start and closed in stop.
     */
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void eachSiteReaderReadsItsPageInOrder() throws Exception {
        // Titles come from the anchor's title attribute, not its text "x". Relative hrefs come
        // back with the site's host put in front.
        check("/blogtruyen.com/b", "<div class='list-wrap'>"
                        + "<p id='2'><span class='title'><a title='B 2' href='/b/2'>x</a></span><span class='publishedDate'>d2</span></p>"
                        + "<p id='1'><span class='title'><a title='B 1' href='/b/1'>x</a></span><span class='publishedDate'>d1</span></p></div>",
                "B 2|http://blogtruyen.com/b/2|d2", "B 1|http://blogtruyen.com/b/1|d1");
        // Here and on truyentranhtuan, a chapter without its date gets an empty one.
        check("/mangak.info/k", "<div class='chapter-list'>"
                        + "<div class='row'><span><a title='K 2' href='http://k/2'>x</a></span><span>d2</span></div>"
                        + "<div class='row'><span><a title='K 1' href='http://k/1'>x</a></span><span>d1</span></div>"
                        + "<div class='row'><span><a title='K 0' href='http://k/0'>x</a></span></div></div>",
                "K 2|http://k/2|d2", "K 1|http://k/1|d1", "K 0|http://k/0|");
        // In this layout the title is the anchor's text, and the date comes from the ngaydang
        // cell.
        check("/hamtruyen/h", "<div class='content'>"
                        + "<section class='row_chap'><div class='col_chap tenChapter'><a href='/h/2'>H 2</a></div><div class='col_chap ngaydang'>d2</div></section>"
                        + "<section class='row_chap'><div class='col_chap tenChapter'><a href='/h/1'>H 1</a></div><div class='col_chap ngaydang'>d1</div></section></div>",
                "H 2|http://hamtruyen.vn/h/2|d2", "H 1|http://hamtruyen.vn/h/1|d1");
        String tuan = "<div id='manga-chapter'>"
                + "<span class='chapter-name'><a href='http://t/2'>T 2</a></span><span class='date-name'>d2</span>"
                + "<span class='chapter-name'><a href='http://t/1'>T 1</a></span><span class='date-name'>d1</span>"
                + "<span class='chapter-name'><a href='http://t/0'>T 0</a></span></div>";
        check("/truyentranhtuan.com/t", tuan, "T 2|http://t/2|d2", "T 1|http://t/1|d1", "T 0|http://t/0|");
        // An unknown site name in the path gives the same three chapters as the reader above.
        check("/other-site/t", tuan, "T 2|http://t/2|d2", "T 1|http://t/1|d1", "T 0|http://t/0|");
        // The title joins both chapterDate spans and the bold number with spaces, so Vol 1, Ch and
        // 2 become "Vol 1 Ch 2".
        check("/mangaeden.com/e", "<div id='leftContent'><table>"
                        + "<tr><td><a class='chapterLink' href='/e/2'><span class='chapterDate hideM0'>Vol 1</span>"
                        + "<span class='chapterDate showM0'>Ch</span><b>2</b></a></td><td class='chapterDate'>d2</td></tr>"
                        + "<tr><td><a class='chapterLink' href='/e/1'><span class='chapterDate hideM0'>Vol 1</span>"
                        + "<span class='chapterDate showM0'>Ch</span><b>1</b></a></td><td class='chapterDate'>d1</td></tr></table></div>",
                "Vol 1 Ch 2|http://www.mangaeden.com/e/2|d2", "Vol 1 Ch 1|http://www.mangaeden.com/e/1|d1");
        // stream_1 holds no volume, so stream_2 is read; a row with five links takes the fifth,
        // one with fewer takes its title's link less the last part, without a date.
        check("/mangapark.me/p", "<div id='stream_1' class='stream'></div>"
                        + "<div id='stream_2' class='stream'><div class='volume'><ul class='chapter'>"
                        + "<li><span>P 2</span><i>d2</i><em><a href='/a'>1</a><a href='/b'>2</a><a href='/c'>3</a>"
                        + "<a href='/d'>4</a><a href='/p/2/1'>all</a></em></li>"
                        + "<li><span><a href='/p/1/1'>P 1</a></span><em><a href='/x'>1</a></em></li></ul></div></div>",
                "P 2|http://mangapark.me/p/2/1|d2", "P 1|http://mangapark.me/p/1|");
        // Rows of both the even and odd kinds are read, all in page order.
        check("/manga24h.me/m", "<div class='wrap-chapt-chosen'>"
                        + row24h("even", "M 3", "d3") + row24h("odd", "M 2", "d2") + row24h("even", "M 1", "d1") + "</div>",
                "M 3|http://manga24h.me/m3|d3", "M 2|http://manga24h.me/m2|d2", "M 1|http://manga24h.me/m1|d1");
    }

    private static String row24h(String kind, String title, String date) {
        // The href is the title with spaces removed and lower-cased, so M 3 links to the relative
        // m3, which comes back under the site's host.
        return "<div class='row item-" + kind + " chapt-table'><div class='col-md-5 col-xs-8 chap_name'>"
                + "<a href='" + title.replace(" ", "").toLowerCase() + "'>" + title + "</a></div>"
                + "<div class='col-md-2 col-xs-4'><span class='chap-date'>" + date + "</span></div></div>";
    }

    private void check(String path, String page, String... expected) throws Exception {
        String link = server.put(path, "<html><body>" + page + "</body></html>");
        // Id 7 is checked on every parsed chapter, which shows each Chap takes the manga's id.
        Manga manga = new Manga(new JSONObject().put("id", "7").put("name", "M").put("link", link)
                .put("top", "0"));
        List<String> read = new ArrayList<>();
        for (Chap chap : ChapterParser.getChapters(manga)) {
            assertEquals(7, chap.getIdManga());
            read.add(chap.getTitleChap() + "|" + chap.getLink() + "|" + chap.getTimePublished());
        }
        assertEquals(path, Arrays.asList(expected), read);
    }
}
