/*
 * Fetches a news feed, turns it into TVNews objects and keeps a local copy so the list can be
 * rebuilt later without the network. news() picks the JSON feed URL when one is configured,
 * otherwise the RSS URL, downloads it through TVHttpClient and passes the parsed list to the
 * callback. JSON responses go through parseJsonData; RSS responses are read tag by tag in the
 * listener's parse method, which also rebuilds each item as a JSON object in the shared static
 * newsJsonList. The file news.txt is then overwritten with the JSON response text, or for RSS with
 * a wrapper object holding newsJsonList under "news", and getSavedNews reads it back through the
 * same parseJsonData. Source dates are kept in the file, while the objects hold a display string
 * from parseDate.
 */
package com.velnemex.telestar.model;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.util.TimeHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Class for news workflow
 */
public class TVNews implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Constant for log
     */
    private static final String TAG = "TVNews";

    /**
     * File name to store news list
     */
    private static final String FICHIER_NEWS = "news.txt";

    /**
     * Comes from the JSON "id" key, or for RSS from the trailing digits of the guid; it stays null
     * when the guid has no trailing digits.
     */
    private String id;
    private String title;
    private String body;
    /**
     * Holds the display string built by parseDate (time of day or date), not the source date, so
     * it cannot be parsed back with either source pattern.
     */
    private String pubDate;
    private String creator;
    private String summary;
    private String link;
    /**
     * Set only by parseJsonData; items read from RSS leave it null.
     */
    private newsType typeNews;
    /**
     * Image url for news
     */
    private String enclosureImg;
    /**
     * Null unless a JSON video passes the format check or an RSS enclosure has the flash type.
     */
    private VideoNews enclosureVid;
    /**
     * Created lazily by addEnclosureDiapo, so it stays null for news without photos, and
     * getJsonNews then writes no "photos" key.
     */
    private List<PhotoDiapoNews> enclosureDiapo;

    /**
     * Filled by parse and read by onResponse right after it returns; each RSS parse replaces the
     * array, so it only ever holds the latest feed.
     */
    private static JSONArray newsJsonList;

    /**
     * Builds the same keys that parseJsonData reads, so a saved object parses back into an
     * equal-looking item. With the Android org.json put, a null value removes the key, so unset
     * fields are left out and come back as null after the getString call fails.
     */
    private static JSONObject getJsonNews(TVNews news) {

        JSONObject ret = new JSONObject();
        try {
            ret.put("id", news.getId());
            ret.put("headline", news.getTitle());
            ret.put("published", news.getPubDate());
            ret.put("creator", news.getCreator());
            ret.put("summary", news.getSummary());
            ret.put("link", news.getLink());
            ret.put("preview", news.getEnclosureImg());
            ret.put("body", news.getBody());
            // The photos array is written only when at least one photo was added, because the list
            // is created by the first add.
            if (news.getEnclosureDiapo() != null) {
                JSONArray diaporamaToSave = new JSONArray();
                for (PhotoDiapoNews pdn : news.getEnclosureDiapo()) {
                    JSONObject photo = new JSONObject();
                    photo.put("src", pdn.getSrc());
                    photo.put("caption", pdn.getCaption());
                    diaporamaToSave.put(photo);
                }
                ret.put("photos", diaporamaToSave);
            }
            if (news.getEnclosureVid() != null) {
                JSONObject video = new JSONObject();
                video.put("type", news.getEnclosureVid().getVideoType());
                video.put("videoID", news.getEnclosureVid().getVideoID());
                ret.put("video", video);
            }
        } catch (JSONException e) {
            // On failure the partly filled object is still returned, so the caller never receives
            // null.
            Log.d(TAG,"::news:JSONConstructorRESULT KO:" + e);
        }

        return ret;
    }

    /**
     * Setter ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Getter ID
     */
    public String getId() {
        return id;
    }

    /**
     * Setter type
     */
    public void setNewsType(newsType typeNews) {
        this.typeNews = typeNews;
    }

    /**
     * Getter news Type
     */
    public newsType getNewsType() {
        return this.typeNews;
    }

    /**
     * Getter for title
     *
     * @return a String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setter for title
     *
     * @param title : a String
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return The body
     */
    public String getBody() {
        return body;
    }

    /**
     * Setter for body
     */
    public void setBody(String body) {
        this.body = body;
    }


    /**
     * Getter for pubDate
     *
     * @return a String
     */
    public String getPubDate() {
        return pubDate;
    }

    /**
     * Getter enclosureDiapo
     *
     * @return a List PhotoDiapoNews
     */
    public List<PhotoDiapoNews> getEnclosureDiapo() {
        return enclosureDiapo;
    }

    /**
     * Add enclosureDiapo
     *
     * @param addDiapo a PhotoDiapoNews
     */
    public void addEnclosureDiapo(PhotoDiapoNews addDiapo) {
        // Lazy creation keeps getEnclosureDiapo returning null for news without photos, which is
        // how getJsonNews tells the two cases apart.
        if(this.enclosureDiapo == null) {
            this.enclosureDiapo = new ArrayList<>();
        }
        this.enclosureDiapo.add(addDiapo);
    }

    /**
     * Setter for pubDate
     */
    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * Getter for creator
     *
     * @return a String
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Setter for creator
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * @return the summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Setter for summary
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Getter for link
     *
     * @return a String
     */
    public String getLink() {
        return link;
    }

    /**
     * Setter for link
     */
    public void setLink(String link) {
        this.link = link;
    }


    /**
     * Getter for enclosureImg
     *
     * @return a String
     */
    public String getEnclosureImg() {
        return enclosureImg;
    }

    /**
     * Setter for enclosureImg
     */
    public void setEnclosureImg(String enclosureImg) {
        this.enclosureImg = enclosureImg;
    }

    /**
     * Getter for enclosureVid
     *
     * @return a VideoNews
     */
    public VideoNews getEnclosureVid() {
        return enclosureVid;
    }

    /**
     * Setter for enclosureVid
     */
    public void setEnclosureVid(VideoNews enclosureVid) {
        this.enclosureVid = enclosureVid;
    }

    /**
     * List of News
     *
     * @param callback callback
     */
    public static void news(Callbacks.NewsCallback callback) {
        String tempUrl;
        // JSON takes priority: when both URLs are set, only the JSON feed is fetched, and
        // onResponse repeats the same check to decide how to read the result.
        if (TVAppConfig.getInstance().getJsonUrl() != null && !TVAppConfig.getInstance().getJsonUrl().equals(""))
            tempUrl = TVAppConfig.getInstance().getJsonUrl();
        else if (TVAppConfig.getInstance().getRssUrl() != null && !TVAppConfig.getInstance().getRssUrl().equals("")) {
            tempUrl = TVAppConfig.getInstance().getRssUrl();
        } else {
            // With neither URL configured the method returns without ever calling the callback, so
            // callers must not wait on it.
            return;
        }
        // Kept final so the listener can remove this exact URL from the Volley cache when the
        // cached response has the wrong type.
        final String url = tempUrl;

        Log.d("NEWS_ID","url download: "+url);
        TVHttpClient.getInstance().download(url, new TVHttpClient.ResponseListener() {

            private List<TVNews> parseJson(Object data) {
                return parseJsonData(data);
            }

            // Reads an RSS document with a pull parser; tags are matched case-insensitively and
            // ignoring namespace, so "dc:creator" arrives here as "creator" only if the parser is
            // not namespace aware, otherwise under its local name.
            private List<TVNews> parse(String data) {

                // Reset before parsing so the saved file holds only the items of this feed.
                newsJsonList = new JSONArray();
                List<TVNews> mNewsList = new ArrayList<>();

                XmlPullParser parser = Xml.newPullParser();

                try {
                    TVNews newsItem = null;
                    String rawPubDate = null;
                    // True only between an item start tag and its end tag, so channel-level tags
                    // such as the feed title are ignored.
                    boolean isItemChild = false;

                    parser.setInput(new StringReader(data));
                    int eventType = parser.getEventType();
                    boolean done = false;
                    String name;

                    // récupèration des balises xml
                    while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                        // nextText() in the branches below moves the parser to the element's end
                        // tag, so the parser.next() at the bottom of the loop then steps past that
                        // element.
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                Log.d(TAG, "START_DOCUMENT");
                                break;
                            case XmlPullParser.END_DOCUMENT:
                                Log.d(TAG, "END_DOCUMENT");
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                Log.d(TAG, "START_TAG: " + name + " (" + parser.getNamespace() + ")");

                                // Until the first item opens, every tag is skipped; for example
                                // the channel title before it never reaches setTitle.
                                if (newsItem == null) {
                                    if (name.equalsIgnoreCase("item")) {
                                        newsItem = new TVNews();
                                        isItemChild = true;
                                    }
                                } else if (name.equalsIgnoreCase("title") && isItemChild) {
                                    newsItem.setTitle(parser.nextText().trim());
                                } else if (name.equalsIgnoreCase("link") && isItemChild) {
                                    newsItem.setLink(parser.nextText().trim());
                                } else if (name.equalsIgnoreCase("description") && isItemChild) {
                                    // Unlike title and link, the description is kept untrimmed,
                                    // with its leading and trailing whitespace.
                                    newsItem.setBody(parser.nextText());
                                } else if (name.equalsIgnoreCase("pubDate") && isItemChild) {
                                    // The raw text is kept in rawPubDate because pubDate itself
                                    // receives the display string, which cannot be saved for later
                                    // parsing.
                                    String time = parser.nextText().toString();
                                    rawPubDate = time;
                                    String date;
                                    date = parseDate( time, newsFormat.XML);
                                    newsItem.setPubDate(date);
                                } else if (name.equalsIgnoreCase("enclosure") && isItemChild) {
                                    // Enclosures are read from attributes rather than text, so the
                                    // parser stays on the start tag; a missing type attribute
                                    // gives null, which matches neither branch and the enclosure
                                    // is ignored.
                                    if ("image/jpeg".equalsIgnoreCase(getAttributeValue(parser, "type")))
                                        newsItem.setEnclosureImg(getAttributeValue(parser, "url"));
                                    else if ("application/x-shockwave-flash".equalsIgnoreCase(getAttributeValue(parser, "type")))
                                        newsItem.setEnclosureVid(new VideoNews("URL", getAttributeValue(parser, "url")));
                                } else if (name.equalsIgnoreCase("creator") && isItemChild) {
                                    newsItem.setCreator(parser.nextText());
                                } else if (name.equalsIgnoreCase("item")) {
                                    // An item tag opened inside another item starts a new object
                                    // and the one being filled is dropped.
                                    newsItem = new TVNews();
                                    isItemChild = true;
                                }else if (name.equalsIgnoreCase("guid") && isItemChild) {
                                        String url = parser.nextText().trim();
                                        Log.d("NEWS_ID","url: "+url);

                                        // Captures 1 to 10 digits at the very end of the guid, for
                                        // example ".../article-4521" gives "4521"; a guid ending
                                        // in a slash or letter matches nothing and the id stays
                                        // unset.
                                        String reg = "([0-9]{1,10}$)";
                                        Pattern pattern = Pattern.compile(reg);
                                        Matcher matcher = pattern.matcher(url);
                                        if (matcher.find())
                                        {
                                            Log.d("NEWS_ID","id,,: "+matcher.group(matcher.groupCount() - 1));
                                            // groupCount() is 1 here, so this reads group 0, the
                                            // whole match, which for this pattern is the same
                                            // digits as group 1.
                                            newsItem.setId(matcher.group(matcher.groupCount() - 1));
                                        }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                Log.d(TAG, "END_TAG: "+name);
                                // The item is completed only at its end tag, so a document cut off
                                // inside an item leaves that item out of both lists.
                                if (name.equalsIgnoreCase("item")) {
                                    mNewsList.add(newsItem);
                                    JSONObject jsonNews = getJsonNews(newsItem);
                                    // The saved date uses the JSON source format read back by getSavedNews.
                                    jsonNews.put("published", toJsonDate(rawPubDate));
                                    newsJsonList.put(jsonNews);
                                    rawPubDate = null;
                                    // Clearing the item makes later tags outside any item be
                                    // skipped again until the next item opens.
                                    newsItem = null;
                                    isItemChild = false;
                                }
                                break;

                        }
                        eventType = parser.next();
                    }
                    Log.d(TAG, "done");
                } catch (Exception e) {
                    // Any parse failure stops reading, and the items completed before it are still
                    // returned and saved.
                    e.printStackTrace();
                }

                return mNewsList;
            }



            @Override
            public void onResponse(Object result) {
                // A null result is passed on as a null list rather than an empty one.
                if (result != null ) {
                    List<TVNews> list = null;
                    try {
                        // The URL choice is checked again here, so the config must not change
                        // between the request and the response or the wrong reader is used.
                        if(TVAppConfig.getInstance().getJsonUrl() != null && !TVAppConfig.getInstance().getJsonUrl().equals("")) {
                            list = parseJson(result);
                            // The response is saved only after parseJson succeeds; a
                            // ClassCastException from the cast inside skips the save.
                            saveNews(TelestarApplication.getAppContext(), result.toString(), FICHIER_NEWS);
                        } else {
                            // The RSS path expects raw bytes and decodes them as UTF-8; a result
                            // of another type throws ClassCastException below.
                            list = parse(new String((byte[]) result, "UTF-8"));
                            JSONObject ret = new JSONObject();
                            try {
                                // The RSS items are saved in the JSON layout so getSavedNews can
                                // read both sources the same way.
                                ret.put("news", newsJsonList);
                                saveNews(TelestarApplication.getAppContext(), ret.toString(), FICHIER_NEWS);
                            } catch (JSONException e) {
                                Log.d(TAG, "::news:JSONConstructorRESULT KO:" + e);
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        // A response of the wrong type is evicted from the cache so the next
                        // request for this URL does not get it again; the callback then receives
                        // null because list was never assigned.
                        TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(url);
                    }

                    callback.run(list);
                } else {
                    callback.run(null);
                }
            }
        });
    }

    /**
     * Parses the source date with the pattern picked by formatNews, in Locale.US so English day
     * and month names are understood, and returns the time pattern's output when the date falls on
     * today, else the date pattern's output. A null or unmatched input ends in the catch and gives
     * "".
     */
    private static String parseDate(String time, newsFormat formatNews) {
        SimpleDateFormat mDateFormat;
        SimpleDateFormat formatter = new SimpleDateFormat(TelestarApplication.getAppContext().getResources().getString(R.string.news_format_date2));
        SimpleDateFormat hour = new SimpleDateFormat(TelestarApplication.getAppContext().getResources().getString(R.string.news_format_date3));
        Date date;

        if(formatNews == newsFormat.XML)
            mDateFormat = new SimpleDateFormat(TelestarApplication.getAppContext().getResources().getString(R.string.news_format_date1), Locale.US);
        else
            mDateFormat = new SimpleDateFormat(TelestarApplication.getAppContext().getResources().getString(R.string.news_format_date1Json), Locale.US);

        try {
            date = mDateFormat.parse(time);
            StringBuilder dd = new StringBuilder(formatter.format(date));
            StringBuilder hh = new StringBuilder(hour.format(date));
            // The date's milliseconds are divided by 1000 to get seconds before both values are
            // reduced to the start of their day and compared.
            boolean isToday = TimeHelper.startOfDay(date.getTime() / 1000) == TimeHelper.startOfDay(TimeHelper.now());

            return isToday ? hh.toString() : dd.toString();

        } catch (Exception e) {

            e.printStackTrace();

        }
        return "";
    }

    /**
     * Converts an RSS source date to the JSON source format, or "" if it does not match.
     */
    private static String toJsonDate(String time) {
        try {
            // Reads the RSS pattern and rewrites the same instant with the JSON pattern, so the
            // saved value later parses with newsFormat.JSON; a null or unmatched input gives "".
            Date date = new SimpleDateFormat(TelestarApplication.getAppContext().getResources().getString(R.string.news_format_date1), Locale.US).parse(time);
            return new SimpleDateFormat(TelestarApplication.getAppContext().getResources().getString(R.string.news_format_date1Json), Locale.US).format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks up an attribute of the current start tag by name, ignoring case, and returns the first
     * match or null when none has that name.
     */
    private static String getAttributeValue(XmlPullParser parser, String attr) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (attr.equalsIgnoreCase(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Save news list in local file
     *
     * @param context a Context
     * @param news    a String
     * @param file    name of the local file
     */
    public static void saveNews(Context context, String news, String file) {

        try {
            // MODE_PRIVATE replaces the whole file on each save. The writer uses the platform
            // default charset, which on Android is UTF-8, the charset getSavedNews reads with.
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE));
            try {
                out.write(news);
            } finally {
                out.close();
            }
            Log.d(TAG, "::news:JSONWritterWRITE OK:");
        } catch (IOException e) {
            // A failed write is only logged; the previous file may already have been truncated by
            // the open.
            Log.d(TAG,"::news:JSONWritterWRITE KO:" + e);
        }
    }

    /**
     * Get news from local file
     */
    public static List<TVNews> getSavedNews() {
        // Stays "" when the file does not exist yet, which the JSON step below turns into an empty
        // list.
        String data = "";

        try {

            InputStream objFile = TelestarApplication.getAppContext().openFileInput(FICHIER_NEWS);
            try {

            InputStreamReader objReader;
            objReader = new InputStreamReader(objFile, "UTF-8");

            BufferedReader objBufferReader = new BufferedReader(objReader);
            StringBuffer objBuffer = new StringBuffer();

            String strLine;
            // Lines are joined without separators; JSONObject.toString escapes line breaks inside
            // strings, so text written by saveNews is not altered.
            while ((strLine = objBufferReader.readLine()) != null) {
                objBuffer.append(strLine);
            }

            data = objBuffer.toString();
            } finally {
                objFile.close();
            }

        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            Log.d(TAG, "::news:JSONReaderREAD KO:" + e);
        }
        JSONObject objectToConvert = null;
        try {
            // An empty or malformed file throws here, and the null that results makes
            // parseJsonData return an empty list.
            objectToConvert = new JSONObject(data);
        } catch (JSONException e) {
            objectToConvert = null;
        }
        return parseJsonData(objectToConvert);
    }

    /**
     * Expects a JSONObject with a "news" array. A missing array gives an empty list; any other type
     * throws a ClassCastException.
     */
    private static List<TVNews> parseJsonData( Object data) {
        List<TVNews> allnew = new ArrayList<>();
        TVNews currentNews;
        // A null input skips all parsing and yields an empty, never null, list.
        if(data != null ) {
        try {

                JSONObject json = (JSONObject) data;
                // getJSONArray throws when "news" is missing or not an array, so the outer catch
                // returns the empty list and the null check below never fails.
                JSONArray newsArray = json.getJSONArray("news");

                if (newsArray != null) {
                    for (int i = 0; i < newsArray.length(); i++) {

                        currentNews = new TVNews();
                        // NORMAL is the default; the photos and video blocks below raise it, and
                        // when both are present VIDEO wins because it is set last.
                        currentNews.setNewsType(newsType.NORMAL);
                        JSONObject currentNewsJson = newsArray.getJSONObject(i);
                        // Each field has its own try so a missing key leaves only that field null
                        // while the rest of the item is still filled.
                        try {
                            currentNews.setId(currentNewsJson.getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            currentNews.setTitle(currentNewsJson.getString("headline"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String pubDate = currentNewsJson.getString("published");
                            // The source date is stored in pubDate as a display string, so a JSON
                            // item read back holds the same text as an RSS item.
                            currentNews.setPubDate(parseDate(pubDate, newsFormat.JSON));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            currentNews.setCreator(currentNewsJson.getString("creator"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            currentNews.setLink(currentNewsJson.getString("link"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            currentNews.setSummary(currentNewsJson.getString("summary"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            currentNews.setBody(currentNewsJson.getString("body"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            currentNews.setEnclosureImg(currentNewsJson.getString("preview"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Try to parse Diaporama
                        try {
                            JSONArray photosJson = currentNewsJson.getJSONArray("photos");
                            // The type is set before the photos are read, so it stays DIAPORAMA
                            // even when the array is empty or the loop stops early.
                            currentNews.setNewsType(newsType.DIAPORAMA);

                            for (int j = 0; j < photosJson.length(); j++) {
                                PhotoDiapoNews currentPhoto = new PhotoDiapoNews();
                                JSONObject currentPhotoJson = photosJson.getJSONObject(j);
                                // A photo without "caption" or "src" throws and ends the loop;
                                // photos added before it are kept.
                                currentPhoto.setCaption(currentPhotoJson.getString("caption"));
                                currentPhoto.setSrc(currentPhotoJson.getString("src"));
                                currentNews.addEnclosureDiapo(currentPhoto);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Try to parse video
                        try {
                            JSONObject videoJson = currentNewsJson.getJSONObject("video");
                            // The type becomes VIDEO as soon as a video object exists, even when
                            // its format is then rejected and no enclosure is attached.
                            currentNews.setNewsType(newsType.VIDEO);
                            VideoNews enclosureVid = new VideoNews();
                            String typeCheck = videoJson.getString("type");
                            // Only formats listed by the app config are accepted; an unknown type
                            // leaves getEnclosureVid null.
                            if (typeCheck != null && TVAppConfig.getInstance().availableVideoNewsFormat() != null && TVAppConfig.getInstance().availableVideoNewsFormat().contains(typeCheck)) {
                                enclosureVid.setVideoID(videoJson.getString("videoID"));
                                enclosureVid.setVideoType(typeCheck);
                                currentNews.setEnclosureVid(enclosureVid);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        allnew.add(currentNews);
                    }
                    return allnew;
                }

        } catch (JSONException e) {
            // A non-object entry in the array ends up here, and the items added before it are
            // still returned below.
            e.printStackTrace();
        }
    }
        return allnew;
    }

    /**
     * News Format
     */
    public static enum newsFormat {
        /**
         * Selects the source pattern in parseDate: JSON uses news_format_date1Json, XML uses
         * news_format_date1.
         */
        JSON,
        XML
    }

    /**
     * News Type
     */
    public static enum newsType {
        NORMAL,
        DIAPORAMA,
        VIDEO
    }

    /**
     * Class to define a photo for news
     */
    public static class PhotoDiapoNews implements Serializable{

        /**
         * Caption associate with the photo
         */
        private String caption;

        /**
         * Url of the photo
         */
        private String src;

        /**
         * Setter caption's photo
         *
         * @param name : a string
         */
        public void setCaption(String name) {
            this.caption = name;
        }

        /**
         * Getter caption's photo
         *
         * @return caption a String
         */
        public String getCaption() {
            return this.caption;
        }

        /**
         * Setter src's photo
         *
         * @param url : a string
         */
        public void setSrc(String url) {
            this.src = url;
        }

        /**
         * Getter src's photo
         *
         * @return src a String
         */
        public String getSrc() {
            return this.src;
        }

        /**
         * Empty Constructor
         */
        public PhotoDiapoNews()
        {

        }

        /**
         * Constructor
         *
         * @param url : a string
         * @param name : a string
         */
        public PhotoDiapoNews(String url,String name)
        {
            // The URL comes first and the caption second, the reverse of the field order declared
            // above.
            this.src = url;
            this.caption = name;
        }
    }
    /**
     * Class to define a video for news
     */
    public static class VideoNews implements Serializable{

        /**
         * For RSS items the type is always "URL" and the ID holds the enclosure URL; for JSON
         * items both come from the "video" object.
         */
        private String videoType;
        private String videoID;

        /**
         * Setter Type's video
         */
        public void setVideoType(String type) {
            this.videoType = type;
        }

        /**
         * Getter Type's video
         */
        public String getVideoType() {
            return this.videoType;
        }

        /**
         * Setter id's video
         */
        public void setVideoID(String id) {
            this.videoID = id;
        }

        /**
         * Getter id's video
         */
        public String getVideoID() {
            return this.videoID;
        }

        /**
         * Empty Constructor
         */
        public VideoNews()
        {

        }

        /**
         * Constructor
         *
         * @param type : a string
         * @param videoID : a string
         */
        public VideoNews(String type, String videoID)
        {
            this.videoType = type;
            this.videoID = videoID;
        }
    }
}
