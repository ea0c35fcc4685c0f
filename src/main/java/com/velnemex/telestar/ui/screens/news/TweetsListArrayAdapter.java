/*
 * Shows a list of Twitter statuses as an expandable list where each status is a group and its
 * single child is a row of favorite, retweet and reply buttons. getGroupView fills the tweet row
 * with the author, the linkified text, a relative age and the profile picture. getChildView binds
 * the three buttons to the status at the same group position. Each button click reports an event
 * tagged with typeTweet and then collapses the group. Favorite and retweet send the request on a
 * worker thread and post a toast back to the UI thread; reply opens TwitterPopupMessage instead.
 */
package com.velnemex.telestar.ui.screens.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.popups.TwitterPopupMessage;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import twitter4j.Status;
import twitter4j.TwitterException;

public class TweetsListArrayAdapter extends BaseExpandableListAdapter {

	/**
	 * Used only as the "type_tweet" value in the Bundle sent with each button's event, so the
	 * three actions can be told apart by the screen that built the adapter.
	 */
	private String typeTweet;
	private Activity activity;
	/**
	 * The list is kept by reference, not copied, so every position lookup below reads whatever the
	 * caller's list holds at that moment.
	 */
	private List<Status> mData;
	/**
	 * Shared by all instances and used only for tweets older than a day, giving day and full month
	 * name in the default locale.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM");

	private class ChildViewHolder {
		public Button btFavori;
		public Button btRetweet;
		public Button btRepondre;

		public FrameLayout lytFavori;
		public FrameLayout lytRetweet;
		public FrameLayout lytRepondre;
	}

	private class GroupViewHolder {

		public FrameLayout tweets_separation;
		public TextView titleTweet;
		public TextView textTweet;
		public TextView textTime;
		public TVArtworkImageView previewImageView;
	}

	public TweetsListArrayAdapter(Activity context, List<Status> data, String typeTweet) {
		super();
		this.typeTweet = typeTweet;
		mData = data;
		activity = context;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
	
		// Each group has a single child, so the group position alone identifies the child.
		return groupPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
	
		ChildViewHolder childView;

		// A fresh row is inflated only when no recycled view is given; its views are found once
		// and kept in the tag as a ChildViewHolder.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_tweet_child, parent, false);

			childView = new ChildViewHolder();

			childView.lytRepondre = (FrameLayout) convertView.findViewById(R.id.layoutRepondre);
			childView.lytRetweet = (FrameLayout) convertView.findViewById(R.id.layoutRetweeter);
			childView.lytFavori = (FrameLayout) convertView.findViewById(R.id.layoutFavori);

			childView.btRepondre = (Button) convertView.findViewById(R.id.btRepondre);
			childView.btRetweet = (Button) convertView.findViewById(R.id.btRetweet);
			childView.btFavori = (Button) convertView.findViewById(R.id.btFavori);

			// Fonts are applied only at inflation; recycled rows keep them.
			FontManager.getInstance().setFont(childView.btRepondre, 0);
			FontManager.getInstance().setFont(childView.btRetweet, 0);
			FontManager.getInstance().setFont(childView.btFavori, 0);

			convertView.setTag(childView);
		} else {
			childView = (ChildViewHolder) convertView.getTag();

		}

		// The listeners are set again on every call, not only at inflation, so a recycled row
		// always acts on the current groupPosition rather than the one it was first built for.
		childView.btFavori.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("type_tweet", typeTweet);
				CapptainAgent.getInstance(activity).sendEvent(activity.getResources().getString(R.string.event_tweets_favoris), args);

				// The helper is given the activity before getTwitter() is called on the worker
				// thread.
				TwitterHelper.getInstance().setCurrentActivity(activity);
				// The id is read here on the UI thread, so the worker thread carries only a long
				// and never touches mData.
				final long id = mData.get(groupPosition).getId();
				// The request runs on a worker thread; the toast and the collapse come back on the
				// UI thread.
				new Thread() {
					@Override
					public void run() {
						try {
							TwitterHelper.getInstance().getTwitter().createFavorite(id);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// The group is collapsed only on success; on failure it stays
									// open so the buttons remain reachable.
									Toast.makeText(activity, activity.getResources().getString(R.string.tweet_addfavorites_success), Toast.LENGTH_SHORT).show();
									((ExpandableListView) parent).collapseGroup(groupPosition);
								}
							});
						} catch (TwitterException e) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, activity.getResources().getString(R.string.tweet_addfavorites_failed), Toast.LENGTH_SHORT).show();
								}
							});
							e.printStackTrace();
						}
					}
				}.start();

			}
		});

		childView.btRetweet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("type_tweet", typeTweet);
				CapptainAgent.getInstance(activity).sendEvent(activity.getResources().getString(R.string.event_retweet), args);
				TwitterHelper.getInstance().setCurrentActivity(activity);
				// Same order as the favorite button: event, helper activity, id captured, then the
				// request off the UI thread.
				final long id = mData.get(groupPosition).getId();
				// As for the favorite: the request off the UI thread, its result back on it.
				new Thread() {
					@Override
					public void run() {
						try {
							TwitterHelper.getInstance().getTwitter().retweetStatus(id);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									((ExpandableListView) parent).collapseGroup(groupPosition);
									Toast.makeText(activity, activity.getResources().getString(R.string.tweet_retweet_success), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (TwitterException e) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, activity.getResources().getString(R.string.tweet_retweet_failed), Toast.LENGTH_SHORT).show();
								}
							});
							e.printStackTrace();
						}
					}
				}.start();

			}
		});

		childView.btRepondre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("type_tweet", typeTweet);
				CapptainAgent.getInstance(activity).sendEvent(activity.getResources().getString(R.string.event_repondre_tweets), args);
				// open twitter answare popup
				Intent i = new Intent(activity, TwitterPopupMessage.class);
				// The whole Status is passed to the popup as a Serializable extra; the group
				// collapses right after the popup starts.
				i.putExtra("estraStatus", (Serializable) mData.get(groupPosition));
				activity.startActivity(i);
				((ExpandableListView) parent).collapseGroup(groupPosition);
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
	
		// Every tweet expands into exactly one action row.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
	
		return mData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
	
		// Group ids are simply positions.
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		GroupViewHolder groupView;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, unlike the child row.
			convertView = inflater.inflate(R.layout.view_tweet_element, null);

			groupView = new GroupViewHolder();

			groupView.previewImageView = (TVArtworkImageView) convertView.findViewById(R.id.iconApp);
			groupView.titleTweet = (TextView) convertView.findViewById(R.id.tweetTitle);
			groupView.textTweet = (TextView) convertView.findViewById(R.id.tweetText);
			groupView.textTime = (TextView) convertView.findViewById(R.id.tweetTime);
			groupView.tweets_separation = (FrameLayout) convertView.findViewById(R.id.tweets_separation);

			FontManager.getInstance().setFont(groupView.titleTweet, 3);
			FontManager.getInstance().setFont(groupView.textTweet, 0);
			FontManager.getInstance().setFont(groupView.textTime, 3);

			convertView.setTag(groupView);
		} else {
			groupView = (GroupViewHolder) convertView.getTag();
		}

		// The list is looked up by id from parent; the separator is hidden while the group is open
		// so the tweet and its action row read as one block.
		ExpandableListView exp = (ExpandableListView) parent.findViewById(R.id.twitterList);
		if (exp.isGroupExpanded(groupPosition)) {
			groupView.tweets_separation.setVisibility(View.INVISIBLE);
		} else {
			groupView.tweets_separation.setVisibility(View.VISIBLE);
		}

		// The title joins display name and screen name with "@", for example "Name@handle".
		groupView.titleTweet.setText(mData.get(groupPosition).getUser().getName() + "@" + mData.get(groupPosition).getUser().getScreenName());
		// The text is parsed as HTML first, then Linkify adds URL, e-mail, phone and map spans,
		// and LinkMovementMethod makes them clickable.
		groupView.textTweet.setText(Html.fromHtml(mData.get(groupPosition).getText()));
		Linkify.addLinks(groupView.textTweet, Linkify.ALL);
		groupView.textTweet.setMovementMethod(LinkMovementMethod.getInstance());

		// TimeHelper.now() is in seconds
		long temps = 1000L * TimeHelper.now() - mData.get(groupPosition).getCreatedAt().getTime();
		String txtTime = null;
		// 86400000 ms is one day; older tweets show a date, for example "05 March". A tweet 90
		// minutes old gives 5400000, which passes 3600000, so 5400000 / 3600000 = 1 and the label
		// is "1 h".
		if (temps > 86400000) {
			try {
				Date tempsDate = new Date(mData.get(groupPosition).getCreatedAt().getTime());
				txtTime =formatter.format(tempsDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (temps > 3600000) {
			txtTime = String.valueOf(temps / 3600000) + " h";
		} else if (temps > 60000) {
			// Between one minute and one hour the age is whole minutes: 150000 ms gives "2 m".
			txtTime = String.valueOf(temps / 60000) + " m";
		} else {
			// Anything up to one minute is shown in whole seconds.
			txtTime = String.valueOf(temps / 1000) + " s";
		}

		groupView.textTime.setText(txtTime);
		// The profile image URL is wrapped as a TVArtwork; the launcher icon is shown if it cannot
		// be loaded.
		groupView.previewImageView.setArtwork(TVArtwork.artwork(mData.get(groupPosition).getUser().getProfileImageURL(), null), R.drawable.ic_launcher);

		// The row's own click listener replaces the list's default handling, so the click is
		// forwarded by hand.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpandableListView gv = (ExpandableListView) parent;
				// The flat position is the first visible position plus the index of this row among
				// the list's current child views.
				int p = gv.getFirstVisiblePosition();
				for (int i = 0; i < gv.getChildCount(); ++i) {
					if (gv.getChildAt(i) == v) {
						p += i;
						break;
					}
				}
				// Header views come before the data, so their count is added before calling
				// performItemClick.
				gv.performItemClick(v, p + gv.getHeaderViewsCount(), getGroupId(p));
			}
		});
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
	
		// Ids are reported as stable even though they equal positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Children are selectable so the action row can receive focus and clicks.
		return true;
	}

}
