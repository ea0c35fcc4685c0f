/*
 * Shows a popup of live tweets for one TV airing or one series, with up to four hashtag labels
 * that filter the list. onCreate reads the airing, series and tag list from the intent, wires the
 * hashtag, close and compose buttons, then calls shareWithTwitter. Its TwitterHelper callback
 * keeps only tweets whose author language is French, ranks hashtags by how many tweet ids each
 * has, and passes the top four tags and up to 30 tweets to displayTweet, which rebuilds the labels
 * and list on the UI thread. Each hashtag click flips one of four selection flags and calls
 * listTweetFiltred, which keeps the tweets whose ids appear under every selected tag. The fields
 * listAlltweet, hTags and tweetResult are set only in that callback, so filtering expects it to
 * have run first.
 */
package com.velnemex.telestar.ui.popups;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.ui.screens.news.TweetsListArrayAdapter;
import com.velnemex.telestar.util.TwitterHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import twitter4j.Status;

public class LiveTweetPopupActivity extends PopupActivity {

    private static final String TAG = "LiveTweetActivity";

    /**
     * Set from the intent in both onCreate and onResume. When both extras are present, the airing
     * wins everywhere a type or title is chosen.
     */
    private TVProgramAiring mAiring;
    private TVSeries mSerie;

    /**
     * Intent extra keys. The airing and series keys are also reused when starting
     * TwitterPopupMessage.
     */
    public static final String EXTRA_PROGRAM_AIRING = "extraProgramAiring";
    public static final String EXTRA_SERIE = "extraSerie";
    public static final String EXTRA_TWITTER_TAGS = "twitterTags";

    /**
     * Tags to search. When an airing's intent carries none, shareWithTwitter fills this from the
     * airing channel's twitterTags.
     */
    private List<String> listTags;
    ExpandableListView tweetList;
    private ProgressBar mLoadingView;
    private TextView titleNewsPage;

    private TextView hTag1;
    private TextView hTag2;
    private TextView hTag3;
    private TextView hTag4;
    /**
     * Selection flags for the four hashtag labels, in label order. The first starts selected and
     * the rest start unselected; getHtagsSelected and displayHtag both read them.
     */
    private boolean tag1 = true;
    private boolean tag2 = false;
    private boolean tag3 = false;
    private boolean tag4 = false;

    /**
     * French-language tweets from the last fetch, in the order TwitterHelper returned them. All
     * filtering works from this list.
     */
    private List<Status> listAlltweet;
    /**
     * The at most four ranked tag names shown on the labels, without the leading " #".
     */
    private List<String> hTags;
    /**
     * Maps each tag name to the ids of the fetched tweets carrying it. The ids are compared
     * against Status.getId() when filtering.
     */
    private HashMap<String, List<Long>> tweetResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_live_tweet);
        super.onCreate(savedInstanceState);



        // Unchecked cast: the extra is expected to be a serializable List of String.
        listTags = (List<String>) getIntent().getSerializableExtra(EXTRA_TWITTER_TAGS);

        mAiring = (TVProgramAiring)getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
        mSerie = (TVSeries)getIntent().getSerializableExtra(EXTRA_SERIE);

        Log.d(TAG, "called with airing: " + mAiring);
        Log.d(TAG, "called with serie: " + mSerie);



        tweetList = (ExpandableListView) findViewById(R.id.twitterList);
        // Passing null removes the expand/collapse arrow from each group row.
        tweetList.setGroupIndicator(null);

        mLoadingView = (ProgressBar) findViewById(R.id.progressBar);

        ImageView imageButtonClose = (ImageView) findViewById(R.id.imageBtnClose);

        titleNewsPage = (TextView) findViewById(R.id.titleNewsPage);
        hTag1= (TextView) findViewById(R.id.titleHtags1);

        // Applies font style 3 from FontManager to the title and to every hashtag label below.
        FontManager.getInstance().setFont(titleNewsPage, 3);
        FontManager.getInstance().setFont(hTag1, 3);


        // All four hashtag listeners follow the same sequence: send the click analytics event,
        // flip that label's flag, then refilter and redisplay. The flag must change before
        // listTweetFiltred, because that method reads the flags through getHtagsSelected.
        hTag1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // type_tweet is "programme" for an airing and "series" for a series. The key is
                // left out when neither is present.
                Bundle b = new Bundle();
                if(mAiring != null){
                    b.putString("type_tweet", "programme");
                }else if(mSerie != null){
                    b.putString("type_tweet", "series");
                }
                CapptainAgent.getInstance(LiveTweetPopupActivity.this).sendEvent(getResources().getString(R.string.event_clic_tweet_htag),b);
                Log.e("HTAG",getResources().getString(R.string.event_clic_tweet_htag));

                if(tag1)tag1=false;
                else tag1=true;

                // The returned list is not used here; listTweetFiltred shows its result itself
                // through displayTweet.
                listTweetFiltred();

            }
        });

        // Same handling as the first label, but for the second flag.
        hTag2= (TextView) findViewById(R.id.titleHtags2);
         FontManager.getInstance().setFont(hTag2, 3);
        hTag2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle b = new Bundle();
                if(mAiring != null){
                    b.putString("type_tweet", "programme");
                }else if(mSerie != null){
                    b.putString("type_tweet", "series");
                }
                CapptainAgent.getInstance(LiveTweetPopupActivity.this).sendEvent(getResources().getString(R.string.event_clic_tweet_htag),b);
                Log.e("HTAG",getResources().getString(R.string.event_clic_tweet_htag));

                if(tag2)tag2=false;
                else tag2=true;

                listTweetFiltred();

            }
        });



         // Same handling as the first label, but for the third flag.
         hTag3 = (TextView) findViewById(R.id.titleHtags3);
        FontManager.getInstance().setFont( hTag3 , 3);
       hTag3.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               Bundle b = new Bundle();
               if(mAiring != null){
                   b.putString("type_tweet", "programme");
               }else if(mSerie != null){
                   b.putString("type_tweet", "series");
               }
               CapptainAgent.getInstance(LiveTweetPopupActivity.this).sendEvent(getResources().getString(R.string.event_clic_tweet_htag),b);
               Log.e("HTAG",getResources().getString(R.string.event_clic_tweet_htag));

               if(tag3)tag3=false;
               else tag3=true;

               listTweetFiltred();

           }
       });



         // Same handling as the first label, but for the fourth flag.
         hTag4= (TextView) findViewById(R.id.titleHtags4);
        FontManager.getInstance().setFont(hTag4, 3);
        hTag4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle b = new Bundle();
                if(mAiring != null){
                    b.putString("type_tweet", "programme");
                }else if(mSerie != null){
                    b.putString("type_tweet", "series");
                }
                CapptainAgent.getInstance(LiveTweetPopupActivity.this).sendEvent(getResources().getString(R.string.event_clic_tweet_htag),b);
                Log.e("HTAG",getResources().getString(R.string.event_clic_tweet_htag));


                if(tag4)tag4=false;
                else tag4=true;

                listTweetFiltred();

            }
        });


        // Title is the airing's or the series' title in upper case. It stays as set in the layout
        // when neither extra is present.
        if(mAiring != null){
            titleNewsPage.setText(mAiring.title.toUpperCase());
        }else if(mSerie != null){
            titleNewsPage.setText(mSerie.title.toUpperCase());
        }


        imageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "imageButtonClose clicked");
                finish();
            }
        });

        // The compose button opens TwitterPopupMessage and forwards whichever of the airing or
        // series is set, checking the airing first.
        ImageView imageBtnSendTweet = (ImageView) findViewById(R.id.btnSendTweet);
        imageBtnSendTweet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "imageBtnSendTweet clicked");
                CapptainAgent.getInstance(LiveTweetPopupActivity.this).sendEvent(getResources().getString(R.string.event_ecrir_tweet), null);
                Intent intent = new Intent(LiveTweetPopupActivity.this, TwitterPopupMessage.class);

                if(mAiring != null){
                    intent.putExtra(EXTRA_PROGRAM_AIRING, mAiring);
                }else if(mSerie != null){
                    intent.putExtra(EXTRA_SERIE, mSerie);
                }
                startActivity(intent);
            }
        });

        // Child clicks close every other group before the default handling runs, so at most one
        // group is expanded at a time.
        tweetList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Collapses every group other than the clicked one. Returning false leaves the
                // click to the list's default handling.
                for (int i = 0; i < parent.getCount(); i++) {
                    if (i != groupPosition) parent.collapseGroup(i);
                }
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.expandGroup(groupPosition);
                }
                return false;
            }
        });
        // only one item can be opened at a time
        tweetList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, final View view,
                                        int groupPosition, long id) {
                // Collapses every group, including the clicked one. Returning false lets the
                // default group-click handling run afterwards.
                for (int i = 0; i < parent.getCount(); i++) {
                    parent.collapseGroup(i);
                }
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.expandGroup(groupPosition);
                }

                return false;
            }
        });


        // Starts the asynchronous fetch. The progress bar stays visible until displayTweet hides
        // it.
        shareWithTwitter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the extras on every resume, then reports the popup screen to Capptain with the
        // same type_tweet bundle the click handlers use.
        mAiring = (TVProgramAiring)getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
        mSerie = (TVSeries)getIntent().getSerializableExtra(EXTRA_SERIE);

        Bundle b = new Bundle();
        if(mAiring != null){
            b.putString("type_tweet", "programme");
        }else if(mSerie != null){
            b.putString("type_tweet", "series");
        }
        CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_tweet), b);

    }

    /**
     * Can be called from any thread: all view work is posted with runOnUiThread. It takes the
     * tweets to list and the ranked tag names, and calls displayHtag to recolor the labels.
     */
    public void displayTweet(final List<Status> l, final List<String> tag){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mLoadingView.setVisibility(View.INVISIBLE);
                // Label i shows tag i-1. For example, with tags [a, b, c], taille is 3, so hTag2
                // gets tag.get(1) = b and hTag3 gets tag.get(2) = c. A size of 0, or more than 4,
                // leaves every label unchanged.
                int taille = tag.size();
                switch (taille){
                    case 1:
                        hTag1.setVisibility(View.VISIBLE);
                        // Each label text is " #" plus the tag. getHtagsSelected and
                        // listTweetFiltred each strip one leading character to get back the bare
                        // tag.
                        hTag1.setText(" #" + tag.get(0));
                        break;

                    case 2: {

                        hTag1.setVisibility(View.VISIBLE);
                        hTag1.setText(" #" + tag.get(0));

                        hTag2.setVisibility(View.VISIBLE);
                        hTag2.setText(" #" + tag.get(taille-1));

                        break;
                    }

                    case 3:
                        hTag1.setVisibility(View.VISIBLE);
                        hTag1.setText(" #" + tag.get(0));

                        hTag2.setVisibility(View.VISIBLE);
                        hTag2.setText(" #" + tag.get(taille-2));

                        hTag3.setVisibility(View.VISIBLE);
                        hTag3.setText(" #" + tag.get(taille-1));

                        break;

                    case 4:
                        hTag1.setVisibility(View.VISIBLE);
                        hTag1.setText(" #" + tag.get(0));

                        hTag2.setVisibility(View.VISIBLE);
                        hTag2.setText(" #" + tag.get(taille-3));

                        hTag3.setVisibility(View.VISIBLE);
                        hTag3.setText(" #" + tag.get(taille-2));

                        hTag4.setVisibility(View.VISIBLE);
                        hTag4.setText(" #" + tag.get(taille-1));


                        break;
                }

                displayHtag();


                // The same programme or series type is passed to the adapter. It is an empty
                // string when neither extra is present.
                String type="";
                if(mAiring != null)type="programme";
                else if (mSerie != null)type="series";

                // A new adapter is built on every call, so each filter change replaces the whole
                // list.
                TweetsListArrayAdapter adapter = new TweetsListArrayAdapter(LiveTweetPopupActivity.this,l,type);
                tweetList.setAdapter(adapter);

            }
        });

    }


    private void shareWithTwitter()  {
        // Tag fallback applies only to airings. For a series, listTags is passed to TwitterHelper
        // as it came from the intent.
        if(mAiring != null) {
            List<String> defaultTags =  mAiring.channel.twitterTags;
            // With no channel tags and no intent tags, nothing is fetched and the progress bar
            // stays visible.
            if((defaultTags == null || defaultTags.size() == 0) && (listTags == null || listTags.size() == 0)) return;

            if(listTags == null ||listTags.size() == 0  ){
                listTags = new ArrayList<String>();
                listTags.addAll(defaultTags);
            }
        }

        // The callback gets the tweets and a map from tag to tweet ids. When the tweet list is
        // null or empty, it does nothing, so the progress bar stays shown.
        TwitterHelper.getInstance().getLiveTweetsJson(new Callbacks.LiveTwitterStatusCallback() {
            @Override
            public void run(List<Status> listTweet, HashMap<String, List<Long>> tags) {

                if(listTweet!=null && listTweet.size()>0){

                    tweetResult=tags;
                    listAlltweet = new ArrayList<Status>();
                    
                    // Keeps only tweets whose author's language is "fr", ignoring case. Tweets
                    // with no user are dropped.
                    for(Status tw:listTweet){
                        if( tw.getUser()!=null) {
                            if( "fr".equalsIgnoreCase(tw.getUser().getLang())){
                                listAlltweet.add(tw);
                            }
                        }
                    }

                      List<String> lTagsTmp = new ArrayList<String>(tags.keySet());

                    // Counts the tweet ids under each tag so the tags can be ranked by popularity.
                    HashMap<String, Integer> map1=new HashMap<String, Integer>();

                    for(String s:lTagsTmp){
                        map1.put(s,tags.get(s).size());
                    }

                    // sortByValues returns the tags in ascending order of count. Reversing the key
                    // list gives descending order. For example, counts {a:5, b:2, c:9} sort to b,
                    // a, c, and after reversing become c, a, b.
                    Map<String,Integer> map2 = sortByValues(map1);


                    List<String> lTags = new ArrayList<String>(map2.keySet());

                    hTags = new ArrayList<String>();
                    Collections.reverse(lTags);

                    List<Status> currentTw= new ArrayList<Status>();

                    // At most the first 30 French tweets are shown unfiltered. subList gives a
                    // view backed by listAlltweet.
                    if(listAlltweet.size()>30){
                        currentTw = listAlltweet.subList(0,30);
                    }else{
                        currentTw=listAlltweet;
                    }

                    // Only the four most used tags are kept, matching the four labels.
                    if(lTags.size()>4){
                        hTags.addAll(lTags.subList(0,4));
                        displayTweet(currentTw,hTags);

                    }else{

                        hTags.addAll(lTags);

                        displayTweet(currentTw,hTags);
                    }
                }

            }
        }, listTags);

    }


    /**
     * Returns a LinkedHashMap whose iteration order is ascending by value. The input map itself is
     * not reordered. Entries with equal values keep the order the HashMap iterated them in,
     * because Collections.sort is stable.
     */
    public static <K extends Comparable,V extends Comparable> Map<K,V> sortByValues(HashMap<K,V> map){

        List<Map.Entry<K,V>> entries = new LinkedList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted on natural ordering
        Map<K,V> sortedMap = new LinkedHashMap<>();

        for(Map.Entry<K,V> entry: entries)


            sortedMap.put(entry.getKey(),entry.getValue());


        return sortedMap;
    }


    /**
     * Posts to the UI thread a recolor of each label: twitter blue when its flag is set, white
     * otherwise. A label that is hidden or empty is still colored.
     */
    public void displayHtag(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(tag1)
                    hTag1.setTextColor(getResources().getColor(R.color.bleu_twitter));
                else hTag1.setTextColor(Color.WHITE);


                if(tag2)
                    hTag2.setTextColor(getResources().getColor(R.color.bleu_twitter));
                else hTag2.setTextColor(Color.WHITE);

                if(tag3)
                    hTag3.setTextColor(getResources().getColor(R.color.bleu_twitter));
                else hTag3.setTextColor(Color.WHITE);

                if(tag4)
                    hTag4.setTextColor(getResources().getColor(R.color.bleu_twitter));
                else hTag4.setTextColor(Color.WHITE);

            }
        });


    }

    /**
     * Returns the selected labels in label order, each with its first character removed. For
     * example, the label " #foot" yields "#foot".
     */
    public List<String> getHtagsSelected(){
        List<String> ret = new ArrayList<String>();
        if(tag1)
            ret.add(hTag1.getText().toString().substring(1));
        if(tag2)
            ret.add(hTag2.getText().toString().substring(1));
        if(tag3)
            ret.add(hTag3.getText().toString().substring(1));
        if(tag4)
            ret.add(hTag4.getText().toString().substring(1));
        return ret;
    }


    /**
     * The case is chosen by how many labels are selected. Each case calls displayTweet with the
     * result and also returns it.
     */
    public List<Status> listTweetFiltred(){
        List<Status> ret = new ArrayList<Status>();

         switch(getHtagsSelected().size()){

             // With nothing selected, it shows the first 30 French tweets again, the same set the
             // fetch first displayed.
             case 0:
                 ret = listAlltweet.subList(0, Math.min(30, listAlltweet.size()));
                 displayTweet(ret, hTags);
                 break;


             case 1:

                 // The second substring turns "#foot" into "foot", the key used in tweetResult.
                 List<Long> zListTweetId = tweetResult.get(getHtagsSelected().get(0).substring(1));

                 // Output follows the order of the tag's id list, not the fetch order. There is no
                 // 30-tweet cap here.
                 for(Long zIdTweet :zListTweetId){
                     for(Status s : listAlltweet){
                         if(s.getId()==(zIdTweet))
                             ret.add(s);
                     }
                 }
                 displayTweet(ret,hTags);
                 break;

             case 2:
                 List<Long> zListTweetId21 = tweetResult.get(getHtagsSelected().get(0).substring(1));
                 List<Long> zListTweetId22 = tweetResult.get(getHtagsSelected().get(1).substring(1));
                 // Adds a tweet only when its id equals an id in both lists, giving the
                 // intersection of the two tags.
                 for(Long zIdTweet :zListTweetId21){

                     for(Long zIdTweet1:zListTweetId22) {
                         for (Status s : listAlltweet) {
                             if (s.getId() == zIdTweet1 && s.getId() == zIdTweet )
                                 ret.add(s);
                         }
                     }
                 }
                 displayTweet(ret,hTags);
                 break;

             case 3:
                 List<Long> zListTweetId31 = tweetResult.get(getHtagsSelected().get(0).substring(1));
                 List<Long> zListTweetId32 = tweetResult.get(getHtagsSelected().get(1).substring(1));
                 List<Long> zListTweetId33 = tweetResult.get(getHtagsSelected().get(2).substring(1));
                  // Ids present in all three selected tags' lists are collected first and then
                  // matched to tweets.
                  List<Long> idList=new ArrayList<Long>() ;

                 for(Long lLong :zListTweetId31){
                      for(Long lLong1:zListTweetId32) {
                          for(Long lLong2:zListTweetId33) {
                              if (lLong1.equals(lLong2)  &&  lLong1.equals(lLong) )
                                  idList.add(lLong1);

                          }
                      }
                 }

                 for( int a=0 ; a<idList.size();a++){
                     for (Status s : listAlltweet) {
                         if (s.getId() == idList.get(a))
                             ret.add(s);
                     }

                 }
                 displayTweet(ret,hTags);
                 break;

             case 4:
                 List<Long> zListTweetId41 = tweetResult.get(getHtagsSelected().get(0).substring(1));
                 List<Long> zListTweetId42 = tweetResult.get(getHtagsSelected().get(1).substring(1));
                 List<Long> zListTweetId43 = tweetResult.get(getHtagsSelected().get(2).substring(1));
                 List<Long> zListTweetId44 = tweetResult.get(getHtagsSelected().get(3).substring(1));
                 List<Long> idList2 =new ArrayList<Long>();

                 // Keeps ids found in the first three lists and contained in the fourth.
                 for(Long lLong :zListTweetId41){
                     for(Long lLong1:zListTweetId42) {
                         for(Long lLong2:zListTweetId43) {
                             if (lLong.equals(lLong1)  &&  lLong.equals(lLong2) && zListTweetId44.contains(lLong))
                                 idList2.add(lLong);

                         }
                     }
                 }

                 for( int a=0 ; a<idList2.size();a++){
                     for (Status s : listAlltweet) {
                         if (s.getId() == idList2.get(a))
                             ret.add(s);
                     }

                 }
                 displayTweet(ret,hTags);
                 break;

         }
            // Returns the same list that was passed to displayTweet; it is empty when no tweet
            // matches the selection.
            return ret;

    }


}
