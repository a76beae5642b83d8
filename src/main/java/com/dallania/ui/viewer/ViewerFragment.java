/*
 * Shows a VideoPlayerView over the pages of a GroupNode scope and forwards the player's requests
 * to the host activity. newInstance stores the scope and group arguments in the fragment bundle.
 * onCreateView restores them, shows a spinner and calls loadData. When the report launch starts
 * without error, the callback picks the page list and may create a StatsTracker. It then replaces
 * the spinner with the player and reports the first page. The tracker is resumed, stopped and
 * ended along with the fragment's resume, pause and view teardown.
 */
package com.dallania.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norvivel.easacademy.R;
import com.dallania.cache.CacheManager;
import com.dallania.cache.ReportLauncher;
import com.dallania.config.AppConfig;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.config.GroupNode;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.StatsTracker;
import com.dallania.model.AttributedList;
import com.dallania.model.Favorite;
import com.dallania.model.Profile;
import com.dallania.model.Recording;
import com.dallania.model.Region;
import com.dallania.model.Scene;
import com.dallania.model.Stage;
import com.dallania.error.VerificationException;
import com.dallania.account.ChannelSelection;
import com.dallania.ui.ScopeProvider;

public final class ViewerFragment extends Fragment implements ScopeProvider, VideoPlayerView.ViewerListener
{
	/**
	 * The host activity when it implements ViewerListener; otherwise null and all forwarded
	 * requests are dropped.
	 */
	private ViewerListener listener;
	private AppConfig prefs;
	private GroupConfig scopeArgs;

	private FrameLayout container;
	private GroupNode scope;
	private VideoPlayerView playerView;
	private ProgressBar progressBar;
	private StatsTracker tracker;
	/**
	 * Pages handed to the player; also used by onSlideChanged to decide what slide number to
	 * report.
	 */
	private AttributedList<? extends Scene> pageList;


	/**
	 * The scope goes in under key "scope" next to whatever GroupConfig.saveToBundle writes, so
	 * onCreateView can rebuild both from getArguments.
	 */
	public static ViewerFragment newInstance(GroupNode scope, GroupConfig args)
	{
		ViewerFragment f = new ViewerFragment();
		Bundle args2 = new Bundle();
		args2.putSerializable("scope", scope);
		args.saveToBundle(args2);
		f.setArguments(args2);
		return f;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		GroupNode scope = (GroupNode) getArguments().getSerializable("scope");

		this.prefs = AppConfig.getInstance(getActivity());
		this.scopeArgs = new GroupConfig(getArguments());

		this.container = new FrameLayout(getActivity());
		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;

		progressBar = new ProgressBar(getActivity());

		this.scope = scope;
		pageList = null;

		this.container.setLayoutParams(params);
		this.container.setBackgroundColor(0xff000000);

		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(params);
		this.container.addView(progressBar);

		loadData();

		return this.container;
	}

	final void loadData()
	{
		// Scopes with children load as "indexed", others as "video".
		String compType = scope.hasChildren() ? "indexed" : "video";
		ReportLauncher.getInstance().launch(getActivity().getApplicationContext(), scopeArgs, scope, compType, new LoadListener() {

			@Override
			public final void onStarted(LoadRequest args)
			{
				// A start with a non-zero error code builds nothing, and the spinner stays
				// visible.
				if(args.errorCode != 0) return;

				// Depth 7 takes the indexed slides from the shared cache; any other depth expects
				// the scope to be an EventNode and uses the Stage setting of its module's profile.
				if(args.reportDepth == 7)
				{
					AttributedList<? extends Scene> slides = CacheManager.getInstance().indexedSlides;
					// The callback can arrive after the fragment has left its activity, and then
					// nothing is built.
					if(getActivity() == null) return;
					pageList = slides;
					if(!scope.hasChildren())
					{
						// A tracker is only created for a positive user id. Scopes without
						// children are tracked by their first child, and others by id and type.
						int userId = ChannelSelection.current.userId;
						if(userId > 0)
							tracker = new StatsTracker(getActivity(), scopeArgs, userId, scope.getChild(0));
					}
					else
					{
						int userId = ChannelSelection.current.userId;
						if(userId > 0)
							tracker = new StatsTracker(getActivity(), scopeArgs, userId, scope.getId(), scope.getType());
					}
				}
				else
				{
					EventNode node = (EventNode) scope;
					Profile profile;
					try {
						profile = (Profile) CacheManager.getInstance().moduleCache.findById(node.moduleId);
					} catch (VerificationException e) { return; }
					Stage stage;
					stage = (Stage) profile.findSetting(Stage.class);
					if(getActivity() == null) return;
					pageList = stage;
					if(!scope.hasChildren())
					{
						int userId = ChannelSelection.current.userId;
						if(userId > 0)
							tracker = new StatsTracker(getActivity(), scopeArgs, userId, scope.getChild(0));
					}
					else
					{
						int userId = ChannelSelection.current.userId;
						if(userId > 0)
							tracker = new StatsTracker(getActivity(), scopeArgs, userId, scope.getId(), scope.getType());
					}
				}

				String userAgent = prefs.buildDefaultUserAgent(getActivity());
				// The player calls back into this fragment for back, forum, about and slide-change
				// events.
				VideoPlayerView pp = new VideoPlayerView(getActivity(), ViewerFragment.this.pageList, ViewerFragment.this, userAgent);
				pp.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				container.addView(pp);
				playerView = pp;
				container.removeView(progressBar);
				progressBar = null;
				// Reports the first page right away, since the player does not report the opening
				// page itself.
				onSlideChanged(0);
			}
			@Override
			public final void onProgress(LoadRequest args) {}
			@Override
			public final void onBitmapLoaded(LoadRequest args) {}
			@Override
			public final void onCompleted(LoadRequest args) {}
			@Override
			public final void onFailed(LoadRequest args) {}

			@Override
			public final void onError(LoadRequest args)
			{
				// Only a lost connection gets a dialog; other errors leave the spinner showing.
				if(args.errorCode == LoadRequest.ERROR_NO_CONNECTION)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.viewer_network_error_title);
					builder.setMessage(R.string.viewer_network_error_msg);
					builder.create();

					builder.setNegativeButton(R.string.viewer_network_error_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Cancel hands navigation to the host, just like a back press from the
							// player.
							onBackPressed();
						}
					});
					builder.setPositiveButton(R.string.viewer_network_error_retry, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Retry reruns the whole launch; the spinner is still in place,
							// because onStarted never ran.
							loadData();
						}
					});
					builder.create().show();
				}
			}

		});
	}

	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast is checked, so a host that does not implement ViewerListener is allowed.
		if(getActivity() instanceof ViewerListener)
			listener = (ViewerListener) getActivity();
	}

	@Override
	public final void onBackPressed()
	{
		if(listener != null)
			listener.onBackPressed();
	}

	@Override
	public final void onForumRequested(int position)
	{
		if(listener != null)
			listener.showAskForum(scope.getChild(position), position);
	}

	@Override
	public final void onAboutRequested(int position)
	{
		CacheManager mgr = CacheManager.getInstance();
		try {
			// The position value itself is used as the module id, then followed through the
			// profile to its presentation and event; a failed lookup is printed and nothing is
			// shown.
			Profile profile = (Profile) mgr.moduleCache.findById(position);
			Favorite presentation = (Favorite) mgr.presentationCache.findById(profile.presentationId);
			Recording event = (Recording) mgr.eventCache.findById(presentation.eventId);
			if(listener != null)
				listener.showQuestion(event, presentation, profile);
		} catch (VerificationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onSlideChanged(int position)
	{
		// Without a tracker, meaning no positive user id or setup not yet finished, slide changes
		// are not reported.
		if(tracker == null) return;
		try {
			EventNode ev = scope.getChild(position);
			CacheManager mgr = CacheManager.getInstance();
			Profile profile = (Profile) mgr.moduleCache.findById(ev.moduleId);
			Favorite presentation = (Favorite) mgr.presentationCache.findById(profile.presentationId);

			// slide numbers reported here are 1-based
			Scene img = pageList.get(position);
			// Region slides report their own number. Other slides report the 1-based position, so
			// position 0 reports 1.
			if(img instanceof Region)
				tracker.reportSlide(presentation.eventId, presentation.getKey(), profile.getKey(), ev.getType(), ((Region) img).number);
			else
				tracker.reportSlide(presentation.eventId, presentation.getKey(), profile.getKey(), ev.getType(), position + 1);
		} catch (VerificationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final GroupNode getScope()
	{
		return scope;
	}

	public interface ViewerListener
	{
		void showQuestion(Recording scope, Favorite book, Profile event);
		void showAskForum(EventNode scope, int slide);
		void onBackPressed();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// Tracking pauses and resumes with the fragment, so only visible time is counted.
		if(tracker != null)
			tracker.resume();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		if(tracker != null)
			tracker.stop();
	}

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		// The tracker is ended only when a player was built, which is the case where onStarted
		// finished setup.
		if(playerView != null)
		{
			playerView.release();
			container.removeView(playerView);
			playerView = null;

			if(tracker != null)
				tracker.end();
		}

	}
}
