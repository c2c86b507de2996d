/*
 * Turns a manga's chapter page into a list of Chap objects, choosing a site-specific scraper by
 * which host text the current link contains. Each scraper fetches the page with a blocking Jsoup
 * request, so callers must be off the main thread. It then reads chapter title, link and publish
 * date with CSS selectors into Chap objects carrying the manga's id and link type. A network error
 * is printed and the list built so far is returned, which is empty when the fetch itself fails.
 * Chapter numbering differs by scraper: from 1, from 0, or 0 for every chapter.
 */
package com.obvelor.mangaz.control.manager;

import android.util.Log;

import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterParser {

    /**
     * Checks run in order and the first host text found in the link wins. A link matching none
     * uses the same scraper as the fourth check, and each result is copied into a new list.
     */
    public static ArrayList<Chap> getChapters(Manga manga) {

        if (manga.getCurrentLink().contains("blogtruyen.com")) {
            return new ArrayList<>(parseBlogTruyen(manga));
        } else if (manga.getCurrentLink().contains("mangak.info")) {
            return new ArrayList<>(parseMangaK(manga));
        } else if (manga.getCurrentLink().contains("hamtruyen")) {
            return new ArrayList<>(parseHamTruyen(manga));
        } else if (manga.getCurrentLink().contains("truyentranhtuan.com")) {
            return new ArrayList<>(parseTruyenTranhTuan(manga));
        } else if (manga.getCurrentLink().contains("mangaeden.com")) {
            return new ArrayList<>(parseMangaEden(manga));
        } else if (manga.getCurrentLink().contains("mangapark.me")) {
            return new ArrayList<>(parseMangaPark(manga));
        } else if (manga.getCurrentLink().contains("manga24h.me")) {
            return new ArrayList<>(parseManga24h(manga));
        } else {
            return new ArrayList<>(parseTruyenTranhTuan(manga));
        }

    }

    /**
     * Reads each paragraph with an id inside the list wrapper as one chapter, numbered from 1 in
     * page order. The href is relative, so the site root is prefixed; a row without a matching
     * anchor gets an empty title and just the root as its link.
     */
    private static ArrayList<Chap> parseBlogTruyen(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getCurrentLink()).get();
            Elements list = doc.select("div.list-wrap p[id]");
            int index = 0;
            for (Element chapInfo : list) {
                index++;
                Elements chapName = chapInfo.select("span.title a[title]");
                String title = chapName.attr("title");
                String timePublish = chapInfo.select("span.publishedDate").text();
                String link = "http://blogtruyen.com" + chapName.attr("href");
                Chap chap = new Chap(index, manga.getId(), manga.getLinkType(), title, link, false, timePublish);
                chapters.add(chap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Same shape as parseBlogTruyen: one section per chapter, numbered from 1, with the title
     * taken from the anchor text instead of a title attribute and the site root prefixed to the
     * relative href.
     */
    private static ArrayList<Chap> parseHamTruyen(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getCurrentLink()).get();
            Elements list = doc.select("div.content section.row_chap");
            int index = 0;
            for (Element chapInfo : list) {
                index++;
                Elements chapName = chapInfo.select("div.col_chap.tenChapter a[href]");
                String title = chapName.text();
                String timePublish = chapInfo.select("div.col_chap.ngaydang").text();
                String link = "http://hamtruyen.vn" + chapName.attr("href");
                Log.d("THUC", "link chap: " + link);
                Chap chap = new Chap(index, manga.getId(), manga.getLinkType(), title, link, false, timePublish);
                chapters.add(chap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Numbers rows from 1 and stores the anchor's href as found, with no prefix. Elements.attr
     * returns the attribute of the first element that has it, so a row with several anchors uses
     * the first one's title and link.
     */
    private static ArrayList<Chap> parseMangaK(Manga manga) {
        ArrayList<Chap> chaps = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getCurrentLink()).get();
            Elements elements = doc.select("div.chapter-list div.row");
            int count = 0;
            for (Element element : elements) {
                count++;
                String title = element.select("span a[title]").attr("title");
                Log.d("THUC", "title 1 : " + title);
                // The date is the second span. A row with fewer spans gets an empty date.
                Elements spans = element.select("span");
                String timePublish = spans.size() > 1 ? spans.get(1).ownText() : "";
                Log.d("THUC", "timePublish 1 : " + timePublish);
                String link = element.select("span a[href]").attr("href");
                Log.d("THUC", "link 1 : " + link);
                Chap chapItem = new Chap(count, manga.getId(), manga.getLinkType(),
                        title, link, false, timePublish);
                chaps.add(chapItem);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chaps;
    }

    /**
     * Names and dates are read as two separate lists instead of per row, so they are paired by
     * index below. The second catch covers the IllegalArgumentException Jsoup.connect raises for a
     * URL it cannot use. This scraper is also the fallback for unrecognised links, so such a link
     * gives an empty list instead of an exception.
     */
    private static ArrayList<Chap> parseTruyenTranhTuan(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getCurrentLink()).get();
            Elements listChapName = doc.select("div#manga-chapter span.chapter-name");
            Elements listChapTime = doc.select("div#manga-chapter span.date-name");
            // Names and dates are paired by position. A name past the last date gets an empty
            // date. Numbering here starts at 0.
            for (int i = 0; i < listChapName.size(); i++) {
                Element temp = listChapName.get(i);
                // Example: 10 names and 8 dates give chapters 0 to 9, with 8 and 9 undated.
                Element timePublish = i < listChapTime.size() ? listChapTime.get(i) : null;
                Elements chapName = temp.select("a");
                String title = chapName.text();
                String link = chapName.attr("href");
                String time = timePublish != null ? timePublish.ownText() : "";
                Chap chap = new Chap(i, manga.getId(), manga.getLinkType(), title, link, false, time);
                chapters.add(chap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Each table row is one chapter, and every chapter gets number 0. The title joins two
     * date-classed spans and the bold text with single spaces, so a missing part leaves a stray
     * space. The link is the relative href with the site root prefixed.
     */
    private static ArrayList<Chap> parseMangaEden(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getCurrentLink()).get();
            Elements list = doc.select("div#leftContent table tbody tr");
            for (Element temp : list) {
                Elements chanInfo = temp.select("td a.chapterLink");
                String link = "http://www.mangaeden.com" + chanInfo.attr("href");
                String preTitle = chanInfo.select("span.chapterDate.hideM0").text();
                String extendTitle = chanInfo.select("span.chapterDate.showM0").text();
                String theTitle = chanInfo.select("b").text();
                String title = preTitle + " " + extendTitle + " " + theTitle;
                String time = temp.select("td.chapterDate").text();

                Chap chap = new Chap(0, manga.getId(), manga.getLinkType(), title, link, false, time);
                chapters.add(chap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Reads only the first of stream_1 to stream_5 that contains any volume blocks. Example: if
     * stream_1 has none and stream_2 has some, the loop stops after checking stream_2; if all five
     * are empty, the result is empty. Every chapter gets number 0.
     */
    private static ArrayList<Chap> parseMangaPark(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            String title;
            String link;
            String time;
            Document doc = Jsoup.connect(manga.getCurrentLink()).get();
            Elements listsLanguage = new Elements();
            int startSelect = 1;
            while (listsLanguage != null && listsLanguage.size() == 0 && startSelect <= 5) {
                String classFilter = "div#stream_" + startSelect + ".stream div.volume";
                listsLanguage = doc.select(classFilter);
                startSelect++;
            }
            for (Element languageList : listsLanguage) {
                Elements mangaList = languageList.select("ul.chapter li");
                for (Element mangaInfo : mangaList) {
                    Elements linkList = mangaInfo.select("em a");
                    // Rows with at least five em anchors take the fifth anchor's href as the link
                    // and the text of the i element as the date.
                    if (linkList.size() >= 5) {
                        link = "http://mangapark.me" + linkList.get(4).attr("href");
                        title = mangaInfo.select("span").text();
                        time = mangaInfo.select("i").text();
                        Chap chap = new Chap(0, manga.getId(), manga.getLinkType(), title, link, false, time);
                        chapters.add(chap);
                    } else {
                        // Other rows take the first anchor inside the spans and drop the last path
                        // segment, so an href ending in /c12/1 becomes one ending in /c12. These
                        // rows get no date.
                        Elements titleList = mangaInfo.select("span");
                        title = titleList.text();
                        Element chapLink = titleList.select("a").get(0);
                        String prefixLink = "http://mangapark.me" + chapLink.attr("href");
                        link = prefixLink.substring(0, prefixLink.lastIndexOf("/"));

                        Chap chap = new Chap(0, manga.getId(), manga.getLinkType(), title, link, false, "");
                        chapters.add(chap);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Collects odd-classed and even-classed rows into separate lists, then merges them back
     * alternately. Every chapter gets number 0, and the site root with its trailing slash goes
     * before each href.
     */
    private static ArrayList<Chap> parseManga24h(Manga manga) {
        ArrayList<Chap> chaps = new ArrayList<>();
        ArrayList<Chap> chapList1 = new ArrayList<>();
        ArrayList<Chap> chapList2 = new ArrayList<>();

        try {
            Document doc = Jsoup.connect(manga.getCurrentLink()).get();
            Elements wrapChapList = doc.select("div.wrap-chapt-chosen");
            Elements chapList1Union = wrapChapList.select("div.row.item-odd.chapt-table");
            Elements chapList2Union = wrapChapList.select("div.row.item-even.chapt-table");

            for (Element chapUnion : chapList1Union) {
                Elements chap = chapUnion.select("div.col-md-5.col-xs-8.chap_name a");
                String title = chap.text();
                String link = "http://manga24h.me/" + chap.attr("href");
                String timePublish = chapUnion.select("div.col-md-2.col-xs-4 span.chap-date").text();
                Chap chapItem = new Chap(0, manga.getId(), manga.getLinkType(), title, link, false, timePublish);
                chapList1.add(chapItem);
            }
            for (Element chapUnion : chapList2Union) {
                Elements chap = chapUnion.select("div.col-md-5.col-xs-8.chap_name a");
                String title = chap.text();
                String link = "http://manga24h.me/" + chap.attr("href");
                String timePublish = chapUnion.select("div.col-md-2.col-xs-4 span.chap-date").text();
                Chap chapItem = new Chap(0, manga.getId(), manga.getLinkType(), title, link, false, timePublish);
                chapList2.add(chapItem);
            }
            // Interleave both row lists, starting with the longer one
            if (chapList1.size() > chapList2.size()) {
                while (chapList1.size() > 0 || chapList2.size() > 0) {
                    if (chapList1.size()>0) {
                        chaps.add(chapList1.get(0));
                        chapList1.remove(0);
                    }
                    if (chapList2.size()>0) {
                        chaps.add(chapList2.get(0));
                        chapList2.remove(0);
                    }
                }
            } else {
                while (chapList1.size() > 0 || chapList2.size() > 0) {
                    if (chapList2.size()>0) {
                        chaps.add(chapList2.get(0));
                        chapList2.remove(0);
                    }
                    if (chapList1.size()>0) {
                        chaps.add(chapList1.get(0));
                        chapList1.remove(0);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chaps;
    }

}
